// Small replacement written for this app, because SmartRefreshLayout 1.0 is not served by any registry.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.View;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/** A plain footer view, shown while more is loading. */
public class BallPulseFooter extends View {

    public BallPulseFooter(Context context) {
        super(context);
    }

    /**
     * The style is ignored. The library's footer keeps it and draws pulsing balls, while this one
     * draws nothing.
     */
    public BallPulseFooter setSpinnerStyle(SpinnerStyle style) {
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(60 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? height * 2 : MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }
}
