// Small replacement written for this app, because SmartRefreshLayout 1.0 is not served by any registry.
package com.scwang.smartrefresh.layout.constant;

/** How a footer shows while the list is pulled up; the plain footer here takes no style. */
public enum SpinnerStyle {
    /**
     * Only Scale is declared. The library's enum also has Translate and FixedBehind, among others.
     */
    Scale
}
