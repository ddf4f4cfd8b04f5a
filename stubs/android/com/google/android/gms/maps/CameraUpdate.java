// Stand-in for Google Maps (play-services-maps): the real map renderer needs Google Play services
// and map tiles, which cannot run here. This takes the app's calls and shows a plain view; a
// snapshot is a plain bitmap of its size.
package com.google.android.gms.maps;

/** A camera move, made by CameraUpdateFactory and taken by GoogleMap.animateCamera. */
public final class CameraUpdate {

    CameraUpdate() {
    }
}
