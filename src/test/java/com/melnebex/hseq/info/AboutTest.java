/*
 * Checks the About screen and the privacy screen. The first test opens About from the master
 * screen's info button. It reads the HTML given to the WebView and follows the share button's
 * chooser to the inner send intent. The second test builds PrivacyActivity on its own and shows
 * that only its accept button finishes it with the go-ahead code and the stored acceptance.
 */
package com.melnebex.hseq.info;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.privacy.PrivacyActivity;
import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

/** The About screen, opened with the sidebar's About button, and the privacy screen. */
public class AboutTest extends BackendTest {

    @Test
    public void aboutShowsTheTextAndSharesTheApp() {
        MasterActivity master = openMaster("anna", "hseq2026");
        master.findViewById(R.id.buttonInfo).performClick();
        // The share button only exists once the About screen is shown, so it serves as the sign of
        // loading.
        waitFor("about", () -> master.findViewById(R.id.ImageButtonShare) != null);
        String page = shadowOf((WebView) shownModule(master).getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // The page is checked through the data last loaded into the WebView, and it starts with
        // the configured customer name.
        assertTrue(page, page.startsWith("This is " + AppConfiguration.CUSTOMER_NAME + " app for use when reporting"));
        assertTrue(page, page.contains("privacy-policy"));

        master.findViewById(R.id.ImageButtonShare).performClick();
        // Sharing starts a chooser wrapping an ACTION_SEND intent; the inner intent is read from
        // EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("An app for HSE and Quality!", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void privacyAcceptReturnsItsResultCode() {
        Activity privacy = Robolectric.buildActivity(PrivacyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class)).setup().get();
        // Back alone must not close the screen, so accepting is the only way on.
        privacy.onBackPressed();
        assertTrue(!privacy.isFinishing());
        privacy.findViewById(R.id.buttonAccept).performClick();
        assertTrue(privacy.isFinishing());
        assertEquals(PrivacyActivity.RET_CODE_GO_AHEAD, shadowOf(privacy).getResultCode());
        // Accepting also stores the privacy flag in the preferences.
        assertTrue(new SharedPreferencesHelper(privacy).getBoolean("SharedPreferencesHelper.PRIVACY", false));
    }
}
