/*
 * Base fragment that creates its own SharedPreferencesHelper when its view is created, applies the
 * saved language then and again on each configuration change, and colours a Top view. Unlike the
 * activity version, its setLanguage falls back to the default language without saving it.
 */
package no.melnebex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import no.melnebex.mellorautils.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class BaseHSEQFragment extends Fragment {

	protected SharedPreferencesHelper sph;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// sph exists only from here on, so setLanguage and any subclass that reads preferences
		// depend on this having run.
		sph = new SharedPreferencesHelper(getActivity());
		setLanguage();
		// Looks for Top inside the container passed in, not in this fragment's own view;
		// setTopColor takes the fragment's view for that case.
		View top = container != null ? container.findViewById(R.id.Top) : null;
		if (top != null) {
			top.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void setTopColor(View container) {
		View top = container.findViewById(R.id.Top);
		if (top != null) {
			top.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(getActivity())));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setLanguage();
	}

	public void setLanguage() {
		// Does nothing while sph is still null, for example when a configuration change arrives
		// before onCreateView.
		if (sph != null) {
			String appLanguage = sph.getValue(SharedPreferencesHelper.LANGUAGE);
			if (appLanguage == null || appLanguage.length() < 1) {
				appLanguage = AppConfiguration.DEFAULT_LANG;
			}
			LanguageUtil.setDefaultLocale(getActivity(), appLanguage);
		}
	}

	/**
	 * Same prompt as the activity's: OK closes it, and Open Settings broadcasts OPEN_SETTINGS
	 * through the host activity.
	 */
	protected void showSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.PleaseSettingFirst).setCancelable(false)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
					}
				}).setNegativeButton(R.string.OpenSettings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent("OPEN_SETTINGS");
						getActivity().sendBroadcast(intent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected interface LoginListener {
		void onLoginSucceeded();
	}
}
