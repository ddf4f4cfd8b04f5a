/*
 * Resolves one LatLng to readable place text on a background thread and hands the text to a
 * listener on the UI thread. doInBackground asks the Geocoder for one address and joins its lines
 * with ", ". On any failure it falls back to the coordinates, so onCompletion always gets a
 * non-null string.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

/**
 * Turns a position into a postal address line with the platform Geocoder; where no address is
 * found the coordinates themselves are the result.
 */
public class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {

    private final Context context;
    private final ReverseGeocodingListener listener;

    public ReverseGeocodingTask(Context context, ReverseGeocodingListener listener) {
        // The application context is kept so a running task does not hold on to the calling
        // activity.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected String doInBackground(LatLng... params) {
        // Only the first position is used, so execute must be given at least one.
        LatLng latLng = params[0];
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder sb = new StringBuilder();
                // getMaxAddressLineIndex is -1 when the address has no lines, so the loop is
                // skipped and the empty builder leads to the fallback.
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0) {
                        sb.append(", ");
                    }
                    sb.append(address.getAddressLine(i));
                }
                if (sb.length() > 0) {
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Locale.US keeps a dot as the decimal separator whatever the device locale; for example
        // 1.5 and -2.25 give "1.500000, -2.250000".
        return String.format(Locale.US, "%.6f, %.6f", latLng.latitude, latLng.longitude);
    }

    @Override
    protected void onPostExecute(String address) {
        listener.onCompletion(address);
    }

    public interface ReverseGeocodingListener {
        void onCompletion(String address);
    }
}
