// Small replacement written for this app, because SmartRefreshLayout 1.0 is not served by any registry.
package com.scwang.smartrefresh.layout.api;

/** What the refresh and load-more listeners are handed: the SmartRefreshLayout that started them. */
public interface RefreshLayout {
}
