/*
 * Shows the app's settings screen and keeps every value in the sph preferences store it inherits
 * from HSEQFragment. Fields are filled by showData, and each click opens a dialog or picker that
 * writes back to sph and then calls showData again to refresh the screen. Unless the account is
 * shared, onCreateView starts a background login with the stored credentials to pull fresh profile
 * data. That thread reports through mHandler, which updates the username and closes the progress
 * dialog on the UI thread. A separate thread caches the receiver email list. The logo is kept as a
 * Base64 PNG and comes either from the server image or from a picked-and-cropped local file.
 */
package com.melnebex.hseq.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.activeandroid.query.Delete;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.gson.Gson;
import com.melnebex.hseq.HSEQFragment;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.NetworkService;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.models.Language;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Member;
import com.melnebex.hseq.models.MemberBase;
import com.melnebex.hseq.models.Photo;
import com.melnebex.hseq.models.Photogallery;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.roscopeco.ormdroid.Entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.model.LoginUser;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;
import no.melnebex.utils.Utils;
import no.melnebex.views.ASImageButton;
import no.melnebex.views.StepTimePickerDialog;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Hosted by MasterActivity, which several handlers cast getActivity() to in order to toggle the
 * sliding menu, so another host activity would fail at those casts.
 */
public class SettingsFragment extends HSEQFragment {

	private ImageButton buttonLogo, buttonLogoOk;
	private ASImageButton menuButton;
	private ASImageButton saveButton;
	/**
	 * Each field is filled from preferences by showData and gets its click handler in
	 * onActivityCreated, so the handlers find the current values already shown.
	 */
	private EditText etFirstName,etLastName, etCompany,etEmail,etCountry,etEmployee,etDepartment,etReceiver,etYourEmail,etEmailQuickReports,etEmailIA, etEmailSJA,etEmailTimesheets,etLanguage,etTabVisibility,etTimesheetsStartDay,etTimesheetsEndDay;
	/**
	 * These are bound only when AppConfiguration.CHECK_ENABLED and hide_check_default are both
	 * true, and every later use repeats that same test because otherwise they stay null.
	 */
	private EditText etBirthdate,etCardNumber,etOrganizationNumber;
	private LinearLayout layoutDefaultEmails,layoutTimesheets;
	private Button buttonTimesheetsSchedule;
	private Button bt_logout, bt_deleteaccount;
	private TextView tvVersion;
	private TextView tv_username;

	/**
	 * Loaded from the countries array resource in onActivityCreated; the chosen position is stored
	 * as SETTING_COUNTRY_INT and the matching name as SETTING_COUNTRY.
	 */
	private String[] countries;
	/**
	 * Shown by loadSetting before the login thread starts, and dismissed by mHandler whatever
	 * message the thread sends back.
	 */
	private AlertDialog mProgressDialog;


	/**
	 * Starts as the cached EMAILS_JSON value, then LoadEmailsThread replaces it from a background
	 * thread when the request succeeds.
	 */
	private String emailJson;


	/** 发送相片 */
	private final int SELECT_IMAGE = 1;
	/** 返回照片 */
	private final int PHOTORESOULT = 2;

	/**
	 * True only when the SHARE_USER preference equals "1"; in that mode the profile is neither
	 * refreshed from the server nor sent on save.
	 */
	private boolean shareUser;
	/**
	 * Holds the TAB_CHECK flag, which defaults to true; together with CHECK_ENABLED it decides
	 * whether the birthdate, card number and organization number fields exist.
	 */
	private boolean hide_check_default;

	/**
	 * Inflates the layout, binds the views and decides which sections are visible from
	 * configuration and tab flags; click handlers for the editable fields are added later, in
	 * onActivityCreated, after showData has filled them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.settings_fragment, container, false);

		/* 发送简报提示部分 AutoMail */
		LinearLayout ll_automail = (LinearLayout) v
				.findViewById(R.id.ll_automail);
		// The AutoMail block is kept only when auto mail is enabled in configuration; otherwise
		// the whole section is hidden and no email list is fetched.
		if (AppConfiguration.AUTOMAIL_ENABLED) {
			// 如果巡检未开启，就隐藏收件人选择
			String iaEditorVersion = sph.getValue(SharedPreferencesHelper.IA_EDITOR_VERSION);
			Boolean ifIA =sph.getBoolean(SharedPreferencesHelper.TAB_IA, true);
			// With the "v2" IA editor, the TAB_NEW_IA flag decides whether IA is active instead of
			// TAB_IA; both default to true when unset.
			if (!StringUtils.isEmpty(iaEditorVersion) && iaEditorVersion.equals("v2")) {
				ifIA = sph.getBoolean(SharedPreferencesHelper.TAB_NEW_IA, true);
			}
			// The receiver row is hidden only when IA is off and mails are routed by report type,
			// since the receiver chosen here applies to IA reports.
			if (!ifIA) {
				if (AppConfiguration.AUTO_MAIL_BY_REPORTTYPE) {
					v.findViewById(R.id.ll_receiver).setVisibility(View.GONE);
				}
			}
            
			// The cached list is read first so something is available at once; the thread then
			// refreshes it in the background.
			emailJson = sph.getValue(SharedPreferencesHelper.EMAILS_JSON);
			new Thread(new LoadEmailsThread()).start();
		} else {
			ll_automail.setVisibility(View.GONE);
		}
		// 不同用户之间共用账号时
		String showUser = sph.getValue(SharedPreferencesHelper.SHARE_USER);
		// Any value other than "1", including null or empty, means the account is not shared.
		if (!StringUtils.isEmpty(showUser) && showUser.equals("1")) {
			shareUser = true;
		} else {
			shareUser = false;
		}

