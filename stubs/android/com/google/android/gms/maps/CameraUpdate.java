// Stand-in for Google Maps (play-services-maps): the real map renderer needs Google Play services
// and map tiles, which cannot run here. This keeps the markers and camera the app sets and draws
// them as dots on a plain background (in the map view and in snapshots).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera move, made by CameraUpdateFactory and applied by GoogleMap.animateCamera. */
public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
