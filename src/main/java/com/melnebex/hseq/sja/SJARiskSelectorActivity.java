/*
 * Lets the user pick one of three risk levels from a grid of nine buttons and returns the choice
 * to the calling activity. Each OK button returns 1, each Think button returns 2 and each Stop
 * button returns 3, all through finishSelector. The back button closes without setting a result,
 * so the caller gets RESULT_CANCELED.
 */
package com.melnebex.hseq.sja;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import no.melnebex.BaseHSEQActivity;
import no.melnebex.hseq.steconfer.R;

public class SJARiskSelectorActivity extends BaseHSEQActivity {

	/**
	 * Three buttons per level, and the three in a level behave the same.
	 */
	private Button ok1, ok2, ok3;
	private Button think1, think2, think3;
	private Button stop1, stop2, stop3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sja_selector_activity);
		setTopColor();
		findViewById(R.id.buttonBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ok1 = (Button) findViewById(R.id.buttonOK1);
		ok2 = (Button) findViewById(R.id.buttonOK2);
		ok3 = (Button) findViewById(R.id.buttonOK3);
		think1 = (Button) findViewById(R.id.buttonThink1);
		think2 = (Button) findViewById(R.id.buttonThink2);
		think3 = (Button) findViewById(R.id.buttonThink3);
		stop1 = (Button) findViewById(R.id.buttonStop1);
		stop2 = (Button) findViewById(R.id.buttonStop2);
		stop3 = (Button) findViewById(R.id.buttonStop3);
		
		ok1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		ok2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		
		ok3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(1);
			}
		});
		
		think1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		think2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		
		think3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(2);
			}
		});
		
		stop1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
		stop2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
		stop3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelector(3);
			}
		});
	}
	
	
	/**
	 * Puts value under the extra riskValue with RESULT_OK and closes the screen; for example,
	 * tapping Think2 returns riskValue=2 to onActivityResult of the caller.
	 */
	private void finishSelector(int value){
		Intent returnIntent = new Intent();
		returnIntent.putExtra("riskValue",value);
		setResult(RESULT_OK,returnIntent);
		finish();
	}
}
