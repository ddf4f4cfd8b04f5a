/*
 * Adds no behaviour: the position map, removal and drop handling all come from
 * ReportDragSortCursorAdapter unchanged.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;

/**
 * The SJA subtask list's adapter: rows are removed and reordered by drag and drop.
 */
public class RiskDragSortCursorAdapter extends ReportDragSortCursorAdapter {

    public RiskDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }
}
