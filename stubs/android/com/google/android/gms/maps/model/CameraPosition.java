// Stand-in for Google Maps (play-services-maps): the real map renderer needs Google Play services
// and map tiles, which cannot run here. This takes the app's calls and shows a plain view; a
// snapshot is a plain bitmap of its size.
package com.google.android.gms.maps.model;

/** Where the map looks: its centre and zoom level. */
public final class CameraPosition {

    private CameraPosition() {
    }

    public static final class Builder {

        public Builder target(LatLng location) {
            return this;
        }

        public Builder zoom(float level) {
            return this;
        }

        /**
         * Gives an empty position in this stub, while the Maps builder keeps the target and zoom
         * it was given.
         */
        public CameraPosition build() {
            return new CameraPosition();
        }
    }
}
