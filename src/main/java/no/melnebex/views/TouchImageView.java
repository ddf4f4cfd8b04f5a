/*
 * Keeps one Matrix as the only record of where the picture is drawn, and scale as its zoom over
 * the fitted size. fitImage resets both when the drawable or the view size changes. Pinch and
 * double tap go through zoomBy, and one-finger moves translate the matrix. Every change ends in
 * keepInView, which clamps the picture before the matrix is applied.
 */
package no.melnebex.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture fitted and centred and lets the user zoom it with two
 * fingers (1x to 4x), drag it while zoomed, and double tap to zoom in (2.5x) or back out.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * Changed only through setRectToRect, postScale and postTranslate, then passed to
     * setImageMatrix; the ScaleType.MATRIX set in the constructor makes ImageView draw with it.
     */
    private final Matrix imageMatrix = new Matrix();
    /** Zoom over the fitted size: 1 is fitted. */
    private float scale = 1f;
    /**
     * The last pointer position, so each ACTION_MOVE translates by the distance since the previous
     * event.
     */
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (scale > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_SCALE, e.getX(), e.getY());
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A resize refits the picture and drops any zoom. Before layout fitImage can only reset
        // the matrix, and this call fits the picture once the size is known.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                // While zoomed, a scrolling parent must not take the drag.
                getParent().requestDisallowInterceptTouchEvent(scale > 1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped while a pinch runs, so the pinch focus is not moved twice. It
                // is also skipped while fitted, where keepInView would only centre the picture
                // again.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && scale > 1f) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInView();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue the drag from the finger that stays down.
                int up = event.getActionIndex();
                int stay = up == 0 ? 1 : 0;
                lastX = event.getX(stay);
                lastY = event.getY(stay);
                break;
            default:
                break;
        }
        // Returning true claims the whole gesture, so the later MOVE and UP events keep arriving.
        return true;
    }

    /** Shows the whole picture centred in the view (scale 1). */
    private void fitImage() {
        // The ImageView constructor may set a drawable before the fields exist.
        if (imageMatrix == null) {
            return;
        }
        scale = 1f;
        Drawable d = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // Without a drawable of known size, or before layout, there is nothing to fit, so the
        // identity matrix is used.
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            imageMatrix.reset();
        } else {
            RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            imageMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Zoom is clamped to 1x-4x, and factor is recomputed as the step really taken. At scale
        // 3.5, a pinch factor of 2 gives newScale 4 and factor 4 / 3.5 ≈ 1.14, so the matrix and
        // scale stay in step.
        float newScale = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        factor = newScale / scale;
        scale = newScale;
        imageMatrix.postScale(factor, factor, focusX, focusY);
        keepInView();
    }

    /**
     * Centres the picture on an axis where it is smaller than the view, and otherwise keeps its
     * edges from moving inside the view.
     */
    private void keepInView() {
        Drawable d = getDrawable();
        if (d == null) {
            setImageMatrix(imageMatrix);
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // mapRect turns the picture's own bounds into its current rectangle in the view, which
        // offset then checks on each axis.
        imageMatrix.mapRect(rect);
        imageMatrix.postTranslate(offset(rect.left, rect.right, getWidth()),
                offset(rect.top, rect.bottom, getHeight()));
        setImageMatrix(imageMatrix);
    }

    /**
     * Take a 500 px view. A 300 px picture starting at 50 moves by 100 - 50 = 50, so it starts at
     * 100. An 800 px picture starting at 20 moves by -20. One running from -350 to 450 moves by
     * 50, so its end meets the view's edge.
     */
    private static float offset(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
