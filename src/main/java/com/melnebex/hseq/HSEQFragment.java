/*
 * Base fragment that applies the saved app language, tints a view with id Top in the app's main
 * colour, and quietly logs the user in again in the background. onCreateView creates the shared
 * sph preferences helper, then applies the language and starts the login thread; showing a hidden
 * fragment starts the thread again. The thread posts the saved credentials and writes the returned
 * profile into sph. That covers module tab flags, the IA editor version and the language list, and
 * it also starts sidebar parsing. setLanguage depends on sph, so it does nothing until
 * onCreateView has run.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Language;
import com.melnebex.hseq.models.Member;
import com.melnebex.hseq.models.MemberBase;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/*
 * 统一封装公共方法 自动获取并应用 语言包
 */
public class HSEQFragment extends Fragment {

	/**
	 * Created in onCreateView; setLanguage and the login thread's writes depend on it, so both
	 * need the view to have been created first.
	 */
	protected SharedPreferencesHelper sph;
	

	/**
	 * Sets sph before setLanguage and loadDatas, since both read it. The view itself comes from
	 * the base Fragment.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		sph=new SharedPreferencesHelper(getActivity());	
		//语言包
		setLanguage();
		View top = container.findViewById(R.id.Top);
		if(top!=null){
			top.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		}
		loadDatas();
		return super.onCreateView(inflater, container,
				savedInstanceState );
	}
	
	/**
	 * Lets subclasses tint the Top view inside their own inflated layout. Color.parseColor throws
	 * IllegalArgumentException if the configured colour string cannot be parsed.
	 */
	protected void setTopColor(View v){
		View top = v.findViewById(R.id.Top);
		if(top!=null){
			top.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		}
	}

	/**
	 * 设置语言包
	 * 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLanguage();
	}
	/**
	 * Uses the stored language key, or AppConfiguration.DEFAULT_LANG when it is null or empty, and
	 * applies it as the activity's locale.
	 */
	public  void setLanguage(){
		if (sph != null) {
			String current_language = sph
					.getValue(SharedPreferencesHelper.LANGUAGE);
			if (current_language == null || current_language.length() < 1) {
				current_language = AppConfiguration.DEFAULT_LANG;
			}
			LanguageUtil.setDefaultLocale(getActivity(),
					current_language);
		}
	}
	
