/*
 * Presents a cursor through a position map: every list-facing method translates the list position
 * with getCursorPosition before asking SimpleCursorAdapter. drop and remove only rewrite that map
 * and a count of hidden rows. Positions missing from the map show their own cursor row, and any
 * new cursor clears the map, so the changes last only until the next cursor arrives.
 */
package com.mobeta.android.dslv;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

/**
 * The app's cursor adapter for DragSortListView rows: binds cursor columns to views like
 * SimpleCursorAdapter and keeps the list order apart from the cursor order, so rows can be
 * removed and moved by the list without requerying.
 */
public class ReportDragSortCursorAdapter extends SimpleCursorAdapter implements DragSortListView.DragSortListener {

    /** List position to cursor position, for the positions that differ; -1 marks a removed row. */
    private SparseIntArray listMapping = new SparseIntArray();
    /**
     * How many rows remove has hidden; getCount subtracts it from the cursor's count.
     */
    private int removed;

    public ReportDragSortCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Old list positions mean nothing for the new cursor, so the map and the hidden count
        // start over; swapCursor does the same.
        resetMapping();
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = super.swapCursor(newCursor);
        resetMapping();
        return old;
    }

    private void resetMapping() {
        listMapping.clear();
        removed = 0;
    }

    /** Cursor position shown at the given list position. */
    public int getCursorPosition(int position) {
        return listMapping.get(position, position);
    }

    @Override
    public int getCount() {
        return super.getCount() - removed;
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(getCursorPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(getCursorPosition(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(getCursorPosition(position), convertView, parent);
    }

    @Override
    public void drop(int from, int to) {
        if (from != to) {
            int cursorFrom = getCursorPosition(from);
            // Moving up, e.g. drop(3, 1) on rows 0,1,2,3: positions 3 and 2 take the rows above
            // them, then position 1 gets cursor row 3, giving 0,3,1,2. Walking down from 'from'
            // reads each i-1 before it is overwritten; the else branch walks up for the same
            // reason.
            if (from > to) {
                for (int i = from; i > to; --i) {
                    listMapping.put(i, getCursorPosition(i - 1));
                }
            } else {
                for (int i = from; i < to; ++i) {
                    listMapping.put(i, getCursorPosition(i + 1));
                }
            }
            listMapping.put(to, cursorFrom);
            notifyDataSetChanged();
        }
    }

    @Override
    public void remove(int which) {
        // Shifts every later row up one. For example, remove(1) of four rows maps 1→2 and 2→3 and
        // deletes the entry for the last visible position. With removed now 1, getCount gives 3
        // and the list shows 0,2,3.
        int count = getCount();
        for (int i = which; i < count - 1; ++i) {
            listMapping.put(i, getCursorPosition(i + 1));
        }
        listMapping.delete(count - 1);
        removed++;
        notifyDataSetChanged();
    }

    @Override
    public void drag(int from, int to) {
        // the rows keep their places until the drop
    }
}
