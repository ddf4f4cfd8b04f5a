/*
 * An ExpandableListView subclass with only the inflation constructor; all its behaviour comes from
 * the platform class.
 */
package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * The ExpandableListView of the IA category list.
 */
public class HSEQExpandableListView extends ExpandableListView {

    public HSEQExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