		super.setTopColor(v);

		hide_check_default = sph.getBoolean(
				SharedPreferencesHelper.TAB_CHECK,
				true);
        
		// menu + save button
		menuButton = (ASImageButton) v.findViewById(R.id.buttonMenu);
		saveButton = (ASImageButton) v.findViewById(R.id.saveButton);

		// edittexts:
		etLanguage = (EditText) v.findViewById(R.id.etLanguage);
		etFirstName = (EditText) v.findViewById(R.id.etFirstName);
		etLastName = (EditText) v.findViewById(R.id.etLastName);
		etCompany = (EditText) v.findViewById(R.id.etCompany);
		etEmail = (EditText) v.findViewById(R.id.etEmail);
		etCountry = (EditText) v.findViewById(R.id.etCountry);
		etEmployee = (EditText) v.findViewById(R.id.etEmployee);
		etDepartment = (EditText) v.findViewById(R.id.etDepartment);
		etTabVisibility = (EditText) v.findViewById(R.id.etTabVisibility);
		etReceiver = (EditText) v.findViewById(R.id.etReceiver); // 默认接收人
		etYourEmail = (EditText) v.findViewById(R.id.etYourEmail); // 发件邮箱

		etEmailQuickReports = (EditText) v
				.findViewById(R.id.etEmailQuickReports);
		TextView tv_receiver = (TextView) v.findViewById(R.id.tv_receiver);
		// The label is built as "receiver text(IA text)", the same title showReceiverDialog uses.
		tv_receiver.setText(getResources().getString(R.string.receiver_of_email)+"("+getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits)+")");
		etEmailIA = (EditText) v.findViewById(R.id.etEmailIA);
		etEmailSJA = (EditText) v.findViewById(R.id.etEmailSJA);

		etEmailTimesheets = (EditText) v.findViewById(R.id.etEmailTimesheets);
		etTimesheetsStartDay = (EditText) v
				.findViewById(R.id.etTimesheetsStartDay);
		etTimesheetsEndDay = (EditText) v
				.findViewById(R.id.etTimesheetsEndDay);
		buttonTimesheetsSchedule = (Button) v
				.findViewById(R.id.buttonTimesheetsSchedule);

		layoutDefaultEmails = (LinearLayout) v
				.findViewById(R.id.defaultEmailsLayout);
		layoutTimesheets = (LinearLayout) v.findViewById(R.id.layoutTimesheets);

		// version number:
		tvVersion = (TextView) v.findViewById(R.id.tvVersion);

		tv_username = (TextView) v.findViewById(R.id.tv_username);

		// logo:
		buttonLogo = (ImageButton) v.findViewById(R.id.buttonLogo);
		buttonLogoOk = (ImageButton) v.findViewById(R.id.buttonLogoOk);

		// language?
		if (!AppConfiguration.HAS_MULTIPLE_LANGS) {
			// With only one language configured, the field still shows the current language but
			// cannot be clicked to change it.
			etLanguage.setEnabled(false);
		}


		bt_logout = (Button) v.findViewById(R.id.bt_logout);
		bt_logout.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		bt_logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation cannot be cancelled by tapping outside; only Yes leads to
				// logout(), and No just closes it.
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						getActivity());
				alertDialog
						.setMessage(
								getResources().getString(
										R.string.Logout_warning))
						.setCancelable(false)
						.setNegativeButton(no.melnebex.mellorautils.R.string.No,
								null)
						.setPositiveButton(
								R.string.Yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										logout();
									}
								});
				AlertDialog dialog = alertDialog.create();
				dialog.show();
			}
		});


		bt_deleteaccount = (Button) v.findViewById(R.id.bt_deleteaccount);
		bt_deleteaccount.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		// This button only shows a warning message; its OK button closes the dialog and nothing
		// else is done here.
		bt_deleteaccount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				alertDialog.setMessage(getResources().getString(R.string.Delete_account_warning))
						.setPositiveButton(R.string.OK,	new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
									}
								});
				AlertDialog dialog = alertDialog.create();
				dialog.show();
			}
		});
        
		// Timesheets hidden?
		if (!sph.getBoolean(
				SharedPreferencesHelper.TAB_TIMESHEETS,
				true)) {
			v.findViewById(R.id.v_line_employee).setVisibility(View.GONE);
			v.findViewById(R.id.ll_employee).setVisibility(View.GONE);
		}

		// These rows are hidden in the layout unless both flags hold; the three fields are looked
		// up only here, which is why later code repeats the same test.
		if (AppConfiguration.CHECK_ENABLED && hide_check_default) {
			v.findViewById(R.id.ll_check1).setVisibility(View.VISIBLE);
			v.findViewById(R.id.ll_check2).setVisibility(View.VISIBLE);
			etBirthdate = (EditText) v.findViewById(R.id.etBirthdate);
	        etCardNumber = (EditText) v.findViewById(R.id.etCardNumber);
	        etOrganizationNumber = (EditText) v.findViewById(R.id.etOrganizationNumber);
        }

		// A shared account skips the refresh, so the screen shows only what is already cached in
		// preferences.
		if (!shareUser) {
			LoginUser user = new LoginUser();
			user.setUsername(sph
					.getValue(SharedPreferencesHelper.APP_USERNAME));
			user.setPassword(sph
					.getValue(SharedPreferencesHelper.APP_PASSWORD));
			loadSetting(user);
		}

		return v;
	}
    
    /**
     * Sends the profile to the server behind a progress dialog; both callbacks close the dialog
     * and toggle the sliding menu, so the menu moves after the server answers, success or not.
     */
    private void saveSetting() {
        final AlertDialog inner = CommonUtil.loadProgressDialog(getActivity(),  getResources().getString(R.string.Save) + "...");
        inner.show();
        NetworkService.getInstance().sendProfile(new NetworkService.OnSettingListener() {
            
            @Override
            public void onSuccess(HRSetting setting) {
                inner.dismiss();
                // Only success shows a toast; on error the dialog closes and the menu toggles
                // without any message.
                Toast.makeText(getContext(),
                        getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
                ((MasterActivity) getActivity()).toggle();
            }
            @Override
            public void onError(String message) {
                inner.dismiss();
                ((MasterActivity) getActivity()).toggle();
            }
        }, getContext(), getMemberSetting());
    }
    
    /**
     * Builds the outgoing profile from preferences, not from the text fields: only first name,
     * last name and sender email are sent, and the other settings stay on the device.
     */
    private Member getMemberSetting() {
        Member member = new Member();
        member.setFirst_name(sph.getValue(SharedPreferencesHelper.SETTING1));
        member.setLast_name(sph.getValue(SharedPreferencesHelper.SETTING2));
        member.setYour_email(sph.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL));
        return member;
    }

	/**
	 * The progress dialog must be shown before the thread starts, because mHandler dismisses it as
	 * soon as the thread reports.
	 */
	private void loadSetting(LoginUser user) {
		mProgressDialog = CommonUtil.loadProgressDialog(
				getActivity(), "");
		mProgressDialog.show();
		Thread t = new Thread(new LoginThread(user));
		t.start();
        
	}

	/**
	 * Adds the click handlers once the views exist and showData has filled them; the number given
	 * to showSettingDialog is the suffix of the "setting" preference key that dialog edits.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		countries = getResources().getStringArray(R.array.countries);
		// set version number
		tvVersion.setText("v " + Utils.getAppVersionString(getActivity()));
		// A missing stored user name shows as an empty label instead of null.
		tv_username.setText(sph
				.getValue(SharedPreferencesHelper.USER_NAME) != null ? sph
				.getValue(SharedPreferencesHelper.USER_NAME) : "");
		showData();

		// click on edittext
		etLanguage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showLanguageDialog();
			}
		});
		etFirstName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Key "setting1" holds the first name and "setting2" the last name; company uses
				// 3, email 14, employee number 8 and department 9.
				showSettingDialog(
						1,
						getString(no.melnebex.mellorautils.R.string.Users_first_name));
			}
		});
		etLastName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(
						2,
						getString(no.melnebex.mellorautils.R.string.Users_last_name));
			}
		});
		etCompany.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(3, getString(R.string.Company));
			}
		});
		etEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(14, getString(R.string.SettingsEmail));
			}
		});
		etCountry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showCountryDialog();
			}
		});
		etEmployee.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(
						8,
						getString(no.melnebex.mellorautils.R.string.SettingsEmployeeNo));
			}
		});
		etDepartment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(
						9,
						getString(no.melnebex.mellorautils.R.string.SettingsDepartment));
			}
		});
		etReceiver.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showReceiverDialog();
			}
		});
		etYourEmail.setOnClickListener(new OnClickListener() {
			@Override
            public void onClick(View arg0) {
                // The sender email is edited under key "setting61"; showData reads the sender
                // email from PREFERENCE_YOUR_EMAIL.
                showSettingDialog(
                                  61,
                                  getString(R.string.your_email));
            }
        });
		etEmailQuickReports.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(
						4,
						getString(no.melnebex.mellorautils.R.string.Incident_Report));
			}
		});
		etEmailIA.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(
						5,
						getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits));
			}
		});
		etEmailSJA.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(
						6,
						getString(no.melnebex.mellorautils.R.string.Safe_Job_Analyse));
			}
		});
		// Same guard as in onCreateView, because the three check fields are null when it does not
		// hold.
		if (AppConfiguration.CHECK_ENABLED && hide_check_default) {
            	etBirthdate.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The birthdate uses a date picker, which stores a formatted date string under
                    // "setting201" instead of free text.
                    showDatePicker(201);
        
                }
            	});
            	etCardNumber.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showSettingDialog(
                                      202,
                                      getString(R.string.check_cardnumber));
                }
            	});
            	etOrganizationNumber.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    showSettingDialog(
                                      203,
                                      getString(R.string.check_organization_number));
                }
            	});
        }
		etEmailTimesheets.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showSettingDialog(
						13,
						getString(no.melnebex.mellorautils.R.string.Default_email));
			}
		});
		etTimesheetsStartDay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Start and end of the working day are stored under "setting10" and "setting11" as
				// minutes since midnight.
				showTimePicker(10);
			}
		});
		etTimesheetsEndDay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTimePicker(11);
			}
		});
		buttonTimesheetsSchedule.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(getActivity(),
						SettingsScheduleActivity.class));
			}
		});
		etTabVisibility.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showTabChoiceDialog();
			}
		});
        
		saveButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// In shared-account mode Save only shows the success toast and sends nothing to
				// the server.
				if (shareUser) {
					Toast.makeText(v.getContext(),
							getString(R.string.SaveSuccess), Toast.LENGTH_SHORT)
							.show();
				} else {
					saveSetting();
				}
			}
		});

		// click on the menu button -> toggle slidingmenu
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the menu also saves when the account is not shared; saveSetting then
				// toggles the menu from its callbacks.
				if (shareUser) {
					((MasterActivity) getActivity()).toggle();
				} else {
					saveSetting();
				}
			}
		});

		// click on logo(s)
		buttonLogo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapOnLogo();
			}
		});
		buttonLogoOk.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapOnLogo();
			}
		});
	}
    
    /**
     * Clears the login and profile preferences, deletes the locally stored records, resets the
     * visible name and logo, then opens LoginActivity.
     */
    private void logout() {
        sph.putBoolean(SharedPreferencesHelper.LOGIN, false);
        sph.putValue(SharedPreferencesHelper.APP_PASSWORD, null);
        sph.putValue(SharedPreferencesHelper.APP_USERNAME, null);
        sph.putValue(SharedPreferencesHelper.USER_ID, null);
        sph.putValue(SharedPreferencesHelper.USER_NAME, null);
        sph.putValue(SharedPreferencesHelper.USER_LOGO, null);
        sph.putValue(SharedPreferencesHelper.USER_SPLASH, null);
        // The main color is reset to a fixed value instead of null, unlike the other keys cleared
        // here.
        sph.putValue(SharedPreferencesHelper.MAIN_COLOR_FROMDB,"#5bcaf8");
        sph.putValue(SharedPreferencesHelper.CHECK_CONNECTED_DROPDOWN_ID, null);
        sph.putValue(SharedPreferencesHelper.CD_LINK, null);
        sph.putValue(SharedPreferencesHelper.CD_LINK2, null);
        sph.putValue(SharedPreferencesHelper.USER_SUBUID, null);
        sph.putValue(SharedPreferencesHelper.SETTING1, null);
        sph.putValue(SharedPreferencesHelper.SETTING2, null);
        sph.putValue(SharedPreferencesHelper.SETTING3, null);
        sph.putValue(SharedPreferencesHelper.SETTING8, null);
        sph.putValue(SharedPreferencesHelper.SETTING201, null);
        sph.putValue(SharedPreferencesHelper.SETTING202, null);
        sph.putValue(SharedPreferencesHelper.SETTING203, null);
        sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER, null);
        sph.putValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA, null);
        sph.putValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL, null);
        sph.putValue("HSEQEditor", null);
        sph.putValue("HSEQIAEditor", null);
        sph.putValue("HSEQCHECKEditor", null);
        sph.putValue(SharedPreferencesHelper.EMAILS_JSON, null);
        // Preferences are committed before the database rows are deleted, so the credentials are
        // gone even if a delete fails.
        sph.commit();
        // Removes all stored IA, SJA, risk, checkpoint, timesheet, timesheet item and report
        // records through ORMDroid.
        Entity.query(IA.class).deleteAll();
        Entity.query(SJA.class).deleteAll();
        Entity.query(Risk.class).deleteAll();
        Entity.query(Checkpoint.class).deleteAll();
        Entity.query(Timesheet.class).deleteAll();
        Entity.query(TimesheetItem.class).deleteAll();
        Entity.query(Report.class).deleteAll();
        
        tv_username.setText("");
        buttonLogo.setImageResource(R.drawable.logo300_normal);
        
        
        
        // 退回登录界面
		Intent intent = new Intent();
		/* 指定intent要启动的类 */
		intent.setClass(getActivity(), LoginActivity.class);
		/* 启动一个新的Activity */
		startActivity(intent);
        
        
    }
    
	/**
	 * Copies every setting from sph into its field and recomputes section visibility and the logo;
	 * every dialog calls it again after saving, so it must be safe to run repeatedly.
	 */
	private void showData() {
		//language
		showSelectedLanguage();
		//the rest
		etFirstName.setText(sph
				.getValue(SharedPreferencesHelper.SETTING1));
		etLastName.setText(sph.getValue(SharedPreferencesHelper.SETTING2));
		etCompany.setText(sph.getValue(SharedPreferencesHelper.SETTING3));
		etEmail.setText(sph.getValue(SharedPreferencesHelper.SETTING_EMAIL));
		etCountry.setText(sph.getValue(SharedPreferencesHelper.SETTING_COUNTRY));
		etEmployee.setText(sph.getValue(SharedPreferencesHelper.SETTING8));
		etDepartment.setText(sph.getValue(SharedPreferencesHelper.SETTING9));
		if (AppConfiguration.CHECK_ENABLED && hide_check_default) {
            etBirthdate.setText(sph.getValue(SharedPreferencesHelper.SETTING201));
            etCardNumber.setText(sph.getValue(SharedPreferencesHelper.SETTING202));
            etOrganizationNumber.setText(sph.getValue(SharedPreferencesHelper.SETTING203));
		}
		// Tab fields
		etTabVisibility.setText(getVisibleModules());

		// Receiver list type 1 is the same list showReceiverDialog offers, and the stored IA
		// receiver id is turned back into its full name here.
		List<Mails> mails = HSEQReportsUtils
				.getReceiverList(sph, 1);
		String defaultReceiver = HSEQReportsUtils
				.getFullNameBySettingId(
						mails,
						sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA),
						sph);
		etReceiver.setText(defaultReceiver);

		etYourEmail.setText(sph
				.getValue(SharedPreferencesHelper.PREFERENCE_YOUR_EMAIL));

		etEmailQuickReports.setText(sph
				.getValue(SharedPreferencesHelper.SETTING4));
		etEmailIA.setText(sph.getValue(SharedPreferencesHelper.SETTING5));
		etEmailSJA.setText(sph.getValue(SharedPreferencesHelper.SETTING6));
		etEmailTimesheets.setText(sph
				.getValue(SharedPreferencesHelper.SETTING13));
		// The start and end times are stored as minute counts, for example 450 for 7:30, as
		// written by showTimePicker.
		etTimesheetsStartDay.setText(Utils.getHoursAndMinutesStringClock(sph
				.getInt(SharedPreferencesHelper.SETTING10)));
		etTimesheetsEndDay.setText(Utils.getHoursAndMinutesStringClock(sph
				.getInt(SharedPreferencesHelper.SETTING11)));
		// meh - check tab settings and determine if we show or hide default
        // emails:
		if (!sph.getBoolean(
				SharedPreferencesHelper.TAB_QUICKREPORTS,
				true)
				&& !sph.getBoolean(
						SharedPreferencesHelper.TAB_IA, true)
				&& !sph.getBoolean(
						SharedPreferencesHelper.TAB_SJA, true)) {
			layoutDefaultEmails.setVisibility(View.GONE);
		} else {
			layoutDefaultEmails.setVisibility(View.VISIBLE);
		}
		// When reports go to the database, the default emails block is hidden no matter which tabs
		// are on.
		if(AppConfiguration.SEND_TO_DB){
			layoutDefaultEmails.setVisibility(View.GONE);
		}
		// Timesheets enabled?
		String currentLanguage = sph
				.getValue(SharedPreferencesHelper.LANGUAGE);
        // Timesheets appear only for the "en", "no" and "nb" language codes, matched without
        // regard to case; getVisibleModules applies the same test.
        boolean languageSupported = currentLanguage
                .equalsIgnoreCase("en") 
                || currentLanguage.equalsIgnoreCase("no") 
                || currentLanguage.equalsIgnoreCase("nb");
        if (AppConfiguration.TIMESHEETS_ENABLED
			&& languageSupported
			&& sph.getBoolean(
					SharedPreferencesHelper.TAB_TIMESHEETS,
					true)) {
			layoutTimesheets.setVisibility(View.VISIBLE);
		} else {
			layoutTimesheets.setVisibility(View.GONE);
		}

		// logo
		String logo64 = sph
				.getValue(SharedPreferencesHelper.USER_LOGO);
		if (logo64 == null || logo64.isEmpty()) {
			buttonLogo.setVisibility(View.VISIBLE);
			buttonLogoOk.setVisibility(View.GONE);
		} else {
			buttonLogo.setVisibility(View.GONE);
			buttonLogoOk.setVisibility(View.VISIBLE);
			AQuery aq = new AQuery(getActivity());
			// AQuery loads the image with both memory and file caching on, so repeated calls to
			// showData reuse the downloaded bitmap.
			aq.id(R.id.buttonLogoOk).image(logo64, true, true, 0, -1,
					new BitmapAjaxCallback() {
						@Override
						public void callback(String url, ImageView imageView,
								Bitmap bitmap, AjaxStatus status) {
							// The bitmap is set even when it is null, which clears the button;
							// only a real bitmap is converted and stored.
							imageView.setImageBitmap(bitmap);
							if (bitmap == null) {
								return;
							}
							// Re-encodes the downloaded logo as a full-quality PNG in Base64 under
							// SETTING_LOGO, the same format onActivityResult writes for a cropped
							// local image.
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100,
									baos);
							byte[] bytes = baos.toByteArray();
							String base64 = Base64.encodeToString(bytes,
									Base64.DEFAULT);
                            
							// write to sph
							sph.putValue(SharedPreferencesHelper.SETTING_LOGO,
									base64);
							sph.commit();
						}
					});
		}
	}

	/**
	 * Lets the user pick a country from the countries array; the dialog reports the chosen index.
	 */
	private void showCountryDialog() {
		CountryDialog countryDialog = new CountryDialog(getActivity(),
				countries);
		countryDialog
				.setListener(new CountryDialog.CountryListener() {

					@Override
					public void onCountrySelected(int index) {
						// check if we've changed country
						if (sph
								.getInt(SharedPreferencesHelper.SETTING_COUNTRY_INT) != index) {
							// delete country-specific content
                            new Delete().from(Event.class).execute();
                            new Delete().from(Photo.class).execute();
                            new Delete().from(Photogallery.class).execute();
                            new Delete().from(Infopage.class).execute();
						}
                        
						// The name and the index are stored together, so the text field and the
						// next comparison both follow the same choice.
						sph.putValue(
								SharedPreferencesHelper.SETTING_COUNTRY,
								countries[index]);
						sph.putInt(
								SharedPreferencesHelper.SETTING_COUNTRY_INT,
								index);
						sph.commit();
						
						showData();
                        
                        // Register
                        NetworkService.getInstance().registerDeviceForPush(getActivity());
					}

				});
		countryDialog.show();
	}

	/**
	 * Turns the stored language key into its display name through Language.
	 */
	private void showSelectedLanguage() {
		String lang = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		etLanguage.setText(Language.getAPPLanguageNameByKey(lang));
	}

	/**
	 * Fetches the receiver email list for the current user id and caches the response under
	 * EMAILS_JSON.
	 */
	private class LoadEmailsThread implements Runnable {

		public LoadEmailsThread() {
		}

		@Override
		public void run() {
			try {
				HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();

				// Only the uid is passed, in the query string; the POST body is empty.
				String url = AppConfiguration.BASE_DOMAIN + "sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + AppConfiguration.getUserId(getActivity());
				// emailJson is replaced from this background thread, and nothing here moves the
				// result onto the UI thread.
				emailJson = helper.getPostData(url, "");
				sph.putValue(SharedPreferencesHelper.EMAILS_JSON, emailJson);
				sph.commit();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Logs in again with the given credentials and stores the returned logo, send type, user id,
	 * sub user id and member settings; the result goes to mHandler as a message code.
	 */
	private class LoginThread implements Runnable {

		private LoginUser innerUser;

		public LoginThread(LoginUser user) {
			innerUser = user;
		}

		@Override
		public void run() {

			// Message.what starts at 0, so empty credentials or a rejected login send 0, an
			// exception sends 3, and only a successful login sends 1.
			Message m = new Message();
			try {
				String oldUser = new SharedPreferencesHelper(
						getActivity())
						.getValue(SharedPreferencesHelper.APP_USERNAME);

				String userName = innerUser.getUsername();
				String password = innerUser.getPassword();
				oldUser.equals(userName);
				// With no username or password, no request is made and code 0 is sent, which still
				// closes the progress dialog.
				if (userName == null || userName.length() < 1
						|| password == null || password.length() < 1) {

				} else {
					StringBuffer sb = new StringBuffer();
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("uid", "-1"));
					params.add(new BasicNameValuePair("os", "Android"));
					params.add(new BasicNameValuePair("app_user", userName));
					params.add(new BasicNameValuePair("app_password",
							password));
					params.add(new BasicNameValuePair("description",
							LoginActivity.getDescriptionJson(getActivity())));

					// Joins the pairs into a form body such as
					// "uid=-1&os=Android&app_user=NAME&..." with "&" between pairs; values are
					// appended exactly as given.
					for (int i = 0; i < params.size(); i++) {
						final NameValuePair p = params.get(i);
						if (i != 0) {
							sb.append("&");
						}
						sb.append(p.getName());
						sb.append("=");
						sb.append(p.getValue());
					}
					HttpsURLConnectionHelper helper = new HttpsURLConnectionHelper();
					String url = AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/login";
					String response = helper.getPostData(url, sb.toString());
					Log.d("submit", response);

					Gson json = new Gson();
					// The response is mapped onto MemberBase with Gson; a body that does not parse
					// ends in the catch block and code 3.
					MemberBase loginData = json.fromJson(response,
							MemberBase.class);
					// Both ret "ok" and code "0" are needed; any other answer leaves the stored
					// profile untouched.
					if (loginData.getRet().equals("ok")
							&& loginData.getCode().equals("0")) {

						sph.putValue(
								SharedPreferencesHelper.USER_LOGO,
								loginData.getMember().getUi_logo());
						sph.putValue(
								SharedPreferencesHelper.USER_APP_SEND_TYPE,
								loginData.getMember().getApp_send_type());
						sph.putValue(
								SharedPreferencesHelper.USER_ID,
								loginData.getUid());
						sph.putValue(
								SharedPreferencesHelper.USER_SUBUID,
								loginData.getSubuid());

						// The login values are committed before HSEQReportsUtils.setSetting copies
						// the member's fields into the settings through the same sph.
						sph.commit();

						HSEQReportsUtils.setSetting(sph, loginData.getMember());

						m.what = 1;
					}

				}
			} catch (Exception e) {
				m.what = 3;
			}
			// One message is sent on every path, so the progress dialog is always dismissed.
			mHandler.sendMessage(m);
		}

	}

	/**
	 * Created with the no-argument Handler constructor, so it runs on the looper of the thread
	 * that creates the fragment, which lets the login thread hand its result back for UI work.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
            case 1:
                // The fragment may already be detached or finishing when the login returns, so the
                // broadcast and the label update run only while the activity is alive.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // The CHANGE_USERNAME broadcast lets other screens pick up the refreshed user
                    // name.
                    getActivity().sendBroadcast(
                                                         new Intent("CHANGE_USERNAME"));
                    String username = sph
                    .getValue(SharedPreferencesHelper.APP_USERNAME);
                    // The name is padded with a space on each side; a missing name shows as empty.
                    tv_username.setText(username != null ? " " + username + " " : "");
                    tv_username.requestLayout();
                }
                break;
            default:
                break;
			}
			// Runs for every code, not only success, so a failed login never leaves the dialog
			// open.
			if (mProgressDialog != null) {

				mProgressDialog.dismiss();
			}
		}
	};

	/**
	 * Opens a picker for a time stored as minutes since midnight under "setting"+i; for example
	 * 450 splits into hour 7 and minute 30.
	 */
	private void showTimePicker(final int i) {
		int time = sph.getInt("setting" + i);
		int hour = time / 60;
		int minute = time % 60;
		StepTimePickerDialog d = new StepTimePickerDialog(
				getActivity(),
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int hour,
							int minute) {
						// Stores the picked time back as one minute count, for example 17:45
						// becomes 17*60+45 = 1065, then refreshes the fields.
						sph.putInt("setting" + i, hour * 60
								+ minute);
						sph.commit();
						showData();

					}
				}, hour, minute, true);
		d.show();
	}

	// 日期选择器对话框
	private void showDatePicker(final int i) {
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		DatePickerDialog d = new DatePickerDialog(getActivity(),
				new OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker arg0, int year,
							int monthOfYear, int dayOfMonth) {
						String lang = sph
								.getValue(SharedPreferencesHelper.LANGUAGE);
						// With no stored language, "no" is used to format the date.
						if (lang == null || lang.length() < 1) {
							lang = "no";
						}

						String month = Utils.months[monthOfYear];
						month = month.substring(0, month.length() - 1);

						Calendar c = Calendar.getInstance();
						// DatePicker and Calendar both count months from 0 for January, so
						// monthOfYear is passed through unchanged.
						c.set(year, monthOfYear, dayOfMonth);
						Date d = c.getTime();
						// The text is formatted in the language in force at the time of picking,
						// and that text is what gets stored under "setting"+i, not a timestamp.
						etBirthdate.setText(Utils.formatDate(lang, d));
						sph.putValue("setting" + i, etBirthdate
								.getText().toString());
						sph.commit();
                        

					}
				}, year, month, day);
		d.show();
	}

	/**
	 * Opens the tab visibility chooser; when it closes after a change, other screens are told
	 * through the VISIBLE_TABS broadcast and this screen refreshes.
	 */
	private void showTabChoiceDialog() {
		final TabChoiceDialog dialog = new TabChoiceDialog(
				getActivity());
		dialog.show();
		// The dismiss listener is attached right after show(); it fires only once the dialog
		// closes.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				if (dialog.isSomethingChanged()) {
					getActivity().sendBroadcast(
							new Intent("VISIBLE_TABS"));
					// handle UI
					showData();
				}
			}
		});
	}

	/**
	 * Opens a one-line text editor for the preference "setting"+i, prefilled with its current
	 * value, with the given title; OK saves the raw text and Cancel discards it.
	 */
	private void showSettingDialog(final int i, String resName) {
		View v = getActivity().getLayoutInflater().inflate(
				no.melnebex.mellorautils.R.layout.view_edittext, null);
		final EditText et = (EditText) v
				.findViewById(no.melnebex.mellorautils.R.id.EditTextInput);
        
		et.setText(sph.getValue("setting" + i));
		if (et.getText() instanceof Spannable) {
			Spannable text = et.getText();
			Selection.setSelection(text, et.getText().length());
		}
		et.setText(sph.getValue("setting" + i));
		et.setFocusable(true);
		et.setFocusableInTouchMode(true);
		et.requestFocus();
        
		// The keyboard is forced open for editing; both buttons force it closed again, so leaving
		// either path out would keep it on screen.
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        
		// only numbers on number settings:
		if (i == 202 || i == 203 || i == 8)  {
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				getActivity());
		alertDialog.setTitle(resName).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is saved exactly as typed, even when empty, and showData then
						// redraws every field.
						sph.putValue("setting" + i, et.getText()
								.toString());
						sph.commit();
						showData();
						getActivity().getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					}

				}).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						getActivity().getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
					}
				});
		alertDialog.setView(v);
		final AlertDialog alert = alertDialog.create();
		// When the field gains focus again, the dialog window asks for the keyboard again.
		et.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean b) {
				if (b) {
					alert.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		alert.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alert.show();
	}

	@SuppressWarnings("deprecation")
	private void showLanguageDialog() {
		LayoutInflater factory = getActivity().getLayoutInflater();
		final View textEntryView = factory.inflate(R.layout.language, null);

		// language list:
		final Spinner spinnerLanguage = (Spinner) textEntryView
				.findViewById(R.id.spinner);
		// USER_LANGUAGES is read as a fastjson array in which each element is parsed into a
		// Language.
		JSONArray jsonLanguages = JSON.parseArray(sph
				.getValue(SharedPreferencesHelper.USER_LANGUAGES));

		final List<Language> languageList = new ArrayList<Language>();
		List<String> languageNameList = new ArrayList<String>();
		// head item:
		languageList.add(new Language());
		languageNameList.add("");
		for (int i = 0; i < jsonLanguages.size(); i++) {

			Language language = JSON.parseObject(
					jsonLanguages.getString(i), Language.class);
			languageList.add(language);
			// The server key (sn) is mapped to the app's language key, and that key to the name
			// shown in the list.
			String languageName = Language
					.getAPPLanguageNameByKey(Language
							.getAPPLanguageKeyByDBKey(language.getSn()));
			languageNameList.add(languageName);
		}

		if (languageNameList.size() > 0) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_spinner_item,
					languageNameList
							.toArray(new String[languageNameList.size()]));
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerLanguage.setAdapter(adapter);
		}

        
		//set listener
		spinnerLanguage
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Spinner reports its initial selection once the adapter is set; that is
						// position 0, the empty head, so it changes nothing.
						if (position > 0) {
							String sn = languageList.get(position).getSn();
							String lang = Language
									.getAPPLanguageKeyByDBKey(sn);
							// set language
							LanguageUtil.setDefaultLocale(
									getActivity(), lang);
							sph.putValue(
									SharedPreferencesHelper.LANGUAGE,
									lang);
							sph.commit();
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
        
		// big alert dialog:
		Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(getResources().getString(
				R.string.choose_language_title_dialog))
				.setCancelable(false)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// restart MasterActivity with the settings screen open
								getActivity().finish();
								Intent intent = new Intent(
										getActivity(),
										MasterActivity.class);
								// NEW_TASK and CLEAR_TOP are added, and the forceSettings extra
								// asks MasterActivity to open this settings screen again.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("forceSettings", true);
								getActivity().startActivity(intent);
							}
						});
		dialog.setView(textEntryView);
		Dialog alert = dialog.create();
		alert.show();
	}

	// gets the COMMA SEPARATED selected tabs
	private String getVisibleModules() {
		String modulesString = "";
		modulesString = modulesString
				+ (sph.getBoolean(
						SharedPreferencesHelper.TAB_QUICKREPORTS,
						true) ? getString(R.string.settings_tab_choice_quickreports)
						+ ", "
						: "");
		modulesString = modulesString
				+ (sph.getBoolean(
						SharedPreferencesHelper.TAB_IA, true) ? getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits)
						+ ", "
						: "");
		modulesString = modulesString
				+ (sph.getBoolean(
						SharedPreferencesHelper.TAB_SJA, true) ? getString(no.melnebex.mellorautils.R.string.Safe_Job_Analyse) + ", "
						: "");
		String currentLanguage = sph
				.getValue(SharedPreferencesHelper.LANGUAGE);
		boolean languageSupported = currentLanguage.equalsIgnoreCase("en") || currentLanguage.equalsIgnoreCase("no") || currentLanguage.equalsIgnoreCase("nb");
		// Timesheets are listed only under the same enabled-and-language test that showData uses
		// for the timesheets section.
		if (AppConfiguration.TIMESHEETS_ENABLED && languageSupported) {
			modulesString = modulesString
					+ (sph
							.getBoolean(
									SharedPreferencesHelper.TAB_TIMESHEETS,
									true) ? getString(R.string.settings_timesheets_for_hseq_lowercase) + ", " : "");
		}
		if (modulesString.endsWith(", ")) {
			modulesString = modulesString.substring(0,
					modulesString.length() - 2);
		}
		return modulesString;
	}

	/**
	 * Offers the type 1 receiver list in a spinner and, on OK, stores the chosen receiver's
	 * setting_id as the default IA receiver.
	 */
	private void showReceiverDialog() {
		LayoutInflater factory = getActivity().getLayoutInflater();
		final View textEntryView = factory.inflate(R.layout.language, null);

		// receiver(s) list:
		final Spinner spinnerReceiver = (Spinner) textEntryView
				.findViewById(R.id.spinner);

		// The two lists are read separately and used as parallel lists: index n of the names must
		// belong to index n of the receivers.
		final List<Mails> receiverList = HSEQReportsUtils
				.getReceiverList(sph, 1);
		final List<String> receiverFullnameList = HSEQReportsUtils
				.getReceiverFullNameList(sph, 1);

		// With no receivers the spinner has no adapter, so the selected position is -1 and OK
		// saves nothing.
		if (receiverFullnameList.size() > 0) {
			String[] items = receiverFullnameList.toArray(new String[receiverFullnameList
					.size()]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(),
					android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerReceiver.setAdapter(adapter);
		}

		Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(getResources().getString(
				R.string.receiver_of_email)+ "("+getResources().getString(no.melnebex.mellorautils.R.string.Inspections_and_Audits)+")")
				.setCancelable(false)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								int position = spinnerReceiver
										.getSelectedItemPosition();
								// Position must lie in range, because Spinner returns -1 when
								// nothing is selected.
								if (receiverFullnameList.size() > position
										&& position > -1) {
									// The id is stored for later lookups while the field shows the
									// full name; showData turns the id back into a name.
									sph.putValue(
											SharedPreferencesHelper.PREFERENCE_RECEIVER_IA,
											receiverList.get(position)
													.getSetting_id());
									sph.commit();
									etReceiver
											.setText(receiverFullnameList
													.get(position));
								}

							}

						});
		dialog.setView(textEntryView);
		Dialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Opens the system chooser for any image type; the picked image comes back to onActivityResult
	 * under SELECT_IMAGE.
	 */
	private void addImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"),
				SELECT_IMAGE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or a missing URI skips cropping.
		if (data != null && requestCode == SELECT_IMAGE
				&& resultCode == Activity.RESULT_OK) {
			startPhotoZoom(data.getData()); // 开始对图片进行裁剪处理
		} else if (requestCode == PHOTORESOULT) {

			// 处理结果
			try {
				Bitmap bitmap;
				// The path, files dir + "/.hseq/LogoTemp.jpg", must match the one startPhotoZoom
				// passes as the crop output.
				File similarPath = new File(
						CommonUtil.getFilesPath(getActivity()) + "/.hseq");
				File file = new File(similarPath.getPath(), "LogoTemp.jpg");
				bitmap = BitmapFactory
						.decodeStream(new FileInputStream(file));

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The image is re-encoded as a full-quality PNG even though the temp file is named
				// .jpg, matching the format used for the downloaded logo.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] bytes = baos.toByteArray();
				String base64 = Base64
						.encodeToString(bytes, Base64.DEFAULT);

				// write to sph
				sph.putValue(SharedPreferencesHelper.SETTING_LOGO,
						base64);
				sph.commit();

				showData();
			} catch (Exception e) {
				Log.d("", e.getMessage());

			}
		}

	}

	/**
	 * 剪切图片
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
        
		File similarPath = new File(CommonUtil
				.getFilesPath(getActivity())
				+ "/.hseq");
		File file = new File(similarPath.getPath(), "LogoTemp.jpg");
		// EXTRA_OUTPUT makes the crop activity write a file instead of returning the bitmap in the
		// result intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true); // 支持缩放
		startActivityForResult(intent, PHOTORESOULT);
	}

	private void didTapOnLogo() {
	}

}
