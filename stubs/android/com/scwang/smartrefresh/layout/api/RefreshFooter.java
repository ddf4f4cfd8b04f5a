// Small replacement written for this app, because SmartRefreshLayout 1.0 is not served by any registry.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/** A view shown at the bottom of a {@link RefreshLayout} while it loads more. */
public interface RefreshFooter {
    View getView();

    /** May be null: the footer is then simply shown. */
    SpinnerStyle getSpinnerStyle();

    /** Called with true when loading starts and false when it ends. */
    void onLoadingChanged(boolean loading);
}
