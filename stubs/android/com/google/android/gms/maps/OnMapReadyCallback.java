// Stand-in for Google Maps (play-services-maps): the real map renderer needs Google Play services
// and map tiles, which cannot run here. This takes the app's calls and shows a plain view; a
// snapshot is a plain bitmap of its size.
package com.google.android.gms.maps;

/** Told, on the main thread, when the map of a MapFragment can be used. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
