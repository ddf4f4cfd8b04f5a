/*
 * Uses the platform's one-line text row for each name, and the rows follow the order of the list
 * that is passed in.
 */
package com.melnebex.hseq.setting;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * One text row per quick report form name.
 */
public class QuickReportsAdapter extends ArrayAdapter<String> {

	public QuickReportsAdapter(Context context, List<String> quickreports) {
		super(context, android.R.layout.simple_list_item_1, quickreports);
	}
}
