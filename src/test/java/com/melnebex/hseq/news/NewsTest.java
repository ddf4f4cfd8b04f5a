/*
 * Drives the news module of MasterActivity against the test backend and checks what reaches the
 * screen and the local Event table. Every test signs in, opens the module and waits for its list.
 * It then follows each intent the app starts by building the next activity from it with
 * Robolectric. Images count as loaded only at their expected width, and one test points the app's
 * base domain at a closed local port to reach the error path.
 */
package com.melnebex.hseq.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.activeandroid.query.Select;
import com.google.gson.JsonParser;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;

/** News from the sidebar: the list, an item, its gallery and a photo full screen. */
public class NewsTest extends BackendTest {

    /**
     * Waits until Picasso has put the loaded bitmap of the given width into the view. Picasso
     * hands its results to the screen in batches after 200 ms, so the clock is moved on meanwhile.
     */
    public static void waitForImage(ImageView view, int width) {
        // Each check idles the main looper for 250 ms before looking. The width comparison keeps
        // the wait going while the view holds any other drawable or a bitmap of another size.
        waitFor("image " + width, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return view.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width;
        });
    }

    static ListView newsList(MasterActivity master) {
        // The list lives in the module fragment's view. The condition holds only once the adapter
        // is set and has exactly the two news items the backend starts with, so any other starting
        // count never satisfies it.
        ListView list = (ListView) openModule(master, "NEWS").getView().findViewById(R.id.listView);
        waitFor("news", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return list;
    }

    private static Event stored(String eventId) {
        // ActiveAndroid's executeSingle gives the first matching row, or null when none has been
        // stored yet.
        return new Select().from(Event.class).where("eventId = ?", eventId).executeSingle();
    }

    @Test
    public void pullToRefreshStoresNewsNewestFirstWithUnreadMarked() throws Exception {
        ListView list = newsList(openMaster("anna", "hseq2026"));
        // Item 0 is 502 and item 1 is 501, so newer news comes first.
        assertEquals("502", ((Event) list.getAdapter().getItem(0)).eventId);
        assertEquals("501", ((Event) list.getAdapter().getItem(1)).eventId);
        waitForImage((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.image), 40);

        // The third item exists only on the backend, so it can appear in the list solely through
        // the refresh below.
        backend.list("news").add(JsonParser.parseString("{\"id\":\"504\",\"country\":0,\"start_date\":1772500000,"
                + "\"title\":{\"en\":\"Crane inspection\",\"no\":\"Kraninspeksjon\"},\"content\":{\"en\":\"Monday.\"}}"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // SwipeRefreshLayout keeps its listener in a private field. Calling it directly runs the
        // same refresh a pull gesture would, without simulating the drag.
        Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        // Both parts are needed: the count shows the new item arrived, and isRefreshing being
        // false shows the spinner was stopped afterwards.
        waitFor("refresh", () -> list.getAdapter().getCount() == 3 && !swipe.isRefreshing());

        assertEquals(3, new Select().from(Event.class).execute().size());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Crane inspection", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The new item sorts first, shows its English title out of its two languages, and has its
        // led visible, which marks it unread.
        assertEquals(View.VISIBLE, row.findViewById(R.id.led).getVisibility());
    }

    @Test
    public void openingAnItemMarksItReadAndReportsItOnce() {
        login("anna", "hseq2026");
        // The master is built from the intent that login started and is kept as a controller, so
        // it can be paused and resumed around the details screen.
        ActivityController<MasterActivity> controller = Robolectric.buildActivity(MasterActivity.class,
                nextStarted(MasterActivity.class)).setup();
        ListView list = newsList(controller.get());
        list.performItemClick(null, 0, -1);
        Intent intent = nextStarted(NewsDetailsActivity.class);
        // Pausing here makes the later resume the step that must bring the new read state into the
        // list.
        controller.pause();
        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup().get();
        assertEquals("New safety boots for all crews", ((TextView) details.findViewById(R.id.title)).getText().toString());
        waitForImage((ImageView) details.findViewById(R.id.image), 160);
        assertEquals(View.GONE, details.findViewById(R.id.progress).getVisibility());
        // Sent reaching 1 shows the read was reported; the read flag is then checked on the same
        // stored row.
        waitFor("read reported", () -> stored("502").sent == 1);
        assertEquals(1, stored("502").read);

        // Opening the same item a second time must not report it again, as the single
        // trackNewsRead request below confirms.
        Robolectric.buildActivity(NewsDetailsActivity.class, intent).setup();
        controller.resume();
        waitFor("list", () -> list.getAdapter().getView(0, null, list).findViewById(R.id.led).getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.led).getVisibility());
        assertEquals(1, backend.requests("trackNewsRead").size());
        assertEquals("502", backend.requests("trackNewsRead").get(0).param("id"));
        // The backend's second news entry now lists exactly one reader id.
        assertEquals("[\"7\"]", backend.list("news").get(1).getAsJsonObject().get("read_by").toString());
    }

    @Test
    public void galleryShowsThePhotosAndOneFullScreen() {
        // Item 0 is opened, and its details screen leads on to a gallery of two photos.
        newsList(openMaster("anna", "hseq2026")).performItemClick(null, 0, -1);
        NewsDetailsActivity details = Robolectric.buildActivity(NewsDetailsActivity.class,
                nextStarted(NewsDetailsActivity.class)).setup().get();
        details.findViewById(R.id.buttonGallery).performClick();
        NewsGalleryActivity gallery = Robolectric.buildActivity(NewsGalleryActivity.class,
                nextStarted(NewsGalleryActivity.class)).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridView);
        waitFor("photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Fitting day", ((TextView) cell.findViewById(R.id.title)).getText().toString());
        waitForImage((ImageView) cell.findViewById(R.id.imageView), 120);

        // The second photo opens full screen with its own title and a 300-wide bitmap.
        grid.performItemClick(null, 1, -1);
        Intent intent = nextStarted(ImageFullScreenActivity.class);
        ImageFullScreenActivity full = Robolectric.buildActivity(ImageFullScreenActivity.class, intent).setup().get();
        assertEquals("Boots on the shelf", ((TextView) full.findViewById(R.id.formName)).getText().toString());
        ImageView image = (ImageView) full.findViewById(R.id.image);
        waitForImage(image, 300);
        assertEquals(View.VISIBLE, image.getVisibility());
    }

    @Test
    public void unreachableServerShowsTheNewsError() {
        MasterActivity master = openMaster("anna", "hseq2026");
        // The domain is changed only after the login has succeeded, so the news request is the one
        // that meets the closed port 1 and fails to connect.
        AppConfiguration.BASE_DOMAIN = "http://127.0.0.1:1/";
        Fragment news = openModule(master, "NEWS");
        waitFor("error", () -> master.getString(R.string.news_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, news.getView().findViewById(R.id.placeholder).getVisibility());
    }
}
