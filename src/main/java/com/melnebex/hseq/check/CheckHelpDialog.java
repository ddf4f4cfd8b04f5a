/*
 * Shows a help dialog for the check screens unless the user has asked not to see it again:
 * showIfNeeded reads a preference flag and builds the dialog only when that flag is unset. The sub
 * flag selects both the help text and which of two flags is read and written, so the main and sub
 * screens are silenced separately. OK only closes the dialog, while the second button stores true
 * under the same flag before closing.
 */
package com.melnebex.hseq.check;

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

public class CheckHelpDialog extends Dialog {

	private Context context;
	private boolean sub;

	public CheckHelpDialog(Context context, boolean sub) {
		super(context);
		this.context = context;
		this.sub = sub;
	}

	public static void showIfNeeded(Context context, boolean sub) {
		SharedPreferencesHelper p = new SharedPreferencesHelper(context);
		// A flag that was never stored reads as false, so the dialog appears on first use.
		if(!p.getBoolean(sub ? SharedPreferencesHelper.CHECKSUB_HELPDIALOG_NEVERSHOWAGAIN : SharedPreferencesHelper.CHECK_HELPDIALOG_NEVERSHOWAGAIN, false))
			new CheckHelpDialog(context, sub).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView adds content, or the
		// window rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.check_help_dialog);
		findViewById(R.id.Top).setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(context)));
		
		TextView title = findViewById(com.onesignal.R.id.title);
		title.setText(context.getResources().getString(sub ? R.string.check_checkin_help : R.string.check_help));

		Button ok = findViewById(R.id.buttonOk);
		Button neverAgain = findViewById(R.id.buttonNeverAgain);
		
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		neverAgain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				SharedPreferencesHelper p = new SharedPreferencesHelper(context);
				p.putBoolean(sub ? SharedPreferencesHelper.CHECKSUB_HELPDIALOG_NEVERSHOWAGAIN : SharedPreferencesHelper.CHECK_HELPDIALOG_NEVERSHOWAGAIN, true);
				p.apply();
				
				dismiss();
			}
		});
	}
}
