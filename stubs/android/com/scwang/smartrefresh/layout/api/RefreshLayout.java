// Small replacement written for this app, because SmartRefreshLayout 1.0 is not served by any registry.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/** A layout around one scrolling child that refreshes it (pull down) and loads more (at its end). */
public interface RefreshLayout {
    RefreshLayout setEnableRefresh(boolean enable);

    RefreshLayout setEnableLoadmore(boolean enable);

    RefreshLayout setRefreshFooter(RefreshFooter footer);

    RefreshLayout setOnRefreshListener(OnRefreshListener listener);

    RefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener);

    /** Ends the running refresh. */
    RefreshLayout finishRefresh(boolean success);

    /** Ends the running load-more. */
    RefreshLayout finishLoadmore(boolean success);

    /** Starts a refresh now; false if refreshing is off, busy or has no listener. */
    boolean autoRefresh();

    /** Starts loading more now; false if loading more is off, busy or has no listener. */
    boolean autoLoadmore();
}
