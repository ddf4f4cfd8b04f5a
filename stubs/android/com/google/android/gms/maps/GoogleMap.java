// Stand-in for Google Maps (play-services-maps): the real map renderer needs Google Play services
// and map tiles, which cannot run here. This keeps the markers and camera the app sets and draws
// them as dots on a plain background (in the map view and in snapshots).
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The map of one MapFragment: its markers and camera, drawn as a plain picture. */
public final class GoogleMap {

    /** Told, on the main thread, with a picture of the map. */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final int SNAPSHOT_SIZE = 512;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition camera;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        synchronized (markers) {
            markers.add(options);
        }
        view.postInvalidate();
        return new Marker();
    }

    /** Moves the camera at once (there is no animation here). */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
        view.postInvalidate();
    }

    /** Removes every marker. */
    public void clear() {
        synchronized (markers) {
            markers.clear();
        }
        view.postInvalidate();
    }

    /**
     * Hands a bitmap of the map to the callback on the main thread: the size of the map view when
     * it is laid out, else 512 x 512 pixels.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int w = view.getWidth() > 0 ? view.getWidth() : SNAPSHOT_SIZE;
                int h = view.getHeight() > 0 ? view.getHeight() : SNAPSHOT_SIZE;
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap), w, h);
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    /**
     * Draws a light background with a grid, a red dot per marker placed by Web Mercator projection
     * around the camera target (or the first marker), and the centre's coordinates.
     */
    void draw(Canvas canvas, int width, int height) {
        float density = view.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(0xFFEDE9E0);
        paint.setColor(0xFFD6D1C4);
        paint.setStrokeWidth(Math.max(1f, density));
        float cell = 48 * density;
        for (float x = 0; x < width; x += cell) {
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (float y = 0; y < height; y += cell) {
            canvas.drawLine(0, y, width, y, paint);
        }

        List<MarkerOptions> shown;
        synchronized (markers) {
            shown = new ArrayList<>(markers);
        }
        LatLng center = camera != null && camera.target != null ? camera.target
                : !shown.isEmpty() && shown.get(0).getPosition() != null ? shown.get(0).getPosition() : new LatLng(0, 0);
        float zoom = camera != null && camera.target != null ? camera.zoom : 2f;
        double worldPixels = 256 * density * Math.pow(2, zoom);
        double cx = mercatorX(center) * worldPixels;
        double cy = mercatorY(center) * worldPixels;
        for (MarkerOptions marker : shown) {
            LatLng p = marker.getPosition();
            if (p == null) {
                continue;
            }
            float x = (float) (width / 2d + mercatorX(p) * worldPixels - cx);
            float y = (float) (height / 2d + mercatorY(p) * worldPixels - cy);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(x, y, 9 * density, paint);
            paint.setColor(0xFFE53935);
            canvas.drawCircle(x, y, 7 * density, paint);
        }
        paint.setColor(0xFF555555);
        paint.setTextSize(12 * density);
        canvas.drawText(String.format(Locale.ROOT, "%.5f, %.5f", center.latitude, center.longitude),
                8 * density, height - 8 * density, paint);
    }

    private static double mercatorX(LatLng p) {
        return (p.longitude + 180d) / 360d;
    }

    private static double mercatorY(LatLng p) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
    }
}
