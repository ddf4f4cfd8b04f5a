/*
 * Covers broadcast messages end to end against the test server's "broadcasts" store: paging and
 * refresh of the list, unread highlighting, the detail screen and its read mark, a push open
 * routed to one message, GCM pushes turned into notifications, and the push player id being sent
 * once. Store helpers read the server's JSON so that effects such as has_read can be checked where
 * the server keeps them.
 */
package com.melnebex.hseq.broadcasting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.SplashActivity;
import com.onesignal.OneSignal;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/** Broadcast messages: the list, one message, a push opening one, GCM pushes and the push player id. */
public class BroadcastingTest extends BackendTest {

    /**
     * Finds a stored broadcast by id and fails with the id when it is absent. It is read again on
     * every poll, so it sees has_read change.
     */
    private JsonObject broadcast(String id) {
        for (com.google.gson.JsonElement e : backend.list("broadcasts")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(id);
    }

    /**
     * Builds a fresh row view for the position and reads the colour of its root background. The
     * cast fails if the row uses some other drawable.
     */
    private static int background(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((ColorDrawable) row.findViewById(R.id.ll_root).getBackground()).getColor();
    }

    @Test
    public void listShowsPagesOf20NewestFirstWithUnreadHighlighted() {
        // With the 4 broadcasts the store already holds, this makes 25: a first page of 20, then 5
        // more on load-more.
        for (int i = 0; i < 21; i++) {
            backend.list("broadcasts").add(Backend.json("id", "9" + i, "title", "Old notice " + i,
                    "date", String.valueOf(1700000000 + i), "star", "0", "has_read", "yes", "content", "<p>old</p>"));
        }
        View screen = openMasterAt("anna", "hseq2026", "BROADCASTING").getView();
        ListView list = (ListView) screen.findViewById(R.id.lv_checks);
        waitFor("first page", () -> list.getAdapter().getCount() == 20);
        // The newest stored item comes first. It is unread and highlighted light yellow, while the
        // read row after it stays transparent.
        assertEquals("Site closed on Friday", ((Broadcasting) list.getAdapter().getItem(0)).getTitle());
        assertEquals(screen.getResources().getColor(no.melnebex.mellorautils.R.color.light_yellow), background(list, 0));
        assertEquals(screen.getResources().getColor(no.melnebex.mellorautils.R.color.transparent), background(list, 1));

        SmartRefreshLayout refresh = (SmartRefreshLayout) screen.findViewById(R.id.srl_refresh);
        refresh.autoLoadmore();
        // 20 plus the remaining 5 gives 25 rows after load-more.
        waitFor("second page", () -> list.getAdapter().getCount() == 25);

        // Added after both pages were loaded, so it can only appear through the refresh below.
        backend.list("broadcasts").add(Backend.json("id", "600", "title", "Crane inspection today",
                "date", "1767900000", "star", "0", "has_read", "no", "content", "<p>new</p>"));
        refresh.autoRefresh();
        // The refresh reloads page one only: the list drops back to 20 rows, not 26, with the new
        // unread item on top.
        waitFor("refreshed first page", () -> list.getAdapter().getCount() == 20
                && "Crane inspection today".equals(((Broadcasting) list.getAdapter().getItem(0)).getTitle()));
    }

    @Test
    public void tappedBroadcastIsShownAndMarkedReadOnTheServer() {
        View screen = openMasterAt("anna", "hseq2026", "BROADCASTING").getView();
        ListView list = (ListView) screen.findViewById(R.id.lv_checks);
        // The store holds four broadcasts before any are added.
        waitFor("list", () -> list.getAdapter().getCount() == 4);
        // The click goes to the row view itself, whose own listener starts the detail screen.
        list.getAdapter().getView(2, null, list).performClick();
        BroadcastingActivity shown = Robolectric.buildActivity(BroadcastingActivity.class,
                nextStarted(BroadcastingActivity.class)).setup().get();
        assertEquals("Fire drill next week", ((TextView) shown.findViewById(R.id.tv_title)).getText().toString());
        // The WebView gets its content through loadDataWithBaseURL. The colon of the time is
        // percent-encoded in the loaded data, so the check looks for "10%3A00".
        String page = shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("10%3A00"));
        // The read mark is sent in the background, so the test waits until the stored has_read
        // turns to "yes".
        waitFor("marked read", () -> "yes".equals(broadcast("503").get("has_read").getAsString()));
    }

