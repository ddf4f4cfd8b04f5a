// Stand-in for OneSignal 4.x (com.onesignal): a push service cannot run here, so nothing is
// registered with a server and no notification arrives or is shown. It records what the app sets,
// reports a device state with an id made once per run, and hands the opening of a
// notification that a run delivers (OneSignal.deliverOpened) to the handler the app registered.
package com.onesignal;

import org.json.JSONObject;

/** One push notification; the app reads only the additional data that was sent with it. */
public class OSNotification {

    private final JSONObject additionalData;

    OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    /** The custom key/value data sent with the notification (null if there was none). */
    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
