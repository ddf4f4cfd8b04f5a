/*
 * Sets up process-wide services when the app process starts and keeps a static handle to itself
 * for code without a context. If push is enabled it configures the push client and installs
 * handlers; then it starts the file downloader and the icon font. For a user already stored, it
 * starts a background thread that fetches editor configurations into shared preferences. It also
 * sends the push player id to the backend once for each player/user pair, caching that pair after
 * a successful send. The base context is wrapped so the chosen language applies from the start.
 */
package com.melnebex.hseq;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.hjq.language.MultiLanguages;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.liulishuo.filedownloader.FileDownloader;
import com.melnebex.hseq.broadcasting.BroadcastingActivity;
import com.melnebex.hseq.models.setting.HRSetting;
import com.melnebex.hseq.util.HSEQReportsUtils;
import com.onesignal.OSDeviceState;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;
import com.roscopeco.ormdroid.HSEQApplication;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.HttpsURLConnectionHelper;
import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.StringUtils;

import org.json.JSONObject;

public class Application extends HSEQApplication{
	
	/**
	 * Stays null until onCreate runs, so getInstances returns null before the application object
	 * is created.
	 */
	private static Application sInstances = null;
	
	public static Application getInstances(){
		return sInstances;
	}
	
	private SharedPreferencesHelper sph;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before any other setup, so the load thread and the push handlers started below
		// can already reach the instance.
		sInstances = this;
		// The load thread and the push callback both write through this helper, so it must exist
		// before either of them starts.
		sph = new SharedPreferencesHelper(getApplicationContext());
		
		//*********** 推送--oneSignal 相关 *******//
		if(AppConfiguration.PUSH_ENABLED){
			OneSignal.clearOneSignalNotifications();
			OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
			OneSignal.initWithContext(this);
			OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");
			OneSignal.promptForPushNotifications();
			OneSignal.setNotificationOpenedHandler(new NotificationOpenedHandler());
			OneSignal.setRemoteNotificationReceivedHandler(new NotificationReceivedHandler());
		}

		FileDownloader.setup(this);
		// The icon views show "{fa-...}" codes of the FontAwesome set
		Iconify.with(new FontAwesomeModule());
		
