// Small replacement written for this app, because SmartRefreshLayout 1.0 is not served by any registry.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.BallPulseFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Wraps one scrolling child (the first child in the layout file, e.g. a ListView). Pulling the
 * child down from its top, or {@link #autoRefresh()}, starts a refresh: a spinner shows at the
 * top and the refresh listener runs until {@link #finishRefresh}. Scrolling the child to its end
 * (see checkEnd), pulling it up there, or {@link #autoLoadmore()}, starts loading more: the footer shows and the
 * load-more listener runs until {@link #finishLoadmore}. One of the two runs at a time.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = -1;

    private final ProgressBar header;
    private final int touchSlop;
    private final float threshold;
    private BallPulseFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private boolean enableRefresh = true;
    private boolean enableLoadmore = true;
    private boolean refreshing;
    private boolean loading;

    private int drag = NONE;
    private float downY;
    private float offset;

    /** Whether the content was at its end at the last check. */
    private boolean atEnd;

    private final ViewTreeObserver.OnScrollChangedListener scrollWatcher = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
            checkEnd();
        }
    };

    private final ViewTreeObserver.OnGlobalLayoutListener layoutWatcher = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            checkEnd();
        }
    };

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 64 * getResources().getDisplayMetrics().density;
        // The header is always this plain ProgressBar, faded in by pull distance. The library
        // takes a RefreshHeader view that follows the pull instead.
        header = new ProgressBar(context);
        header.setIndeterminate(true);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public RefreshLayout setEnableRefresh(boolean enable) {
        enableRefresh = enable;
        return this;
    }

    public RefreshLayout setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
        return this;
    }

    /**
     * Only a BallPulseFooter is accepted, where the library takes any RefreshFooter. Here the
     * footer is only shown or hidden, never moved with the pull.
     */
    public RefreshLayout setRefreshFooter(BallPulseFooter newFooter) {
        if (footer != null) {
            removeView(footer);
        }
        footer = newFooter;
        if (footer != null) {
            footer.setVisibility(loading ? VISIBLE : GONE);
            addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        return this;
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    /**
     * The listener is called at once, with no animation. The library's autoRefresh first animates
     * the header open.
     */
    public boolean autoRefresh() {
        if (!canStartRefresh()) {
            return false;
        }
        refreshing = true;
        showOffset(0);
        header.setAlpha(1f);
        header.setVisibility(VISIBLE);
        refreshListener.onRefresh(this);
        return true;
    }

    /**
     * Like autoRefresh, this shows the footer and calls the listener at once. The library animates
     * the footer into view first.
     */
    public boolean autoLoadmore() {
        if (!canStartLoadmore()) {
            return false;
        }
        loading = true;
        atEnd = true; // so that staying at the end does not start another load (see checkEnd)
        showOffset(0);
        if (footer != null) {
            footer.setVisibility(VISIBLE);
        }
        loadmoreListener.onLoadmore(this);
        return true;
    }

    /**
     * success is ignored and the spinner hides at once. The library hands success to the header,
     * which shows the result before it closes.
     */
    public RefreshLayout finishRefresh(boolean success) {
        refreshing = false;
        header.setVisibility(GONE);
        return this;
    }

    /**
     * success is ignored here too. The library hands it to the footer's finish callback.
     */
    public RefreshLayout finishLoadmore(boolean success) {
        if (loading && footer != null) {
            footer.setVisibility(GONE);
        }
        loading = false;
        return this;
    }

    private boolean canStartRefresh() {
        return enableRefresh && !refreshing && !loading && refreshListener != null;
    }

    private boolean canStartLoadmore() {
        return enableLoadmore && !refreshing && !loading && loadmoreListener != null;
    }

    /** The wrapped child: the first child that is neither the spinner nor the footer. */
    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && (footer == null || child != footer)) {
                return child;
            }
        }
        return null;
    }

    private static boolean canScroll(View v, int direction) {
        if (v == null || v.getVisibility() != VISIBLE) {
            return false;
        }
        if (v instanceof AbsListView) {
            return ((AbsListView) v).canScrollList(direction);
        }
        return v.canScrollVertically(direction);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollWatcher);
        getViewTreeObserver().addOnGlobalLayoutListener(layoutWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollWatcher);
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutWatcher);
        super.onDetachedFromWindow();
    }

    /**
     * Loads more when the content (a list that does scroll) has just come to its very end, after a
     * scroll or a new layout. Only the arrival counts: a list that stays at its end (say the last
     * page added nothing) does not load again until it leaves the end and comes back, or is pulled.
     */
    private void checkEnd() {
        View content = content();
        boolean end = content != null && content.getVisibility() == VISIBLE
                && canScroll(content, -1) && !canScroll(content, 1);
        if (!end) {
            atEnd = false;
        } else if (!atEnd && drag == NONE) {
            autoLoadmore();
        }
    }

    /** Decides whether a vertical move of dy starts pulling the content down or up. */
    private boolean startDrag(float dy) {
        View content = content();
        if (dy > touchSlop && canStartRefresh() && !canScroll(content, -1)) {
            drag = PULL_DOWN;
        } else if (dy < -touchSlop && canStartLoadmore() && !canScroll(content, 1)) {
            drag = PULL_UP;
        }
        return drag != NONE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                drag = NONE;
                return false;
            case MotionEvent.ACTION_MOVE:
                return drag != NONE || startDrag(ev.getY() - downY);
            default:
                return drag != NONE;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                drag = NONE;
                return enableRefresh || enableLoadmore;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (drag == NONE && !startDrag(dy)) {
                    return true;
                }
                float max = threshold * 2;
                float pulled = drag == PULL_DOWN ? Math.max(0, Math.min(max, dy / 2)) : Math.min(0, Math.max(-max, dy / 2));
                showOffset(pulled);
                return true;
            case MotionEvent.ACTION_UP:
                int released = drag;
                float distance = Math.abs(offset);
                drag = NONE;
                showOffset(0);
                if (distance >= threshold) {
                    if (released == PULL_DOWN) {
                        autoRefresh();
                    } else if (released == PULL_UP) {
                        autoLoadmore();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                drag = NONE;
                showOffset(0);
                return true;
            default:
                return true;
        }
    }

    /** Moves the content by the pulled distance and shows how far the pull has come. */
    private void showOffset(float value) {
        offset = value;
        View content = content();
        if (content != null) {
            content.setTranslationY(value);
        }
        if (!refreshing) {
            header.setVisibility(value > 0 ? VISIBLE : GONE);
            header.setAlpha(Math.min(1f, value / threshold));
        }
        if (footer != null && !loading) {
            footer.setVisibility(value < 0 ? VISIBLE : GONE);
        }
    }
}
