// Stand-in for Google Maps (play-services-maps): the real map renderer needs Google Play services
// and map tiles, which cannot run here. This takes the app's calls and shows a plain view; a
// snapshot is a plain bitmap of its size.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** The map of one MapFragment: markers and camera moves are taken and not drawn. */
public final class GoogleMap {

    /** Told, on the main thread, with a picture of the map. */
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final int SNAPSHOT_SIZE = 512;

    private final View view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    /**
     * Empty: the camera never moves, where Google Maps animates it to the update.
     */
    public void animateCamera(CameraUpdate update) {
    }

    /**
     * Empty, unlike Google Maps, where clear() removes all markers and shapes from the map.
     */
    public void clear() {
    }

    /**
     * Hands a plain bitmap to the callback on the main thread: the size of the map view when it is
     * laid out, else 512 x 512 pixels.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int w = view.getWidth() > 0 ? view.getWidth() : SNAPSHOT_SIZE;
                int h = view.getHeight() > 0 ? view.getHeight() : SNAPSHOT_SIZE;
                callback.onSnapshotReady(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
            }
        });
    }
}
