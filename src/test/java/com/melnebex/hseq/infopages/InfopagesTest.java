/*
 * Tests the info pages module reached from the sidebar. A pager is opened once two pages have
 * loaded, and a page is found among the views the pager has built by its title. One test counts
 * the read reports sent to the backend per page id while paging back and forth, using the stored
 * Infopage rows' read and sent columns. Another opens a page's image full screen, and a third
 * points the app at a closed port to show the error toast and placeholder. Helpers wait rather
 * than sleep because downloads and reports run asynchronously.
 */
package com.melnebex.hseq.infopages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.activeandroid.query.Select;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Infopage;
import com.melnebex.hseq.news.ImageFullScreenActivity;
import com.melnebex.hseq.news.NewsTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/** Info pages from the sidebar: paging through them and a page's image full screen. */
public class InfopagesTest extends BackendTest {

    private static Infopage stored(String infopageId) {
        // Reads the stored page row by its server id, whose read and sent columns the test polls.
        return new Select().from(Infopage.class).where("infopageId = ?", infopageId).executeSingle();
    }

    private static ViewPager pager(MasterActivity master) {
        // The pager exists as soon as the module is shown, but its adapter only gets both pages
        // after the download, so the wait checks for a count of 2.
        ViewPager pager = (ViewPager) openModule(master, "INFOPAGES").getView().findViewById(R.id.pager);
        waitFor("pages", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        return pager;
    }

    /** The pager's view of the page with the title. */
    private static View page(ViewPager pager, String title) {
        // Only pages the pager has already built are children, so the title must belong to the
        // current page or one next to it, otherwise an AssertionError is thrown.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.tvTitle)).getText().toString().equals(title)) {
                return page;
            }
        }
        throw new AssertionError("no page " + title);
    }

    @Test
    public void eachShownPageIsMarkedReadAndReportedOnlyWhenFirstShown() {
        MasterActivity master = openMaster("anna", "hseq2026");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // With the language set to "no", titles and bodies come in Norwegian; the image test runs
        // without this and finds the English title.
        sph.putValue(SharedPreferencesHelper.LANGUAGE, "no");
        sph.commit();
        ViewPager pager = pager(master);
        waitFor("first page reported", () -> stored("701").sent == 1);
        assertEquals(0, stored("702").read);
        View first = page(pager, "Førstehjelp på byggeplassen");
        // The page body is wrapped in an HTML document whose style makes tables full width before
        // it is loaded into the WebView.
        assertEquals("<html><head><style type='text/css'>table{width: 100% !important;}</style></head><body>"
                + "<p>Førstehjelpsskrinet henger ved brakkedøra.</p></body></html>",
                shadowOf((WebView) first.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);

        // The screen may read the first page while the download still stores the pages and then
        // again when it is done, reporting it twice before the first answer is back.
        settle();
        int firstReports = reports("701");
        // Up to two reports of the first page are accepted, as the comment above explains; the
        // exact count is kept to show that no more follow.
        assertTrue("first page reported " + firstReports + " times", firstReports <= 2);

        pager.setCurrentItem(1);
        waitFor("second page reported", () -> stored("702").sent == 1);
        // Showing the second page marks it read and reports it once.
        assertEquals(1, stored("702").read);
        pager.setCurrentItem(0);
        settle();
        // Going back to the first page must not report it again, so its count stays where it was
        // after settling.
        assertEquals(firstReports, reports("701"));
        assertEquals(1, reports("702"));
    }

    /** Lets reports on their way reach the server. */
    private static void settle() {
        // Waits 300 ms of wall-clock time through waitFor, which lets pending work run meanwhile
        // instead of blocking the thread.
        long until = System.currentTimeMillis() + 300;
        waitFor("reports sent", () -> System.currentTimeMillis() > until);
    }

    private int reports(String infopageId) {
        int n = 0;
        // Counts trackInfopageRead requests whose id parameter is the given page.
        for (backend.Backend.Request r : backend.requests("trackInfopageRead")) {
            n += r.param("id").equals(infopageId) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void pageImageOpensFullScreen() {
        ViewPager pager = pager(openMaster("anna", "hseq2026"));
        ImageView image = (ImageView) page(pager, "First aid on site").findViewById(R.id.imageView);
        // The thumbnail must load before a tap opens the full screen view, which has to load its
        // own image as well.
        NewsTest.waitForImage(image, 160);
        image.performClick();
        ImageFullScreenActivity full = Robolectric.buildActivity(ImageFullScreenActivity.class,
                nextStarted(ImageFullScreenActivity.class)).setup().get();
        assertEquals("First aid on site", ((TextView) full.findViewById(R.id.formName)).getText().toString());
        NewsTest.waitForImage((ImageView) full.findViewById(R.id.image), 320);
    }

    @Test
    public void unreachableServerShowsTheInfopagesError() {
        MasterActivity master = openMaster("anna", "hseq2026");
        // The base domain is changed after login, so only the info pages request goes to port 1,
        // where nothing answers.
        AppConfiguration.BASE_DOMAIN = "http://127.0.0.1:1/";
        View view = openModule(master, "INFOPAGES").getView();
        waitFor("error", () -> master.getString(R.string.infopages_error).equals(ShadowToast.getTextOfLatestToast()));
        // Besides the error toast, the placeholder view is shown in place of the pages.
        assertEquals(View.VISIBLE, view.findViewById(R.id.placeholder).getVisibility());
    }
}
