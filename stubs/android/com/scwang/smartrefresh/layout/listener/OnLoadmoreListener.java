// Small replacement written for this app, because SmartRefreshLayout 1.0 is not served by any registry.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

/** Called when loading more starts (list scrolled or pulled past its end); finish it with finishLoadmore. */
public interface OnLoadmoreListener {
    void onLoadmore(RefreshLayout refreshLayout);
}
