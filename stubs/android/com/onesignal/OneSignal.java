// Stand-in for OneSignal 4.x (com.onesignal): a push service cannot run here, so nothing is
// registered with a server and no notification arrives or is shown. It records what the app sets,
// reports a device state with a stable id for this install, and hands the opening of a
// notification that a run delivers (OneSignal.deliverOpened) to the handler the app registered.
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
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

    private static final String PREFERENCES = "OneSignal";
    private static final String PLAYER_ID_KEY = "player_id";

    private static Context appContext;
    private static String appId;
    private static final String TAG = "OneSignal";
    /** VERBOSE logs each call and delivery to logcat; the visual (on-screen) level is not used. */
    private static LOG_LEVEL logLevel = LOG_LEVEL.NONE;
    private static OSNotificationOpenedHandler openedHandler;
    /** Opened notifications that came before an opened handler was set. */
    private static final List<OSNotificationOpenedResult> pendingOpened = new ArrayList<>();

    private OneSignal() {
    }

    /** This stand-in shows no notifications, so there are none to clear. */
    public static void clearOneSignalNotifications() {
    }

    public static synchronized void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        logLevel = logCatLevel;
    }

    private static void log(String message) {
        if (logLevel == LOG_LEVEL.VERBOSE) {
            Log.v(TAG, message);
        }
    }

    public static synchronized void initWithContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        log("initWithContext");
    }

    public static synchronized void setAppId(String newAppId) {
        appId = newAppId;
        log("setAppId " + newAppId);
    }

    /** Nothing is asked here (there is no push service); the call is only logged. */
    public static synchronized void promptForPushNotifications() {
        log("promptForPushNotifications");
    }

    /**
     * Null before initWithContext. Once an app id is set, the user id is this install's id: made
     * once and kept in the app's "OneSignal" preferences.
     */
    public static synchronized OSDeviceState getDeviceState() {
        if (appContext == null) {
            return null;
        }
        if (appId == null) {
            return new OSDeviceState(null);
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = prefs.getString(PLAYER_ID_KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PLAYER_ID_KEY, id).commit();
        }
        return new OSDeviceState(id);
    }

    /** Sets the opened handler; opened notifications that were waiting for one are handed over now. */
    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        List<OSNotificationOpenedResult> waiting;
        synchronized (OneSignal.class) {
            openedHandler = handler;
            if (handler == null) {
                return;
            }
            waiting = new ArrayList<>(pendingOpened);
            pendingOpened.clear();
        }
        for (OSNotificationOpenedResult result : waiting) {
            handler.notificationOpened(result);
        }
    }

    /** No notification arrives here, so the handler is not kept. */
    public static void setRemoteNotificationReceivedHandler(OSRemoteNotificationReceivedHandler handler) {
    }

    /**
     * Delivers the opening of a notification with this additional data to the opened handler.
     * Returns false when no handler is set yet: it is then kept and handed to the next one set.
     */
    public static boolean deliverOpened(JSONObject additionalData) {
        OSNotificationOpenedResult result = new OSNotificationOpenedResult(new OSNotification(additionalData));
        OSNotificationOpenedHandler handler;
        log("notification opened: " + additionalData);
        synchronized (OneSignal.class) {
            handler = openedHandler;
            if (handler == null) {
                pendingOpened.add(result);
                return false;
            }
        }
        handler.notificationOpened(result);
        return true;
    }
}
