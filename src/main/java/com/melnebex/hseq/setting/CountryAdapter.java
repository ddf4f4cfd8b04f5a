/*
 * Uses the platform's simple_list_item_1 row, so each country name is shown as one line of text
 * with no custom layout.
 */
package com.melnebex.hseq.setting;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * One text row per country name.
 */
public class CountryAdapter extends ArrayAdapter<String> {

	public CountryAdapter(Context context, String[] countries) {
		super(context, android.R.layout.simple_list_item_1, countries);
	}
}
