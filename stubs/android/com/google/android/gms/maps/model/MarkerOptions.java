// Stand-in for Google Maps (play-services-maps): the real map renderer needs Google Play services
// and map tiles, which cannot run here. This keeps the markers and camera the app sets and draws
// them as dots on a plain background (in the map view and in snapshots).
package com.google.android.gms.maps.model;

/** What a marker to add looks like: where it stands (its title is not drawn here). */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String text) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
