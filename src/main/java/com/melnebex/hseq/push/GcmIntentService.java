/*
 * Turns an incoming push message into a system notification that opens the splash screen with the
 * message's id and type. onHandleIntent reads the "id" and "type" extras, hands them to
 * sendNotification, then releases the wake lock held by the broadcast receiver. sendNotification
 * applies the saved language before loading any strings, so the notification text matches the
 * user's choice, and it picks the body text from the type.
 */
package com.melnebex.hseq.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.melnebex.hseq.SplashActivity;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.LanguageUtil;
import no.melnebex.utils.SharedPreferencesHelper;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
   
    private NotificationManager mNotificationManager;
    

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Log.i("PUSH", "Got push");
        // An empty bundle posts nothing, but the wake lock is still released below.
        if (!extras.isEmpty()) {
        	String id = null;
        	String type = null;
            try {
				id = extras.getString("id");
				type = extras.getString("type");
            	Log.i("PUSH", "id: "+id+" - type: "+type);
			} catch (Exception e) {
				e.printStackTrace();
			}
            sendNotification(id, type);
        }
        

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void sendNotification(String id, String type) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Without an id there is nothing to open, so no notification is posted; the manager lookup
        // above has still run.
        if(id == null) return;
        // The hash serves as both the PendingIntent request code and the notification id, so a
        // repeat push with the same id replaces the earlier notification, while a different id
        // gives a separate one.
        int catId = id.hashCode();
        
        // Start SplashActivity
        Intent splashActivity = new Intent(this, SplashActivity.class);
        splashActivity.putExtra("id", id);
        splashActivity.putExtra("type", type);
        splashActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent contentIntent = PendingIntent.getActivity(this, catId,
                splashActivity, PendingIntent.FLAG_ONE_SHOT);

        // Set language
        try {
        	String savedLanguage = new SharedPreferencesHelper(this).getValue(SharedPreferencesHelper.LANGUAGE);
        	// Must run before the getString calls below so the body uses the saved language; any
        	// failure is swallowed and the current locale stays.
        	LanguageUtil.setDefaultLocale(getApplicationContext(), savedLanguage);
        } catch(Exception e) {}
        
        String body = "";
        // Any other type, including null, gets the info-pages text.
        if("news".equals(type)) {
        	body = getString(R.string.news_notification);
        } else {
        	body = getString(R.string.infopages_notification);
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
        		this).setSmallIcon((Build.VERSION.SDK_INT < 21 ? cn.pedant.SweetAlert.R.drawable.ic_launcher : R.drawable.lollipop_icon))
        		.setContentTitle(getResources().getString(R.string.app_name))
	            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
	            .setColor(getResources().getColor(no.melnebex.mellorautils.R.color.bandColor))
        		.setContentText(body).setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
	            .setAutoCancel(true).setContentIntent(contentIntent);


        mNotificationManager.notify(catId, mBuilder.build());
    }
}
