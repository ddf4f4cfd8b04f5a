/*
 * Records finger strokes into one Path: touch events extend it, onDraw paints it, and saveBitmap
 * renders the same Path with the same Paint into a JPEG. The drawn flag is set on each touch down
 * and cleared by clear(), and tells whether the pad holds anything. clear() also empties the Path,
 * so the next stroke starts on a blank pad.
 */
package no.melnebex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The signature pad of SignActivity: finger strokes are drawn in black on white.
 */
public class FingerView extends View {

    private static final float STROKE_WIDTH = 6f;

    private final Path path = new Path();
    private final Paint paint = new Paint();
    private float lastX;
    private float lastY;
    private boolean drawn;

    public FingerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(STROKE_WIDTH);
        setBackgroundColor(Color.WHITE);
    }

    /**
     * True once something has been drawn since the pad was shown or cleared.
     */
    public boolean hasCustomerDraw() {
        return drawn;
    }

    /**
     * Wipes the pad.
     */
    public void clear() {
        path.reset();
        drawn = false;
        invalidate();
    }

    /**
     * Writes what was drawn, on white and at the pad's size, to the file as a JPEG.
     */
    public void saveBitmap(File file) throws IOException {
        // Bitmap.createBitmap throws on a zero size, which a pad with no layout size would have,
        // so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Filled white first so the strokes land on the same white as the view's background.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("Could not write " + file);
            }
            out.flush();
        } finally {
            // Runs whether or not compress failed, so the file stream is closed and the bitmap's
            // memory freed in both cases.
            out.close();
            bitmap.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A scrolling parent must not take the stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                lastX = x;
                lastY = y;
                drawn = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Smooths the stroke: the last touch point is the control point and the curve ends
                // halfway to the new one. For example, last (10, 10) and now (20, 30) curve to
                // (15, 20), and the next move continues from there.
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
                // A tap without moving leaves a dot.
                path.lineTo(x == lastX && y == lastY ? x + 0.1f : x, y);
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                // Other actions, cancel included, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }
}