	/**
	 * The dialog cannot be cancelled, so the user must pick a button. OK only dismisses it, while
	 * OpenSettings sends a broadcast with the action "OPEN_SETTINGS" for a receiver to handle.
	 */
	protected void showSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.PleaseSettingFirst)
				.setCancelable(false)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
							}
						})
				.setNegativeButton(R.string.OpenSettings,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								Intent intent = new Intent(
										"OPEN_SETTINGS");
								getActivity().sendBroadcast(
										intent);
							}
						});
		builder.create().show();
	}

	
	/**
	 * Starts a new login thread on each call, so quick hide and show cycles can run several logins
	 * at the same time.
	 */
	private void loadDatas() {
		AppConfiguration.getUserId(getActivity());
		new Thread(new LoadLoginThread()).start();
	}


	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Logs in again each time the fragment becomes visible, so settings changed on the server
		// reach the stored preferences.
		if(!hidden){
			loadDatas();
		}
	}

	/**
	 * 自动登录
	 */
	protected class LoadLoginThread implements Runnable {
    	/**
    	 * Any exception ends the run with no feedback, and preferences are committed only at the
    	 * commit points below.
    	 */
    	public void run() {
    		try {
    			// Reads the credentials through a fresh helper, while all writes go through the
    			// shared sph field.
    			SharedPreferencesHelper helper = new SharedPreferencesHelper(getActivity());
    			String username =helper.getValue(SharedPreferencesHelper.APP_USERNAME);
    			String password =helper.getValue(SharedPreferencesHelper.APP_PASSWORD);
    			
    			// When either credential is missing or empty, the thread sends nothing and changes
    			// no preferences.
    			if(username != null && username.length() > 0 && password != null && password.length() > 0) {
    				StringBuffer postBuffer=new StringBuffer();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", "-1"));
					params.add(new BasicNameValuePair("os", "Android"));
					params.add(new BasicNameValuePair("app_user", username));
					params.add(new BasicNameValuePair("app_password", password));
					params.add(new BasicNameValuePair("description",LoginActivity.getDescriptionJson(getActivity())));
					HttpsURLConnectionHelper connectHelper = new HttpsURLConnectionHelper();
					
					//参数列表
					for (int i = 0; i < params.size(); i++) {
						NameValuePair param = params.get(i);
						if (i != 0) {
							postBuffer.append("&");
						}
						postBuffer.append(param.getName());
						postBuffer.append("=");
						postBuffer.append(param.getValue());
					}
					String url = AppConfiguration.BASE_DOMAIN +  "backend.php?r=report/api/login";
					//POST请求返回参数
					
					String result =connectHelper.getPostData(url, postBuffer.toString());
					
					Log.d("submit", result);
					//gson 转json对象
					MemberBase obj = new Gson().fromJson(result, MemberBase.class);

					//判断返回结果
					if (obj.getRet().equals("ok")&&obj.getCode().equals("0")) {
						//返回结果
						Member m =obj.getMember();
						// A uid that differs from AppConfiguration.UID only clears LOGIN, and the
						// commit at the end of the branch saves that.
						if(!obj.getUid().equals(AppConfiguration.UID)) {
							sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
						} else {
							//保存登录人信息
							sph.putValue(
									SharedPreferencesHelper.USER_ID, obj.getUid());
							sph.putValue(
									SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID,
									m.getCheck_construction_site());
							sph.putValue(
									SharedPreferencesHelper.CD_LINK,
									m.getControlled_documents());
							sph.putValue(
									SharedPreferencesHelper.CD_LINK2,
									m.getControlled_documents2());
							sph.putValue(
									SharedPreferencesHelper.USER_LOGO,
									m.getUi_logo());
							sph.putValue(
									SharedPreferencesHelper.SHARE_USER,
									m.getDefine_as_shared());
							sph.putValue(
									SharedPreferencesHelper.USER_SPLASH,
									m.getSplash());
							sph.putValue(
									SharedPreferencesHelper.USER_SUBUID,
									obj.getSubuid());
							//获取短信发送的设置
							sph.putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, m.getApp_send_type());
						sph.putValue(SharedPreferencesHelper.DATE_FORMAT, m.getDay_format());
							//保存用户权限设置
								String cd_link1=m.getControlled_documents();
								String cd_link2=m.getControlled_documents2();
								// The controlled-documents tab is enabled when at least one of the
								// two links is non-empty.
								if(StringUtils.isEmpty(cd_link1)&&StringUtils.isEmpty(cd_link2)){
									sph.putBoolean(SharedPreferencesHelper.TAB_CD, false);
								}else{
								sph.putBoolean(SharedPreferencesHelper.TAB_CD, true);
								}

							
							// The module tab flags are rewritten only when header_modules is
							// non-empty; otherwise the earlier values stay.
							if (!StringUtils.isEmpty(m.getHeader_modules())) {
								sph.putValue(SharedPreferencesHelper.MODULES,
										m.getHeader_modules());
								sph.putValue(SharedPreferencesHelper.DEFAULT_MODULE,
										m.getDefault_module());
								// Each module name is matched with a comma on both sides, so for
								// example ",sja,check," turns on TAB_SJA and TAB_CHECK and leaves
								// TAB_IA false.
								Boolean tabIA = m.getHeader_modules().contains(
										",ia,");
								// With ia_editor "3" or "4", the IA result goes to the new IA tab,
								// the old tab is turned off and the version is "v2". Any other
								// value does the reverse and gives "v1".
								if (m.getIa_editor() != null
										&& (m.getIa_editor().equals("3")
												|| m.getIa_editor().equals("4"))) {
									sph.putBoolean(SharedPreferencesHelper.TAB_NEW_IA,
											tabIA);
									sph.putBoolean(SharedPreferencesHelper.TAB_IA,
											false);
									sph.putValue(
											SharedPreferencesHelper.IA_EDITOR_VERSION,
											"v2");
								} else {
									sph.putBoolean(SharedPreferencesHelper.TAB_IA,
											tabIA);
									sph.putBoolean(SharedPreferencesHelper.TAB_NEW_IA,
											false);
									sph.putValue(
											SharedPreferencesHelper.IA_EDITOR_VERSION,
											"v1");
								}
								sph.putBoolean(SharedPreferencesHelper.TAB_SJA,
										m.getHeader_modules().contains(",sja,"));
								sph.putBoolean(SharedPreferencesHelper.TAB_CHECK,
										m.getHeader_modules().contains(",check,"));
								sph.putBoolean(SharedPreferencesHelper.TAB_TIMESHEETS,
										m.getHeader_modules().contains(",timesheet,"));
								sph.putBoolean(SharedPreferencesHelper.TAB_INFO,
										m.getHeader_modules().contains(",broadcasting,"));
								
								sph.putBoolean(SharedPreferencesHelper.TAB_DOC,
										m.getHeader_modules().contains(",doc,"));

								sph.putBoolean(SharedPreferencesHelper.TAB_SHA,
										m.getHeader_modules().contains(",sha,"));
								// Commits the tab flags before the sidebar parser starts.
								sph.commit();
								new SidebarParser(getActivity(), new SidebarParser.SidebarParserListener() {

									@Override
									public void parsingCompleted(List<SidebarModule> modules) {
										// The activity may be gone by the time parsing finishes;
										// in that case no sidebar is stored.
										if(getActivity() != null) {
											DataManager.getInstance().setSidebar(new Sidebar(getActivity(), modules));
										}
									}

									@Override
									public void parsingFailed() {

									}
								}).execute();
							}

							// The main colour and anonymous-report settings are overwritten only
							// when the server sends a non-empty value, so earlier values remain
							// otherwise.
							if(obj.getMemberAttributes() != null && !StringUtils.isEmpty(obj.getMemberAttributes().getApp_main_color())) {
								sph.putValue(SharedPreferencesHelper.MAIN_COLOR_FROMDB, obj.getMemberAttributes().getApp_main_color());
							}

							if(obj.getMemberAttributes() != null && !StringUtils.isEmpty(obj.getMemberAttributes().getReport_as_anonymous())) {
								sph.putValue(SharedPreferencesHelper.REPORT_AS_ANONYMOUS, obj.getMemberAttributes().getReport_as_anonymous());
							}
							//设置语言
							//解析JSONObject对象
							JSONObject myJsonObject = JSON.parseObject(result);
							Language mylanguage = null;
							String language_key = sph.getValue(SharedPreferencesHelper.LANGUAGE);
							JSONArray myJsonArray = myJsonObject.getJSONArray("languages");
							// With no stored language, the first entry's sn is mapped to an app
							// key, applied as the locale and saved.
							if ((language_key == null || language_key.length() < 1) && myJsonArray.size() > 0){
								mylanguage = JSON.parseObject(myJsonArray.get(0).toString(), Language.class);
								String app_lang_key = Language.getAPPLanguageKeyByDBKey(mylanguage.getSn());
								// 设置应用支持的当前语言key
								LanguageUtil.setDefaultLocale(getActivity(), app_lang_key);
								sph.putValue(SharedPreferencesHelper.LANGUAGE,app_lang_key);

							} else {
								// With a stored language, the loop looks for an entry whose mapped
								// key equals it; a match leaves the current language as it is.
								boolean have_lang_code = false;
								for (int i = 0; i < myJsonArray.size(); i++) {
									mylanguage = JSON.parseObject(myJsonArray
											.get(i).toString(), Language.class);
									if (Language.getAPPLanguageKeyByDBKey(
											mylanguage.getSn()).equals(language_key)) {
										have_lang_code = true;
										break;//找到用户数据库设置的语言标志位——保存为应用打开时初始语言
									}
								}
								
								// When the stored language is not offered by the server, the app
								// falls back to the first entry and saves its key.
								if (!have_lang_code && myJsonArray.size() > 0) {
									//当数据库找不到该语言，按插件的语言设置，更新应用的语言
									mylanguage = JSON.parseObject(myJsonArray
											.get(0).toString(), Language.class);
									//重新设置应用的新语言
									LanguageUtil.setDefaultLocale(getActivity(), Language.getAPPLanguageKeyByDBKey(mylanguage.getSn()));
									sph.putValue(
											SharedPreferencesHelper.LANGUAGE,
											Language.getAPPLanguageKeyByDBKey(mylanguage.getSn()));
								}
							}

							//设置语言包
							String myLang = myJsonObject.get("languages")
									.toString();
							// Saves the whole languages array as JSON text for later use.
							sph.putValue(SharedPreferencesHelper.USER_LANGUAGES,
									myLang);
						}

						// Commits the writes from either uid branch.
						sph.commit();
					} else {
						// A response whose ret is not "ok" or whose code is not "0" clears LOGIN.
						sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
						sph.commit();
					}
    			}
    			
    		} catch(Exception e) {
    		}
        }
    }

    /**
     * Returns the MD5 digest as lowercase hex, 32 characters for any input. The bytes come from
     * the platform default charset.
     */
    protected static String MD52(String plainText) {
		StringBuffer buf = new StringBuffer("");
		try {
			//关键就在这里  使用MD5 加密
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(plainText.getBytes());
			byte b[] = md.digest();
			int i;
			for (int offset = 0; offset < b.length; offset++) {
				// Java bytes are signed, so negative values are shifted into 0..255; for example
				// -1 becomes 255, which is written as "ff".
				i = b[offset];
				if (i < 0)
					i += 256;
				// Values below 16 get a leading zero so that every byte takes two digits; for
				// example 10 becomes "0a", not "a".
				if (i < 16)
					buf.append("0");
				buf.append(Integer.toHexString(i));
			}
		} catch (NoSuchAlgorithmException e) {
		}
		// If MD5 is unavailable, nothing has been appended and the empty buffer is returned.
		return buf.toString();
	}
	

}
