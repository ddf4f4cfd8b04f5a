/*
 * Shows a title-less help dialog until the user opts out. showIfNeeded reads a never-show-again
 * flag from shared preferences and opens the dialog only when the flag is unset and the checkpoint
 * type is absent or thumb. The dialog's second button stores that flag, so later calls skip the
 * dialog; the first button only closes it.
 */
package com.melnebex.hseq.ia;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melnebex.hseq.editor.model.IACheckpointType;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

public class IAHelpDialog extends Dialog{


	private Context context;

	public IAHelpDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public static void showIfNeeded(Context context) {
		showIfNeeded(context, null);
	}

	/**
	 * The null check comes first, so callers without a type, such as the one-argument overload,
	 * still get the dialog. For a type with any other value, such as number, nothing is shown.
	 */
	public static void showIfNeeded(Context context, IACheckpointType supportIaAnswer) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        boolean neverShowAgain = sph.getBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, false);
        if(!neverShowAgain && (supportIaAnswer == null || supportIaAnswer.getValue().equals("thumb"))){

            IAHelpDialog dialog = new IAHelpDialog(context);
            dialog.show();
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The window feature has to be requested before setContentView, or Android throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ia_help_dialog);
		
		Button buttonOk = (Button) findViewById(R.id.buttonOk);
		Button buttonNeverAgain = (Button) findViewById(R.id.buttonNeverAgain);
		
		buttonOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        buttonNeverAgain.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
                sph.putBoolean(SharedPreferencesHelper.IA_HELPDIALOG_NEVERSHOWAGAIN, true);
                sph.apply();
                dismiss();
            }
        });


	}

}
