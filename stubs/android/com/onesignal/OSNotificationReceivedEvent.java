// Stand-in for OneSignal 4.x (com.onesignal): a push service cannot run here, so nothing is
// registered with a server and no notification arrives or is shown. It records what the app sets,
// reports a device state with an id made once per run, and hands the opening of a
// notification that a run delivers (OneSignal.deliverOpened) to the handler the app registered.
package com.onesignal;

/** A notification that has arrived, as handed to OSRemoteNotificationReceivedHandler. */
public class OSNotificationReceivedEvent {

    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    /**
     * OneSignal's event also has complete(), to show or drop the notification, which this stub
     * lacks.
     */
    public OSNotification getNotification() {
        return notification;
    }
}
