// Stand-in for OneSignal 4.x (com.onesignal): a push service cannot run here, so nothing is
// registered with a server and no notification arrives or is shown. It records what the app sets,
// reports a device state with an id made once per run, and hands the opening of a
// notification that a run delivers (OneSignal.deliverOpened) to the handler the app registered.
package com.onesignal;

/** The push state of this install. */
public class OSDeviceState {

    private final String userId;

    OSDeviceState(String userId) {
        this.userId = userId;
    }

    /** The push user (player) id of this install, or null while no app id is set. */
    public String getUserId() {
        return userId;
    }
}
