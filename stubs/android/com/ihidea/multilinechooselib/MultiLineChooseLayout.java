// Small replacement written for this app, because ihidea MultiLineChooseLayout is not served by any registry.
package com.ihidea.multilinechooselib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Text items laid out in rows that wrap onto new lines; tapping an item selects it or, if it was
 * selected, deselects it (any number can be selected), and then tells the item click listener.
 */
public class MultiLineChooseLayout extends ViewGroup {

    /** Told after a tap has changed the selection of the item at position. */
    public interface onItemClickListener {
        void onItemClick(int position, String text);
    }

    private static final int SELECTED_COLOR = 0xFF3F7FBF;
    private static final int NORMAL_COLOR = 0xFF666666;

    private final List<String> texts = new ArrayList<>();
    private final TreeSet<Integer> selected = new TreeSet<>();
    private final int spacing;
    private onItemClickListener listener;

    public MultiLineChooseLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(8);
    }

    /** Shows these texts as the items, none selected. */
    public void setList(List<String> list) {
        removeAllViews();
        texts.clear();
        selected.clear();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            final int position = i;
            String text = list.get(i) == null ? "" : list.get(i);
            texts.add(text);
            TextView item = new TextView(getContext());
            item.setText(text);
            item.setGravity(Gravity.CENTER);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            item.setPadding(dp(12), dp(6), dp(12), dp(6));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selected.remove(position)) {
                        selected.add(position);
                    }
                    style(position);
                    if (listener != null) {
                        listener.onItemClick(position, texts.get(position));
                    }
                }
            });
            addView(item, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            style(i);
        }
    }

    /** Selects the item at index (nothing happens for an index outside the list). */
    public void setIndexItemSelected(int index) {
        if (index >= 0 && index < texts.size()) {
            selected.add(index);
            style(index);
        }
    }

    /** The positions of the selected items, in ascending order. */
    public List<Integer> getAllItemSelectedIndex() {
        return new ArrayList<>(selected);
    }

    public void setOnItemClickListener(onItemClickListener l) {
        listener = l;
    }

    private void style(int position) {
        TextView item = (TextView) getChildAt(position);
        boolean on = selected.contains(position);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(4));
        background.setStroke(Math.max(1, dp(1)), on ? SELECTED_COLOR : NORMAL_COLOR);
        background.setColor(on ? SELECTED_COLOR : Color.TRANSPARENT);
        item.setBackground(background);
        item.setTextColor(on ? Color.WHITE : NORMAL_COLOR);
        item.setSelected(on);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int childSpec = MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth == Integer.MAX_VALUE ? 0 : maxWidth),
                maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int x = 0;
        int lineHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxWidth) {
                height += lineHeight + spacing;
                x = 0;
                lineHeight = 0;
            }
            x += w + spacing;
            widest = Math.max(widest, x - spacing);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += lineHeight;
        int width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec)
                : resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                y += lineHeight + spacing;
                x = 0;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
            x += w + spacing;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