		String userId = AppConfiguration.getUserId(getApplicationContext());
		// A user id of "0" counts as no logged-in user. With "0" both the editor fetch and the
		// push binding are skipped.
		if (userId != null && !userId.equals("0")) {
			//去加载 iaEditor,editor,variousEditor
			new Thread(new LoadEditorThread()).start();
			//one signal--onesignal 绑定
			OSDeviceState status = OneSignal.getDeviceState();
			// The device state may not have a push user id yet. In that case nothing is sent on
			// this launch, and because the cache is not written, the check runs again on the next
			// launch.
			if(status != null && status.getUserId() != null ) {
				final OSDeviceState status2 = status;
				String onesignalCache = sph.getValue(SharedPreferencesHelper.PLAYER_ID);
				// The cache holds "<playerId>_<userId>". For example, player "abc" and user "42"
				// give "abc_42". The info is sent again when nothing is cached or when either part
				// has changed.
				if(StringUtils.isEmpty(onesignalCache) || !onesignalCache.equals(status.getUserId()+"_"+AppConfiguration.getUserId(getApplicationContext()))) {
				NetworkService.getInstance().sendCustomerInfo(new NetworkService.OnSettingListener() {
					
					@Override
					public void onSuccess(HRSetting setting) {
						// Written only on success, so a failed send is retried on a later start.
						sph.putValue(SharedPreferencesHelper.PLAYER_ID, status2.getUserId()+"_"+AppConfiguration.getUserId(getApplicationContext()));
						sph.commit();
					}
					
					@Override
					public void onError(String msg) {
						Log.d("",msg);
					}
				}, getApplicationContext(),null,"Push",onesignalCache);
				}
			}
		}
		// 支持多国语言
		MultiLanguages.init(this);
	}

	/**
	 * The wrapped context is passed to super, so resources resolve in the selected language from
	 * their first use.
	 */
	@Override
	protected void attachBaseContext(Context base) {
		// 绑定语种
		super.attachBaseContext(MultiLanguages.attach(base));
	}
	
	/**
	 * Runs the editor downloads off the main thread because each one is a network call. An
	 * exception skips the remaining requests and the final commit.
	 */
	protected class LoadEditorThread implements Runnable {
    	public void run() {
    		Message msg = new Message();
    		try {
    			String uid = AppConfiguration.getUserId(getApplicationContext());
    			String updatedIaData = "";
    			
    			// The endpoint is chosen in order. IA_CATEGORY with the v2 editor gives
    			// readIaCategories2, IA_CATEGORY alone gives readIaCategories, and otherwise
    			// readIaTypes is used. All three results go under the same "HSEQIAEditor" key.
    			if(AppConfiguration.IA_CATEGORY) {			
    				
    				if(HSEQReportsUtils.isIAEditorV2(sph))
    					updatedIaData = (new HttpsURLConnectionHelper()).getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readIaCategories2&uid=" + uid, "");
        			else					
    					updatedIaData = (new HttpsURLConnectionHelper()).getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readIaCategories&uid=" + uid, "");
        			
    			}
            	else
            		updatedIaData = (new HttpsURLConnectionHelper()).getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readIaTypes&uid=" + uid, "");
    			
    			sph.putValue("HSEQIAEditor", updatedIaData);
    			String updatedData = (new HttpsURLConnectionHelper()).getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/readTypes&uid=" + uid, "");
    			sph.putValue("HSEQEditor", updatedData);
    			
    			String updatedVariousData = (new HttpsURLConnectionHelper()).getPostData(AppConfiguration.BASE_DOMAIN + "backend.php?r=report/api/getLinkFields&uid=" + uid, "");
    			sph.putValue("HSEQVariousEditor", updatedVariousData);
    			
    			// The check editor is fetched only when enabled, and only for the dropdown id
    			// configured in AppConfiguration.
    			if(AppConfiguration.CHECK_ENABLED) {
    				String updatedCheckData = (new HttpsURLConnectionHelper()).getPostData(AppConfiguration.BASE_DOMAIN +
        					"backend.php?r=report/api/readField&uid=" + uid + 
        					"&id=" + AppConfiguration.CHECK_CONNECTED_DROPDOWN_ID, "");
    				sph.putValue("HSEQCHECKEditor", updatedCheckData);
    			}
    			if(AppConfiguration.AUTOMAIL_ENABLED) {
    				String updatedCheckData = (new HttpsURLConnectionHelper()).getPostData(AppConfiguration.BASE_DOMAIN +
        					"sja/api/index.php?do=get_emails&send_type=Receiver&uid=" + uid, "");
    				sph.putValue(SharedPreferencesHelper.EMAILS_JSON, updatedCheckData);
    			}
    			
    			// All values are put first and committed once here, after every request has
    			// finished.
    			sph.commit();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
        }
    }
	
	//oneSignal start
	class NotificationReceivedHandler implements  OneSignal.OSRemoteNotificationReceivedHandler{

		@Override
		public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
			// Get custom datas from notification
			notificationReceivedEvent.getNotification().getAdditionalData();
		}
		
	}

	/**
	 * Clears the tray and then opens the broadcasting screen. This happens only when the payload's
	 * "module" equals "broadcasting" in any letter case and a "reportId" is present.
	 */
	class NotificationOpenedHandler implements  OneSignal.OSNotificationOpenedHandler{

		@Override
		public void notificationOpened(OSNotificationOpenedResult openedResult) {
			// Get custom datas from notification
			OneSignal.clearOneSignalNotifications();
			JSONObject data = openedResult.getNotification().getAdditionalData();
			if (data != null) {
				// The null fallback makes a missing key yield null, and that skips the launch
				// below.
				String customKey = data.optString("reportId", null);
				String type = data.optString("module", null);
				// 可以取出推送的数据作为判断
				if (type != null && type.toLowerCase().equals("broadcasting") && customKey != null) {
					Intent i = new Intent(getApplicationContext(), BroadcastingActivity.class);
					// NEW_TASK is required when starting from the application context. CLEAR_TASK
					// leaves the broadcasting screen as the only activity in its task.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("broadcastingId", customKey);
					getApplicationContext().startActivity(i);
				}
			}
			
		}
	}

	//oneSignal end	
}