    @Test
    public void openedPushNotificationShowsItsBroadcast() throws Exception {
        login("anna", "hseq2026");
        // Hands OneSignal an opened-notification payload with the report id and the module name,
        // as a tapped push would carry.
        OneSignal.deliverOpened(new JSONObject().put("reportId", "503").put("module", "broadcasting"));
        Intent opened = nextStarted(BroadcastingActivity.class);
        BroadcastingActivity shown = Robolectric.buildActivity(BroadcastingActivity.class, opened).setup().get();
        TextView title = (TextView) shown.findViewById(R.id.tv_title);
        // The title is loaded from the server after the screen is built, so the test waits for it.
        waitFor("broadcast 503", () -> "Fire drill next week".equals(title.getText().toString()));
        waitFor("marked read", () -> "yes".equals(broadcast("503").get("has_read").getAsString()));
    }

    @Test
    public void pushMessageShowsNotificationOpeningTheAppWithIdAndType() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String id : new String[] { "12", "34" }) {
            // An ordered broadcast with the GCM receive action and the package as category reaches
            // the app's receiver. waitWithServices then runs any service it starts and moves the
            // clock until the notification is posted.
            app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                    .putExtra("id", id).putExtra("type", "news"), null);
            // Notifications are keyed by the id's hashCode, so ids "12" and "34" give two separate
            // notifications, and the second does not replace the first.
            waitWithServices("notification " + id, () -> shadowOf(notifications).getNotification(id.hashCode()) != null);
        }
        for (String id : new String[] { "12", "34" }) {
            Notification n = shadowOf(notifications).getNotification(id.hashCode());
            assertEquals("HSEQ", shadowOf(n).getContentTitle().toString());
            assertEquals(app.getString(R.string.news_notification), shadowOf(n).getContentText().toString());
            // The saved intent of the PendingIntent shows that a tap opens the splash with the
            // push's id and type as extras.
            Intent open = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(id, open.getStringExtra("id"));
            assertEquals("news", open.getStringExtra("type"));
        }
    }

    @Test
    public void pushPlayerIdIsSentOnceAndRemembered() {
        MasterActivity master = (MasterActivity) openMasterAt("anna", "hseq2026", "BROADCASTING").getActivity();
        String player = OneSignal.getDeviceState().getUserId();
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // The kept value is the player id joined to the user id with an underscore: player p for
        // user 42 is kept as "p_42".
        waitFor("player id kept", () -> (player + "_42").equals(sph.getValue(SharedPreferencesHelper.PLAYER_ID)));
        assertEquals(player, backend.list("players").get(0).getAsJsonObject().get("player_id").getAsString());
        // Two more module switches give the app two more chances to send again.
        openModule(master, "SHA");
        ListView documents = (ListView) openModule(master, "DOCUMENTS").getView().findViewById(R.id.lv_checks);
        waitFor("documents shown", () -> documents.getAdapter().getCount() == 3);
        // Only one sendCustomerInfo request reached the server, because the kept value stops any
        // resend.
        assertEquals(1, backend.requests("sendCustomerInfo").size());
    }

    @Test
    public void serverErrorOnTheListShowsNoData() {
        // Every list request is answered with an HTTP 500 from now on in this test.
        backend.on("getBroadcastingList", r -> {
            throw new Backend.Refused(500, "database down");
        });
        View screen = openMasterAt("anna", "hseq2026", "BROADCASTING").getView();
        // On the failed list the screen shows the no-data view and hides the list itself.
        waitFor("no data shown", () -> screen.findViewById(R.id.tv_nodata).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.lv_checks).getVisibility());
    }
}
