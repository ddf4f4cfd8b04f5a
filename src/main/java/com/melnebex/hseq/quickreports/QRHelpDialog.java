/*
 * Shows a help dialog for quick reports until the user opts out. showIfNeeded reads a stored flag
 * and shows the dialog only when that flag is false or unset. The OK button just closes the
 * dialog, while the "never again" button stores the flag as true, so later showIfNeeded calls do
 * nothing.
 */
package com.melnebex.hseq.quickreports;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class QRHelpDialog extends Dialog {
	/**
	 * Kept so onCreate and the click listener can read colours, strings and preferences.
	 */
	private Context context;
	
	public QRHelpDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public static void showIfNeeded(Context context) {
		SharedPreferencesHelper sp = new SharedPreferencesHelper(context);
		
		boolean doNotShowAgain = sp.getBoolean(SharedPreferencesHelper.QR_HELPDIALOG_NEVERSHOWAGAIN, false);
		if(!doNotShowAgain) {
			new QRHelpDialog(context).show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.check_help_dialog);

		View v = findViewById(R.id.Top);
		v.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(context)));
		TextView tv1 = (TextView)findViewById(R.id.header);
		tv1.setText(context.getResources().getString(R.string.gdpr_help_title));

		TextView tv2 = (TextView)findViewById(R.id.title);
		tv2.setText(context.getResources().getString(R.string.gdpr_help_content));
		
		Button btnOk = (Button)findViewById(R.id.buttonOk);
		Button btnNeverAgain = (Button)findViewById(R.id.buttonNeverAgain);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		btnNeverAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is written before dismissing, so it is already stored when the dialog
				// closes.
				SharedPreferencesHelper sp = new SharedPreferencesHelper(context);
				
				sp.putBoolean(SharedPreferencesHelper.QR_HELPDIALOG_NEVERSHOWAGAIN, true);
				sp.apply();
				dismiss();
			}
		});
	}
}
