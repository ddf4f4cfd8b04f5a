/*
 * Overrides measuring so the height always follows the width at 16:9, whatever height the parent
 * asks for.
 */
package no.melnebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView as wide as its layout allows and 9/16 of that tall (16:9), for news and info
 * page pictures.
 */
public class FixedRatioImageView extends ImageView {

    private static final int RATIO_WIDTH = 16;
    private static final int RATIO_HEIGHT = 9;

    public FixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Under an UNSPECIFIED width the parent gives no size, so the width ImageView measured for
        // itself is kept.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
        // Multiplying before the integer division keeps the result close: 1080 wide gives 1080 * 9
        // / 16 = 607.
        setMeasuredDimension(width, width * RATIO_HEIGHT / RATIO_WIDTH);
    }
}
