/*
 * Lets the user pick which tabs to show by toggling one checkbox per tab, each backed by a boolean
 * in SharedPreferencesHelper that defaults to true. onCreate loads the stored values into the
 * checkboxes and only then attaches listeners, so each later toggle commits its key at once and
 * sets somethingChanged. Tapping a label forwards to its checkbox. The save button just confirms
 * with a toast and closes, since the values are already stored. A caller can read
 * isSomethingChanged after the dialog closes to learn whether any box was toggled.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.views.ASImageButton;

public class TabChoiceDialog extends Dialog 
{
    private Context context;
    private ASImageButton saveButton;
    private CheckBox checkboxQuickReports, checkboxSJA, checkboxIA, checkboxCheck, checkboxTimesheets, checkboxInfo, checkboxDoc;
    private TextView tvQuickReports, tvSJA, tvIA, tvCheck, tvTimesheets, tvInfo, tvDoc;
    private LinearLayout llTimesheets, llCheck;
    
    private SharedPreferencesHelper sph;
    /**
     * True once any checkbox listener has fired in this dialog; nothing resets it, so toggling a
     * box on and back off still reports a change.
     */
    private boolean somethingChanged;
	public boolean isSomethingChanged() {		
		return somethingChanged;
	}
    
    public TabChoiceDialog(Context mContext) 
    {
    	super(mContext);
    	this.context = mContext;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	// requestWindowFeature has to come before setContentView, because Android throws if a
    	// window feature is requested after content has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tab_choice_dialog);

        View topView = findViewById(R.id.rl_Top);
        // Color.parseColor throws IllegalArgumentException if the configured main color string is
        // not a valid color.
        topView.setBackgroundColor(Color.parseColor(AppConfiguration.getMainColor(context)));
        
		this.checkboxQuickReports = (CheckBox)findViewById(R.id.checkboxQuickReports);
		this.checkboxSJA = (CheckBox)findViewById(R.id.checkboxSJA);
		this.checkboxIA = (CheckBox)findViewById(R.id.checkboxIA);
		this.checkboxCheck = (CheckBox)findViewById(R.id.checkboxCheck);
		this.checkboxTimesheets = (CheckBox)findViewById(R.id.checkboxTimesheets);
		this.checkboxInfo = (CheckBox)findViewById(R.id.checkboxInfo);
		this.checkboxDoc = (CheckBox)findViewById(R.id.checkboxDoc);

		this.tvQuickReports = (TextView)findViewById(R.id.tvQuickReports);
		this.tvSJA = (TextView)findViewById(R.id.tvSJA);
		this.tvIA = (TextView)findViewById(R.id.tvIA);
		this.tvCheck = (TextView)findViewById(R.id.tvCheck);
		this.tvInfo = (TextView)findViewById(R.id.tvInfo);
		this.tvDoc = (TextView)findViewById(R.id.tvDoc);
		this.tvTimesheets = (TextView)findViewById(R.id.tvTimesheets);
		
		this.llTimesheets = (LinearLayout)findViewById(R.id.llTimesheets);
		
		this.llCheck = (LinearLayout)findViewById(R.id.llCheck);
		
		this.saveButton = (ASImageButton)findViewById(R.id.buttonSave);
        
		// Saving needs no work here, because every toggle has already been committed by its
		// listener; the button only shows the success toast and closes.
		this.saveButton.setOnClickListener(new View.OnClickListener() 
		{		
			@Override
			public void onClick(View v) 
			{
				Toast.makeText(v.getContext(), context.getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show();
				
				dismiss();
			}
		});

		sph = new SharedPreferencesHelper(context);
		
        // The Check row is hidden when the feature is disabled. Its checkbox still keeps its
        // stored value and its listener.
        this.llCheck.setVisibility((AppConfiguration.CHECK_ENABLED)? View.VISIBLE : View.GONE);
		
		// Values are loaded before the listeners are attached, so these setChecked calls write
		// nothing and leave somethingChanged false. A missing key reads as true, so every tab is
		// on by default.
		checkboxQuickReports.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true));
		checkboxSJA.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_SJA, true));
		checkboxIA.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_IA, true));
		checkboxCheck.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_CHECK, true));
		checkboxTimesheets.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, true));
		checkboxInfo.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_INFO, true));
		checkboxDoc.setChecked(sph.getBoolean(SharedPreferencesHelper.TAB_DOC, true));
		
		// Each listener writes its own key and commits immediately, so the choice persists even if
		// the dialog is closed without the save button.
		checkboxQuickReports.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				sph.putBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, isChecked);				
				sph.commit();
				somethingChanged = true;
			}
		});

		checkboxSJA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				sph.putBoolean(SharedPreferencesHelper.TAB_SJA, isChecked);
				sph.commit();
				somethingChanged = true;
			}
		});
		
		checkboxIA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				sph.putBoolean(SharedPreferencesHelper.TAB_IA, isChecked);
				sph.commit();
				somethingChanged = true;
			}
		});
		
		checkboxCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				sph.putBoolean(SharedPreferencesHelper.TAB_CHECK, isChecked);
				sph.commit();
				somethingChanged = true;
			}
		});
		
		checkboxTimesheets.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				sph.putBoolean(SharedPreferencesHelper.TAB_TIMESHEETS, isChecked);
				sph.commit();
				somethingChanged = true;
			}
		});
		
		checkboxInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				sph.putBoolean(SharedPreferencesHelper.TAB_INFO, isChecked);
				sph.commit();
				somethingChanged = true;
			}
		});
		
		checkboxDoc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				sph.putBoolean(SharedPreferencesHelper.TAB_DOC, isChecked);
				sph.commit();
				somethingChanged = true;
			}
		});

		// Tapping a label behaves like tapping its checkbox: performClick toggles the box, which
		// fires its change listener and stores the new value.
		tvQuickReports.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				checkboxQuickReports.performClick();
			}
		});
		tvSJA.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				checkboxSJA.performClick();
			}
		});
		tvIA.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				checkboxIA.performClick();
			}
		});
		tvCheck.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				checkboxCheck.performClick();
			}
		});
		tvTimesheets.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				checkboxTimesheets.performClick();
			}
		});
		tvInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				checkboxInfo.performClick();
			}
		});
		// This is the last of the seven label-to-checkbox forwards. A new tab needs a checkbox, a
		// preference key, a change listener and a label forward like these.
		tvDoc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				checkboxDoc.performClick();
			}
		});



	}
}
