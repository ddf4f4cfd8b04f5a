/*
 * Shows the splash layout, optionally with a server-supplied splash image, while a SidebarParser
 * builds the sidebar in the background and stores it in DataManager. The parser callback sets the
 * shared parsingCompleted flag, and a Timer task polls that flag. Once the flag is set, the task
 * forwards any deep-link extras to MasterActivity or LoginActivity, depending on the stored login
 * flag. A parsing failure cancels the timer, so no navigation happens. Destroying the activity
 * also cancels the timer.
 */
package com.melnebex.hseq;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.activeandroid.query.Select;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.Infotext;
import com.melnebex.hseq.models.Sidebar;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.sidebar.SidebarParser;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.DisplayUtils;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

public class SplashActivity extends BaseHSEQActivity {
	private SharedPreferencesHelper sph;
	/**
	 * Polls parsingCompleted off the main thread; it is cancelled on success, on parsing failure
	 * and in onDestroy.
	 */
	private Timer timer;
	/**
	 * Written by the parser callback and read by the timer task, which is how the two halves of
	 * onCreate meet.
	 */
	private boolean parsingCompleted;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppConfiguration.getInstance().init(this);
		// mkdirs creates the hidden .hseq folder and any missing parents, and does nothing if the
		// folder already exists.
		File hseqFolder = new File(CommonUtil.getFilesPath(this) + "/.hseq");
		hseqFolder.mkdirs();

		sph = new SharedPreferencesHelper(this);
		String language = sph.getValue(SharedPreferencesHelper.LANGUAGE);
		// A stored language is applied before setContentView, so the layout is inflated after the
		// locale change; an absent or empty value keeps the device locale.
		if (language != null && language.length() >= 1) {
			LanguageUtil.setDefaultLocale(this, language);
		}

		setContentView(R.layout.opening);

		// load splash screen from server.
		String url = sph.getValue(SharedPreferencesHelper.USER_SPLASH);
		// With no stored splash URL, the image view keeps whatever the opening layout defines.
		if (!StringUtils.isEmpty(url)) {
			// The two true flags turn on AQuery's memory and file caches, and the callback sets
			// the downloaded bitmap on the view itself.
			new AQuery(this).id(R.id.iv_splash).image(url, true, true, 0, -1, new BitmapAjaxCallback() {
				@Override
				public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
					iv.setImageBitmap(bm);
				}
			});
		}

		// parse all data
		DisplayUtils.init(this);
		new SidebarParser(this, new SidebarParser.SidebarParserListener() {
			@Override
			public void parsingFailed() {
				// Cancelling the timer means openMasterActivity is never reached, so the user
				// stays on the splash screen.
				if (timer != null) {
					timer.cancel();
				}

			}

			@Override
			public void parsingCompleted(List<SidebarModule> sortedModules) {
				// The sidebar must be stored before the flag is set, because the next activity
				// opened by the timer relies on DataManager already holding it.
				DataManager.getInstance().setSidebar(new Sidebar(SplashActivity.this, sortedModules));
				parsingCompleted = true;
			}
		}).execute();

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				if (parsingCompleted) {
					openMasterActivity();
					timer.cancel();
				}
			}
		};
		timer = new Timer();
		// The first check runs after 3000 ms and later checks every 30000 ms, so parsing that
		// finishes at 4 s is only noticed at the 33 s tick.
		timer.schedule(task, 3000, 30000);

		initSPHValues();
	}

	/**
	 * Seeds English and Norwegian info texts, with the customer name substituted for the
	 * placeholder, only when the Infotext table is empty, so existing rows are never duplicated or
	 * overwritten.
	 */
	private void initInfoTextValues() {
		List<Infotext> list = new Select().from(Infotext.class).execute();
		if (list == null || list.size() == 0) {
			Infotext infotextModel = new Infotext();
			infotextModel.language = "en";
			infotextModel.content = "This is **COMPANY_NAME** app for use when reporting safety events and quality related matters. The application contains the systematically to notify about deviations, observations, near misses, accidents and improvement, as well as a module for the documentation of job safety analysis, risk analysis, safety inspections and various audits."
					+ "<br>"
					+ "<br>"
					+ "Our app is designed to be easy to use and without all not necessary features and buttons. However, the app fulfills all our HSEQ-reporting requirements and we consider the possibilities for improvement when introducing it in our company to be HUGE!"
					+ "<br>"
					+ "<br>"
					+ "We believe in the KIS-principle. Keep It Simple. Too many organizations make their HSEQ-system way too complicated, resulting in lack of reporting and just a lot of bureaucratic mess. Our app, which is a customization of the original \"HSEQ Free\" from Brightfjord AS shall create HSEQ enthusiasm!"
					+ "<br>"
					+ "<br>"
					+ "You will need your username and password to use the app for reporting.";
			infotextModel.content = infotextModel.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
			infotextModel.save();

			Infotext infotextNo = new Infotext();
			infotextNo.language = "no";
			infotextNo.content = "Dette er **COMPANY_NAME** sin app til bruk ved innrapportering av HMS-hendelser og kvalitetsrelaterte saker. Appen inneholder systematikk for å sende melding om avvik, observasjoner, nestenulykker, ulykker og forbedringsforslag, samt en egen modul for dokumentasjon av gjennomførte sikker-jobb analyser / risikoanalyser og en annen for vernerunder/inspeksjoner og revisjoner."
					+ "<br>"
					+ "<br>"
					+ "Appen er strippet for alle unødvendige funksjoner og knapper for å gjøre den mest mulig brukervennlig. Likevel er det et komplett rapporteringsverktøy som oppfyller alle våre krav og behov, og vi anser forbedringsmulighetene ved å bruke appen i bedriften vår for store."
					+ "<br>"
					+ "<br>"
					+ "Vi i **COMPANY_NAME** tror på KIS-prinsippet. Keep It Simple. Alt for mange organisasjoner lager HMSK-systemene sine for kompliserte, noe som resulterer i underrapportering og en mengde byråkratisk rot."
					+ "<br>"
					+ "Vår app, som er en skreddersøm av den originale «HSEQ Free» fra Brightfjord AS (www.brightfjord.example), skal skape HMSK-entusiasme!"
					+ "<br>"
					+ "<br>"
					+ "Du vil trenge brukernavn og passord for å kunne bruke appen til rapportering.";
			infotextNo.content = infotextNo.content.replace("**COMPANY_NAME**", AppConfiguration.CUSTOMER_NAME);
			infotextNo.save();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (timer != null) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void openMasterActivity() {
		// The flag is checked again here, so any call made before parsing has finished does
		// nothing.
		if (parsingCompleted) {
			String deepId = null, type = null;
			if (getIntent().hasExtra("id")) {
				deepId = getIntent().getStringExtra("id");
			}
			if (getIntent().hasExtra("type")) {
				type = getIntent().getStringExtra("type");
			}
			// finish() removes the splash screen from the back stack before the next activity
			// starts.
			finish();
			Intent intent = new Intent();
			// Deep-link extras are forwarded only as a pair: an intent with an id but no type
			// forwards neither of them.
			if (deepId != null && type != null) {
				intent.putExtra("id", deepId);
				intent.putExtra("type", type);
			}

			sph = new SharedPreferencesHelper(SplashActivity.this);
			boolean login = sph.getBoolean(SharedPreferencesHelper.LOGIN, false);
			// A missing LOGIN value defaults to false, which sends first-time users to
			// LoginActivity.
			if (login) {
				intent.setClass(SplashActivity.this, MasterActivity.class);
			} else {
				intent.setClass(SplashActivity.this, LoginActivity.class);
			}
			startActivity(intent);
		}
	}

}
