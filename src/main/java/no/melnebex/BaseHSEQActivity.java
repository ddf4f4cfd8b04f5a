/*
 * Base activity that the app's screens extend. In onCreate it loads app configuration, creates a
 * SharedPreferencesHelper and requests any missing runtime permissions. It then offers shared
 * helpers for colouring the top bar, language, login, default schedule settings, large-text
 * editing and choosing how a report is sent. The sph field is created in onCreate, so every helper
 * that reads preferences must run after super.onCreate. Sending goes through selectSendType, which
 * either uses the send type stored in preferences or asks with a dialog, sets sendType, and then
 * calls sendReportToHseqreports, which does nothing here and is the hook a subclass overrides.
 */
package no.melnebex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.hjq.language.MultiLanguages;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class BaseHSEQActivity extends FragmentActivity {

	/**
	 * Request code passed with the single combined permission request in onCreate, whatever
	 * permissions that request holds.
	 */
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE };
	private static String[] PERMISSIONS_CAMERA = {
		Manifest.permission.CAMERA };
	
	/**
	 * The three values of sendType; selectSendType maps stored preference text onto them before a
	 * report is sent.
	 */
	public static final int SEND_TYPE_WEBMAIL = 0;
	public static final int SEND_TYPE_WEB = 1;
	public static final int SEND_TYPE_MAIL = 2;
	/**
	 * Default before selectSendType runs: reports plus e-mail when e-mail is enabled in
	 * AppConfiguration, otherwise reports only.
	 */
	private int sendType = AppConfiguration.EMAIL_ENABLED ? SEND_TYPE_WEBMAIL : SEND_TYPE_WEB;
	
	protected SharedPreferencesHelper sph;
    protected final int REQ_CODE_EMAIL = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Configuration is initialised before anything else reads AppConfiguration, including
		// setTopColor in subclasses.
		AppConfiguration.getInstance().init(this);
		// Preference access for this activity and its subclasses; it stays null until this line
		// runs.
		sph = new SharedPreferencesHelper(this);
        DisplayUtils.configSystemBarTint(this);
		// All missing permissions are asked for in one request, so a granted permission shows no
		// prompt on later launches.
		List<String> missing = new ArrayList<String>();
		addIfMissing(missing, Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSIONS_STORAGE);
		// Only the coarse location permission is checked, but both fine and coarse are requested.
		addIfMissing(missing, Manifest.permission.ACCESS_COARSE_LOCATION, new String[] {
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION });
		addIfMissing(missing, Manifest.permission.CAMERA, PERMISSIONS_CAMERA);
		// The network state permission is the one checked, and Wi-Fi state is requested along with
		// it.
		addIfMissing(missing, Manifest.permission.ACCESS_NETWORK_STATE, new String[] {
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE });
		// Skipping an empty list avoids calling requestPermissions when everything is already
		// granted.
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_EXTERNAL_STORAGE);
		}
	}

	/**
	 * Adds all of requested to missing when the single checked permission is not granted;
	 * requested may differ from checked, so one check can pull in a whole group.
	 */
	private void addIfMissing(List<String> missing, String checked, String[] requested) {
		if (ActivityCompat.checkSelfPermission(this, checked) != PackageManager.PERMISSION_GRANTED) {
			Collections.addAll(missing, requested);
		}
	}
	
	/**
	 * Needs a layout with a view of id Top already set through setContentView, and does nothing
	 * without one. Color.parseColor throws IllegalArgumentException if the configured main colour
	 * is not a valid colour string.
	 */
	protected void setTopColor() {
		View top = findViewById(R.id.Top);
		if (top != null) {
			top.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(this)));
		}
	}
	
	public void hideKeyboard(){
		 // Sets the window's soft-input mode to always hidden rather than closing the keyboard
		 // through the input method manager.
		 getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);   
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public SharedPreferencesHelper getSph() {
		return sph;
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context with MultiLanguages so the resources of every subclass resolve in
		// the language that library holds.
		super.attachBaseContext(MultiLanguages.attach(newBase));
	}
	
	/**
	 * Reads the saved language. On first use (null or empty) it stores
	 * AppConfiguration.DEFAULT_LANG so later reads find a value, then applies the locale through
	 * LanguageUtil.
	 */
	public void setLanguage() {
		String appLanguage=sph.getValue(SharedPreferencesHelper.LANGUAGE);
		if(appLanguage==null || appLanguage.length()<1){
			appLanguage=AppConfiguration.DEFAULT_LANG;
			sph.putValue(SharedPreferencesHelper.LANGUAGE, appLanguage);
			sph.commit();
		}
		LanguageUtil.setDefaultLocale(this, appLanguage);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Non-cancelable prompt: OK only closes it, while Open Settings broadcasts an intent with
	 * action OPEN_SETTINGS, which has effect only if a receiver is registered for that action.
	 */
	protected void showSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseHSEQActivity.this);
		builder.setTitle(R.string.PleaseSettingFirst).setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setNegativeButton(R.string.OpenSettings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent("OPEN_SETTINGS");
						BaseHSEQActivity.this.sendBroadcast(intent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected interface LoginListener {
		void onLoginSucceeded();
	}

	/**
	 * Calls listener at once when login is disabled or the LOGIN flag is already set. Otherwise it
	 * shows a login dialog. A matching username and password store LOGIN as true, so later calls
	 * skip the dialog, and then notify the listener. A mismatch shows a toast, cancel just closes
	 * the dialog, and in both cases the listener is not called.
	 */
	protected void checkLogin(final LoginListener listener) {
		boolean logged = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
		if (AppConfiguration.LOGIN_ENABLED && !logged) {// not login yet
			View dlgView = LayoutInflater.from(this).inflate(R.layout.login_dialog, null);
			final EditText userEt = dlgView.findViewById(R.id.AccountEditText);
			final EditText passwordEt = dlgView.findViewById(R.id.PasswordEidtText);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.login_title))
					.setView(dlgView)
					.setPositiveButton(getString(R.string.login_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							String user = userEt.getText().toString();
							String password = passwordEt.getText().toString();
							// Both entries are lowercased before comparison, so the letter case
							// the user types is ignored.
							if (user.toLowerCase().equals(AppConfiguration.LOGIN_USERNAME)
									&& password.toLowerCase().equals(AppConfiguration.LOGIN_PASSWORD)) {
								sph.putBoolean(SharedPreferencesHelper.LOGIN, true);
								sph.commit();
								listener.onLoginSucceeded();
							} else {
								Toast.makeText(BaseHSEQActivity.this, getString(R.string.login_bad_credentials),Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton(getString(R.string.login_cancel), null);
			dialog.create().show();
		} else {
			listener.onLoginSucceeded();
		}
	}

	/**
	 * Writes default working-time settings once, all in minutes. Each block is guarded by its own
	 * flag, so values the user changes later are not overwritten, and each group is written again
	 * only if its flag is cleared.
	 */
	protected void initSPHValues() {
		Integer regular = 8 * 60; // 8 hours
		Integer overtime50 = 4 * 60 ; // 4 hours
		Integer lunch = 15 * 2; // 0. 5 hour

		if (!sph.getBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, false)) {
			// Start and end are minutes from midnight: 480 = 8 × 60 is 8:00 and 960 = 16 × 60 is
			// 16:00.
			sph.putInt(SharedPreferencesHelper.SETTING10, 480); // started at 8:00
			sph.putInt(SharedPreferencesHelper.SETTING11, 960); // ended at
																// 16:00
			sph.putBoolean(SharedPreferencesHelper.SETTING_STARTING_ENDING_SET, true);
			sph.commit();
		}
		if (!sph.getBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, false)) {
			// Weekday regular time excludes lunch: 480 − 30 = 450 minutes, which is 7.5 hours.
			sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_MONFRI, regular - lunch);
			// Saturday gets 240 regular minutes and Sunday none; overtime at 50% is 240 minutes on
			// weekdays and Saturday.
			sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SAT, 4 * 60);
			sph.putInt(SharedPreferencesHelper.SETTING_REGULAR_SUN, 0);

			sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_MONFRI, overtime50);
			sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SAT, overtime50);
			sph.putInt(SharedPreferencesHelper.SETTING_OVERTIME50_SUN, 0);

			sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_MONFRI, lunch);
			sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SAT, lunch);
			sph.putInt(SharedPreferencesHelper.SETTING_LUNCH_SUN, lunch);
			sph.putBoolean(SharedPreferencesHelper.SETTING_SCHEDULE_SET, true);
			sph.commit();
		}
	}

	/**
	 * Makes an EditText open LargeTextActivity for editing. The touch listener puts the cursor at
	 * the end and keeps the parent from taking the gesture until ACTION_UP, so a scrolling parent
	 * does not steal touches meant for the field. It returns false so the click still fires. The
	 * click starts LargeTextActivity with the extras title and value under requestId, and the
	 * edited text comes back in the result extra value, which the subclass copies into the field
	 * in onActivityResult.
	 */
	protected void setupLargeTextField(final EditText editText, final String title, final int requestId) {
		editText.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Selection.setSelection(editText.getText(), editText.getText().length());
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				return false;
			}
		});

		editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BaseHSEQActivity.this, LargeTextActivity.class);
				intent.putExtra("title", title);
				intent.putExtra("value", editText.getText().toString());
				startActivityForResult(intent, requestId);
			}
		});
	}
	
	/**
	 * Success dialog whose confirm button closes this activity, returning the user to the previous
	 * screen.
	 */
	protected void backAndShowMessage(String msg){
		new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
				.setTitleText(msg)
				.setConfirmText(getResources().getString(R.string.back))
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sweetAlertDialog) {
						finish();
					}
				}).show();
	}

    /**
     * With a stored send type other than the combined one, it maps the text to sendType and sends
     * at once: "Send e-mail only" gives SEND_TYPE_MAIL, "Send to HSEQ Reports only" gives
     * SEND_TYPE_WEB, and any other text gives SEND_TYPE_WEBMAIL. An empty value or "Send to HSEQ
     * Reports and e-mail" shows the chooser every time instead.
     */
    @SuppressLint("CheckResult")
	public void selectSendType() {
		final AlertDialog alert;
		String type=sph.getValue(SharedPreferencesHelper.USER_APP_SEND_TYPE);
		if(!StringUtils.isEmpty(type)&&(type==null||!type.equals("Send to HSEQ Reports and e-mail"))) { //already selected
			if(StringUtils.isEmpty(type)){
				sendType=SEND_TYPE_WEBMAIL;
			}else if(type.equals("Send e-mail only")){
				sendType=SEND_TYPE_MAIL;
			}  else if(type.equals("Send to HSEQ Reports only")){
				sendType=SEND_TYPE_WEB;
			} else {
				sendType=SEND_TYPE_WEBMAIL;
			}
			// Exceptions from sending are printed and dropped, so a failed send shows the user
			// nothing from here.
			try {
				sendReportToHseqreports();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {//select send types
			// The chooser offers only web and web plus mail. It is not cancelable, so it closes
			// only through a choice or the cancel row.
			@SuppressLint("InflateParams") View checkboxView = getLayoutInflater().inflate(R.layout.view_send_types_list, null);
			LinearLayout ll_web=checkboxView.findViewById(R.id.ll_web);
			LinearLayout ll_webmail = checkboxView.findViewById(R.id.ll_webmail);
			LinearLayout ll_cancel = checkboxView.findViewById(R.id.ll_send_types_list_cancel);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.send)).setCancelable(false);
			builder.setView(checkboxView);
			alert = builder.create();
			alert.show();

			ll_web.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// sendType is set before sending so that sendReportToHseqreports sees the
					// chosen value through getSendType.
					sendType=SEND_TYPE_WEB;
					try {
						sendReportToHseqreports();
					} catch (Exception e) {
						e.printStackTrace();
					}
					alert.dismiss();
				}
			});
			ll_webmail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					sendType=SEND_TYPE_WEBMAIL;
					try {
						sendReportToHseqreports();
					} catch (Exception e) {
						e.printStackTrace();
					}
					alert.dismiss();
				}
			});
			ll_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Cancel closes the dialog without sending and leaves sendType unchanged.
					alert.dismiss();
				}
			});

		}
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	/**
	 * Empty here. selectSendType calls it after setting sendType, so a subclass overrides it to do
	 * the actual sending, and whatever it throws is caught there.
	 */
	public void sendReportToHseqreports() throws Exception {
	}

}
