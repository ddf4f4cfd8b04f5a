// Small replacement written for this app, because SmartRefreshLayout 1.0 is not served by any registry.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/** A footer of three balls that pulse one after the other while more is loading. */
public class BallPulseFooter extends View {

    private static final long PULSE_MS = 750;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SpinnerStyle spinnerStyle;
    private boolean loading;

    public BallPulseFooter(Context context) {
        super(context);
        paint.setColor(0xFF9E9E9E);
    }

    public BallPulseFooter setSpinnerStyle(SpinnerStyle style) {
        spinnerStyle = style;
        return this;
    }

    /** May be null: the footer is then simply shown. */
    public SpinnerStyle getSpinnerStyle() {
        return spinnerStyle;
    }

    /** Called with true when loading starts and false when it ends. */
    public void onLoadingChanged(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(60 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                        ? height * 2 : MeasureSpec.getSize(widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = Math.min(getWidth(), getHeight()) / 10f;
        float gap = radius * 3;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            float scale = 1f;
            if (loading) {
                // Each ball shrinks and grows again, a third of a period after the one before.
                double phase = ((now + i * PULSE_MS / 3) % PULSE_MS) / (double) PULSE_MS;
                scale = 0.4f + 0.6f * (float) Math.abs(Math.cos(Math.PI * phase));
            }
            canvas.drawCircle(cx + (i - 1) * gap, cy, radius * scale, paint);
        }
        if (loading) {
            postInvalidateOnAnimation();
        }
    }
}
