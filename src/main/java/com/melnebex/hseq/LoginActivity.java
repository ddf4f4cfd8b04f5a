/*
 * Signs a user in, either by comparing the typed credentials with fixed values from
 * AppConfiguration or by posting them to the server, and then opens MasterActivity. On the server
 * path, onClick checks that both fields are filled and next() shows a progress dialog and starts
 * LoadLoginThread on a worker thread. That thread stores the member's settings in sph and sends
 * message 1 to mHandler. The handler then starts LoadEditorThread, which downloads editor JSON
 * into sph and sends message 4, and the main screen opens. Failures send 0 or 3, which close the
 * dialog and show the bad-credentials toast.
 */
package com.melnebex.hseq;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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
import com.melnebex.hseq.util.DeviceUuidFactory;
import com.melnebex.hseq.util.HSEQReportsUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * @fileName LoginActivity.java
 * 
 * @description Login page
 * 
 */
public class LoginActivity extends BaseHSEQActivity implements
		View.OnClickListener {

	/**
	 * Read on the UI thread and also from LoadLoginThread's worker thread, which takes the trimmed
	 * text again when it builds the request and stores the settings.
	 */
	private EditText usernameET, passwordET;
	/**
	 * Created only on the server-login path in next(). It is dismissed for messages 0, 3 and 4, so
	 * it stays on screen through message 1 while editor data loads.
	 */
	private AlertDialog mProgressDialog;

	/**
	 * Built during field initialisation on the thread that creates the activity, so handleMessage
	 * runs on that thread's looper. This lets the worker Runnables reach views only through
	 * messages. Codes: 1 means the login was accepted, 4 means the editor data was stored, and 0
	 * or 3 means a failure.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Login succeeded, but the progress dialog is left open because the editor download
			// still follows.
			if (msg.what == 1) {
				// Hide the keyboard.
				View view = getWindow().peekDecorView();
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);

				}

				// The LOGIN flag is committed before the editor thread starts. LoadEditorThread
				// itself begins only after LoadLoginThread has committed the member settings at
				// its end.
				sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
				sph.commit();
				// Load the editor informations and store them in the sph.
				LoadEditorThread loadEditorThread = new LoadEditorThread();
				new Thread(loadEditorThread).start();
				
			} else if (msg.what == 4) {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				Intent mainIntent = new Intent(LoginActivity.this,
						MasterActivity.class);
				// With CLEAR_TOP, any activities above an existing MasterActivity in the task are
				// cleared, and finish() removes the login screen from the back stack.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				LoginActivity.this.finish();
			} else if (msg.what == 0 || msg.what == 3) {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(
						LoginActivity.this,
						getResources().getString(
								R.string.login_bad_credentials),
						Toast.LENGTH_LONG).show();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		setTopColor();
		Button nextBtn = (Button) findViewById(R.id.b_next);
		// parseColor throws IllegalArgumentException if the configured main colour is not a valid
		// colour string.
		nextBtn.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
		nextBtn.setOnClickListener(this);
		passwordET = (EditText) findViewById(R.id.et_password);
		usernameET = (EditText) findViewById(R.id.et_username);
	}

	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		case R.id.b_next: {
			// Input is trimmed, so a field holding only spaces counts as empty. The same trimmed
			// text is what gets compared or sent later.
			if(usernameET.getText().toString().trim().length() == 0){
				Toast.makeText(LoginActivity.this, R.string.login_bad_credentials, Toast.LENGTH_SHORT).show();
				return;
			}
			if(passwordET.getText().toString().trim().length() == 0){
				Toast.makeText(LoginActivity.this, R.string.login_bad_credentials, Toast.LENGTH_SHORT).show();
				return;
			}
			next();
		}
			break;

		default:
			break;
		}
	}

	/**
	 * @return the description under json format
	 */
	public static String getDescriptionJson(Context ctx) {
		// The keys describe the app and the device. devicename and isp are always sent as empty
		// strings, and nettype is "Wifi" or "Other". Because the map is a HashMap, key order in
		// the pretty-printed JSON is not fixed.
		Map<String, String> map = new HashMap<String, String>();
		map.put("app_name", AppConfiguration.APP_NAME);
		map.put("client_name", AppConfiguration.CUSTOMER_NAME);
		map.put("version", Utils.getAppVersionString(ctx));
		map.put("unioncode",
				(new DeviceUuidFactory(ctx)).getDeviceUuid().toString());
		map.put("osversion", android.os.Build.VERSION.RELEASE);
		map.put("model", Build.BRAND + " " + android.os.Build.MODEL);
		map.put("devicename", "");
		map.put("nettype",
				Utils.isWifiNetworkAvailable(ctx) ? "Wifi" : "Other");
		map.put("isp", "");
		String json = JSON.toJSONString(map, true);
		return json;
	}

	private void next() {
		hideKeyboard();
		usernameET.clearFocus();
		passwordET.clearFocus();
		// check using the server login
		if(AppConfiguration.LOGIN_BY_HSEQREPORTS){
			mProgressDialog = CommonUtil.loadProgressDialog(this, "");
			mProgressDialog.show();
			LoadLoginThread loginThread = new LoadLoginThread();
			// The network call runs off the main thread, since Android throws
			// NetworkOnMainThreadException for network access on the main thread.
			new Thread(loginThread).start();
		}else{
		// Check the username and the password.
			if (usernameET.getText().toString().trim()
					.equals(AppConfiguration.LOGIN_USERNAME)
					&& passwordET.getText().toString().trim()
							.equals(AppConfiguration.LOGIN_PASSWORD)) {
	
				// Hide the keyboard.
				View view = getWindow().peekDecorView();
				// The local path shows no progress dialog and downloads no editor data. It sets
				// LOGIN and goes straight to MasterActivity.
				if (view != null) {
					InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
	
				sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
				sph.commit();
	
				Intent mainIntent = new Intent(LoginActivity.this,
						MasterActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
	
				LoginActivity.this.finish();
	
			} else {
				Toast.makeText(
						LoginActivity.this,
						getResources().getString(
								R.string.login_bad_credentials),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sends a series of requests, each carrying the user id as the uid query parameter with an
	 * empty post body, and saves every reply under its own sph key.
	 */
	protected class LoadEditorThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				String uid = AppConfiguration.getUserId(LoginActivity.this);
				StringBuilder postData = new StringBuilder();
				// With IA_CATEGORY set, the category endpoint is used, in its v2 or v1 form
				// depending on HSEQReportsUtils.isIAEditorV2(sph). Otherwise the types endpoint is
				// used.
				if (AppConfiguration.IA_CATEGORY) {
					if (HSEQReportsUtils.isIAEditorV2(sph)) {
						postData.append(AppConfiguration.BASE_DOMAIN)
								.append("backend.php?r=report/api/readIaCategories2&uid=");
						postData.append(uid);
					} else {
						postData.append(AppConfiguration.BASE_DOMAIN)
								.append("backend.php?r=report/api/readIaCategories&uid=");
						postData.append(uid);
					}
				} else {
					postData.append(AppConfiguration.BASE_DOMAIN)
							.append("backend.php?r=report/api/readIaTypes&uid=");
					postData.append(uid);
				}
				String jsonIA = new HttpsURLConnectionHelper().getPostData(
						postData.toString(), "");
				
				sph.putValue("HSEQIAEditor", jsonIA);
				
				StringBuilder postData2 = new StringBuilder();
				postData2.append(AppConfiguration.BASE_DOMAIN)
						.append("backend.php?r=report/api/readTypes&uid=");
				postData2.append(uid);
				String jsonMain = new HttpsURLConnectionHelper().getPostData(
						postData2.toString(), "");
				sph.putValue("HSEQEditor", jsonMain);
				
				
				StringBuilder postDataVarious = new StringBuilder();
				postDataVarious.append(AppConfiguration.BASE_DOMAIN)
				.append("backend.php?r=report/api/getLinkFields&uid=");
				postDataVarious.append(uid);
				String jsonVarious = new HttpsURLConnectionHelper().getPostData(
						postDataVarious.toString(), "");
				sph.putValue("HSEQVariousEditor", jsonVarious);
				
				// The dropdown id here comes from AppConfiguration, not from the
				// CHECK_CONNECTED_DROPDOWN_ID value that the login stored in sph.
				if (AppConfiguration.CHECK_ENABLED) {
					// Load connected Check dropdown
					StringBuilder postDataForCHECKParent = new StringBuilder();
					postDataForCHECKParent.append(AppConfiguration.BASE_DOMAIN)
							.append("backend.php?r=report/api/readField&uid=");
					postDataForCHECKParent.append(uid);
					postDataForCHECKParent.append("&id=");
					postDataForCHECKParent.append(AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID);
					String jsonCHECKParent = new HttpsURLConnectionHelper().getPostData(
							postDataForCHECKParent.toString(), "");
					sph.putValue("HSEQCHECKEditor", jsonCHECKParent);
				}
				
				if (AppConfiguration.AUTOMAIL_ENABLED) {
					StringBuilder postDataEmails = new StringBuilder();
					postDataEmails.append(AppConfiguration.BASE_DOMAIN)
							.append("sja/api/index.php?do=get_emails&send_type=Receiver&uid=");
					postDataEmails.append(uid);
					String jsonEmails = new HttpsURLConnectionHelper().getPostData(
							postDataEmails.toString(),
							"");
					sph.putValue(
							SharedPreferencesHelper.EMAILS_JSON,
							jsonEmails);
				}
				
				// This commit, and message 4, are reached only if every request above returns
				// without throwing.
				sph.commit();

				msg.what = 4;

			} catch (Exception e) {
				// Any exception ends the loop of requests and reports code 3.
				msg.what = 3;
				e.printStackTrace();
			}
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Posts the login form, checks the reply and stores the member's settings and tab flags in
	 * sph. It then reports 1 for success or 0 for failure.
	 */
	private class LoadLoginThread implements Runnable {
		@Override
		public void run() {
			Message msg = new Message();
			try {
				StringBuffer sb = new StringBuffer();
				List<NameValuePair> list = new ArrayList<NameValuePair>();
				// The uid is always sent as "-1" because no user id is known before the server
				// replies.
				list.add(new BasicNameValuePair("uid", "-1"));
				list.add(new BasicNameValuePair("os", "Android"));
				list.add(new BasicNameValuePair("app_user", usernameET.getText()
						.toString().trim()));
				// The password is sent as its HSEQReportsUtils.MD5 hash. The same hash is stored
				// under APP_PASSWORD below.
				list.add(new BasicNameValuePair("app_password", HSEQReportsUtils
						.MD5(passwordET.getText().toString().trim())));
				list.add(new BasicNameValuePair("description",
						getDescriptionJson(LoginActivity.this)));
				// Each pair is URL-encoded in UTF-8 and joined with "&", with none before the
				// first pair. For example, user "a b" becomes "app_user=a+b", because URLEncoder
				// turns a space into "+".
				for (int i = 0; i < list.size(); i++) {
					NameValuePair nvp = list.get(i);
					if (i != 0) {
						sb.append("&");
					}
					sb.append(URLEncoder.encode(nvp.getName(), "UTF-8")).append("=")
							.append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
				}
				String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/login";
				HttpsURLConnectionHelper httpsURLConnectionHelper = new HttpsURLConnectionHelper();
				String json = httpsURLConnectionHelper.getPostData(url,
						sb.toString());
				Log.d("submit", json);
				Gson gson = new Gson();
				// A null or malformed reply makes a later dereference throw, and the catch turns
				// that into code 0.
				MemberBase memberBase = gson.fromJson(json, MemberBase.class);
				// Success needs ret "ok" and code "0". The returned uid must also equal the
				// configured AppConfiguration.UID, otherwise the login is rejected with code 0.
				if (memberBase.getRet().equals("ok") && memberBase.getCode().equals("0")) {
					Member member = memberBase.getMember();
					if (memberBase.getUid().equals(AppConfiguration.UID)) {
						
						sph.putValue(SharedPreferencesHelper.USER_ID,
								memberBase.getUid());
						sph.putValue(SharedPreferencesHelper.USER_NAME, usernameET
								.getText().toString().trim());
						sph.putValue(SharedPreferencesHelper.USER_LOGO, member.getUi_logo());
						sph.putValue(SharedPreferencesHelper.USER_SPLASH, member.getSplash());
						sph.putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, member.getApp_send_type());
						sph.putValue(SharedPreferencesHelper.USER_SUBUID, memberBase.getSubuid());
						sph.putValue(SharedPreferencesHelper.DATE_FORMAT,
								member.getDay_format());
						sph.putValue(SharedPreferencesHelper.SHARE_USER,
								member.getDefine_as_shared());
						
						sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, member.getCheck_construction_site());
						sph.putValue(SharedPreferencesHelper.CD_LINK, member.getControlled_documents());
						
						sph.putValue(SharedPreferencesHelper.CD_LINK2, member.getControlled_documents2());
						
						sph.putValue(SharedPreferencesHelper.APP_USERNAME, usernameET.getText().toString().trim());
						sph.putValue(SharedPreferencesHelper.APP_PASSWORD, HSEQReportsUtils.MD5(passwordET.getText().toString().trim()));
						
						String cd = member.getControlled_documents();
						String cd2 = member.getControlled_documents2();
						// The documents tab is enabled when either of the two controlled-document
						// links is non-empty.
						if(!StringUtils.isEmpty(cd) || !StringUtils.isEmpty(cd2)){
							sph.putBoolean(SharedPreferencesHelper.TAB_CD, true);
						}else{
							sph.putBoolean(SharedPreferencesHelper.TAB_CD, false);
						}
						
						if(memberBase.getMemberAttributes() != null && !StringUtils.isEmpty(memberBase.getMemberAttributes().getApp_main_color())){
							sph.putValue(SharedPreferencesHelper.MAIN_COLOR_FROMDB, memberBase.getMemberAttributes().getApp_main_color());
						}
						
						if(memberBase.getMemberAttributes() != null && !StringUtils.isEmpty(memberBase.getMemberAttributes().getReport_as_anonymous())){
							sph.putValue(SharedPreferencesHelper.REPORT_AS_ANONYMOUS, memberBase.getMemberAttributes().getReport_as_anonymous());
						}
						
						// Module tabs are set only when header_modules is non-empty. Each test
						// looks for the name wrapped in commas: ",ia,sja," enables both ia and
						// sja, but "ia,sja" would match neither.
						if(!StringUtils.isEmpty(member.getHeader_modules())){
							sph.putValue(SharedPreferencesHelper.MODULES, member.getHeader_modules());
							sph.putValue(SharedPreferencesHelper.DEFAULT_MODULE, member.getDefault_module());
							
							// An ia_editor of "3" or "4" selects the v2 editor and the new IA tab;
							// any other value, including null, selects v1 and the old tab. At most
							// one of TAB_IA and TAB_NEW_IA ends up true.
							if(member.getIa_editor() != null && (member.getIa_editor().equals("3") || member.getIa_editor().equals("4"))){
								sph.putBoolean(SharedPreferencesHelper.TAB_NEW_IA, 	member.getHeader_modules().contains(",ia,"));
								sph.putBoolean(SharedPreferencesHelper.TAB_IA, false);
								sph.putValue(SharedPreferencesHelper.IA_EDITOR_VERSION, "v2");
							}else{
								sph.putBoolean(SharedPreferencesHelper.TAB_IA, 	member.getHeader_modules().contains(",ia,"));
								sph.putBoolean(SharedPreferencesHelper.TAB_NEW_IA, false);
								sph.putValue(SharedPreferencesHelper.IA_EDITOR_VERSION, "v1");
							}
							sph.putBoolean(SharedPreferencesHelper.TAB_SJA, 	member.getHeader_modules().contains(",sja,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_CHECK,	member.getHeader_modules().contains(",check,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_TIMESHEETS,	member.getHeader_modules().contains(",timesheet,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_INFO,	member.getHeader_modules().contains(",broadcasting,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_DOC,		member.getHeader_modules().contains(",doc,"));
							sph.putBoolean(SharedPreferencesHelper.TAB_SHA,	member.getHeader_modules().contains(",sha,"));
							// The module flags are committed before SidebarParser starts.
							sph.commit();
							
							// On success the parsed modules go into the DataManager singleton.
							// parsingFailed does nothing, so a failed parse leaves the sidebar
							// unset.
							SidebarParser sparser = new SidebarParser(LoginActivity.this, new SidebarParser.SidebarParserListener() {
								
								@Override
								public void parsingFailed() {
									
								}
								
								@Override
								public void parsingCompleted(List<SidebarModule> list) {
									DataManager.getInstance().setSidebar(new Sidebar(LoginActivity.this, list));
								}
							});
							sparser.execute();
						}
						
						// The reply is parsed again with fastjson to read the raw "languages"
						// array.
						JSONObject jsonObject = JSON.parseObject(json);
						String language = sph
								.getValue(SharedPreferencesHelper.LANGUAGE);
						// A locale is chosen only when none is stored yet. The first entry's sn is
						// mapped to an app language key, and an empty array falls back to
						// DEFAULT_LANG. A reply without "languages" makes getJSONArray return
						// null, which throws and ends in code 0.
						if (language == null || language.length() < 1) {
							JSONArray languages = jsonObject
									.getJSONArray("languages");
							if (languages.size() > 0) {
								Language languageItem = JSON.parseObject(languages
										.get(0).toString(), Language.class);
								LanguageUtil.setDefaultLocale(LoginActivity.this,
										Language
												.getAPPLanguageKeyByDBKey(languageItem
														.getSn()));
								sph.putValue(
										SharedPreferencesHelper.LANGUAGE,
										Language
												.getAPPLanguageKeyByDBKey(languageItem
														.getSn()));
							} else {
								sph.putValue(SharedPreferencesHelper.LANGUAGE,
										AppConfiguration.DEFAULT_LANG);
								LanguageUtil.setDefaultLocale(LoginActivity.this,
										AppConfiguration.DEFAULT_LANG);
							}
						}
						// This runs even when a language is already stored, so a reply missing
						// "languages" also fails here through the catch.
						String languages = jsonObject.get("languages").toString();
						sph.putValue(SharedPreferencesHelper.USER_LANGUAGES,
								languages);
						sph.commit();
						msg.what = 1;
					} else {
						msg.what = 0;
					}
				} else {
					msg.what = 0;
				}
			} catch (Exception e) {
				// Every exception, including encoding, network and parsing errors, is reported as
				// code 0, which shows as bad credentials.
				msg.what = 0;
			}
			mHandler.sendMessage(msg);
		}
	}
}
