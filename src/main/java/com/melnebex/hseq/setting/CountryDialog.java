/*
 * Shows a title-less dialog listing the given country names and reports the position of the tapped
 * row to a CountryListener, closing itself first.
 */
package com.melnebex.hseq.setting;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import no.melnebex.hseq.steconfer.R;

public class CountryDialog extends Dialog {
	private CountryListener listener;
	private Context context;
	private String[] countries;

	/**
	 * Receives the zero-based position of the tapped row.
	 */
	public interface CountryListener{
		void onCountrySelected(int pos);
	}
	public void setListener(CountryListener listener){
		this.listener = listener;
	}
	public CountryDialog(Context mContext, String[] countries) {
		super(mContext);
		this.context = mContext;
		this.countries = countries;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.country_dialog);

		ListView listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(new CountryAdapter(context, countries));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is dismissed before the callback. listener is called without a null
				// check, so setListener must be called before any row can be tapped.
				dismiss();
				listener.onCountrySelected(position);
			}
		});
	}
}
