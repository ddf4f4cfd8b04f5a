// Stand-in for OneSignal 4.x (com.onesignal): a push service cannot run here, so nothing is
// registered with a server and no notification arrives or is shown. It records what the app sets,
// reports a device state with an id made once per run, and hands the opening of a
// notification that a run delivers (OneSignal.deliverOpened) to the handler the app registered.
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.UUID;

/** The OneSignal entry point: static calls, as in OneSignal 4.x. */
public final class OneSignal {

    public enum LOG_LEVEL {
        NONE, VERBOSE
    }

    /** Told when a notification arrives; none arrives in this stand-in. */
    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    /** Told when the user opens a notification (see {@link #deliverOpened}). */
    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static final String PLAYER_ID = UUID.randomUUID().toString();

    private static String appId;
    private static OSNotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    /** This stand-in shows no notifications, so there are none to clear. */
    public static void clearOneSignalNotifications() {
    }

    /** Nothing is logged here. */
    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
    }

    /**
     * OneSignal starts its SDK here, but this stub does nothing.
     */
    public static void initWithContext(Context context) {
    }

    public static synchronized void setAppId(String newAppId) {
        appId = newAppId;
    }

    /** Nothing is asked here (there is no push service). */
    public static void promptForPushNotifications() {
    }

    /** Once an app id is set, the user id is this run's id. */
    public static synchronized OSDeviceState getDeviceState() {
        // OneSignal reports the id its server assigned, but here any app id at once yields this
        // run's random id.
        return new OSDeviceState(appId == null ? null : PLAYER_ID);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    /** No notification arrives here, so the handler is not kept. */
    public static void setRemoteNotificationReceivedHandler(OSRemoteNotificationReceivedHandler handler) {
    }

    /** Hands the opening of a notification with this additional data to the opened handler. */
    public static void deliverOpened(JSONObject additionalData) {
        openedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(additionalData)));
    }
}
