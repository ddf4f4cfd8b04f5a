// Stand-in for Google Maps (play-services-maps): the real map renderer needs Google Play services
// and map tiles, which cannot run here. This takes the app's calls and shows a plain view; a
// snapshot is a plain bitmap of its size.
package com.google.android.gms.maps.model;

/** What a marker to add looks like: where it stands and its title. */
public final class MarkerOptions {

    /**
     * The position and title are ignored here, while Maps keeps both for the marker.
     */
    public MarkerOptions position(LatLng latLng) {
        return this;
    }

    public MarkerOptions title(String text) {
        return this;
    }
}
