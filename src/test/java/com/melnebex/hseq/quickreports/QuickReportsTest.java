/*
 * Checks the quick reports module as shown on the master screen: home buttons named after the
 * report types, definitions downloaded again when the cache is empty, an offline queue sent once
 * the module is shown online, paged unread broadcasts, the help dialog and the archive. Two
 * private helpers build shared starting states. queueReportWithAPhoto leaves one report queued
 * offline and reopens the master online. archiveWithSavedAndSent leaves one saved and one sent
 * report with the archive open.
 */
package com.melnebex.hseq.quickreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The quick reports module: its home screen, the definitions it downloads, the offline queue, the
 * unread broadcasts, the help dialog and the archive.
 */
public class QuickReportsTest extends QuickReportsTestBase {

    @Test
    public void homeButtonsAreTitledByTheReportTypesAndOpenTheirForm() {
        master = openMaster("anna", "hseq2026");
        String[] titles = {"Non conformance", "Observation", "Improvement", "Accident", "Near miss"};
        int[] buttons = {R.id.form1, R.id.form2, R.id.form3, R.id.form4, R.id.form5};
        // The five report types title form1 to form5 in order, and form6 has no type and stays
        // blank.
        for (int i = 0; i < 5; i++) {
            assertEquals(titles[i], ((Button) master.findViewById(buttons[i])).getText().toString());
        }
        assertEquals("", ((Button) master.findViewById(R.id.form6)).getText().toString());
        // Before named() runs, a form button only shows the PleaseSettingFirst dialog and starts
        // nothing.
        master.findViewById(R.id.form2).performClick();
        assertEquals(master.getString(R.string.PleaseSettingFirst),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(null, started(master));

        named();
        QuickReportActivity qr = openForm(2);
        // The form receives its button number as the 'index' extra and shows the type's name and
        // field labels.
        assertEquals(2, qr.getIntent().getIntExtra("index", 0));
        assertEquals("Observation", ((TextView) qr.findViewById(R.id.formName)).getText().toString());
        assertEquals("Project", ((TextView) field(qr, 3).findViewById(R.id.tv_title)).getText().toString());
        master.findViewById(R.id.buttonMenu).performClick();
        assertEquals(View.VISIBLE, master.findViewById(R.id.menu_frame).getVisibility());
    }

    @Test
    public void reportDefinitionsAreDownloadedWhenNoneAreCached() {
        home();
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // The cleared definitions are committed before the master reopens, so it finds nothing
        // cached and downloads them again. The same download also fills EMAILS_JSON.
        sph.putValue("HSEQEditor", "");
        sph.commit();
        reopenMaster();
        waitFor("definitions stored", () -> sph.getValue("HSEQEditor").contains("Accident"));
        Button first = (Button) master.findViewById(R.id.form1);
        waitFor("titles", () -> "Non conformance".equals(first.getText().toString()));
        assertTrue(sph.getValue(SharedPreferencesHelper.EMAILS_JSON).contains("personnel@example.org"));
    }

    @Test
    public void reportSavedOfflineIsQueuedAndSentWhenTheModuleIsShownOnline() throws Exception {
        queueReportWithAPhoto();
        waitFor("queued report sent", () -> !reports().isEmpty() && reports().get(0).getUpload() == 1);
        waitFor("photo sent", () -> backend.list("uploads").size() == 1);
        JsonObject sent = backend.list("quickreports").get(0).getAsJsonObject();
        assertEquals("Slipped on oil", sent.getAsJsonObject("fields").get("t13").getAsString());
        assertEquals("231", sent.getAsJsonObject("fields").get("t3").getAsString());
        // The photo upload carries the id the backend gave the report, linking the two records.
        assertEquals(sent.get("id").getAsString(), backend.list("uploads").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    public void queuedReportWhosePhotoIsRefusedSaysSo() throws Exception {
        backend.on("upload.php", r -> {
            throw new Backend.Refused(500, "disk full");
        });
        queueReportWithAPhoto();
        waitFor("the refused photo", () -> master.getString(R.string.failToDatabase).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Saves a filled report with a photo while offline, then shows the module again online. */
    private void queueReportWithAPhoto() throws Exception {
        home();
        // Offline, the send offers the offline dialog. Accepting it queues the report locally with
        // upload value 2 and makes no 'add' request.
        network(false);
        QuickReportActivity qr = openForm(1);
        fillNonConformance(qr);
        addGalleryPhoto(qr, 0x1565c0);
        qr.findViewById(R.id.buttonSent).performClick();
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(qr.getString(R.string.offline_upload_title), shadowOf(offline).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor("queued", () -> !reports().isEmpty() && reports().get(0).getUpload() == 2);
        later(3);
        assertTrue(qr.isFinishing());
        assertTrue(backend.requests("add").isEmpty());

        // Back online, reopening the master shows the module again, after which the queued report
        // and its photo reach the backend.
        network(true);
        reopenMaster();
    }

    @Test
    public void unreadBroadcastsArePagedOnHomeAndMarkedRead() {
        home();
        View panel = master.findViewById(R.id.ll_broadcasting);
        TextView title = (TextView) master.findViewById(R.id.tv_broadcasting);
        Button next = (Button) master.findViewById(R.id.bt_broadcasting);
        // The next button reads current/total followed by >> until the last broadcast, where it
        // becomes OK. Pressing OK hides the panel.
        waitFor("panel", () -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Site closed on Friday", title.getText().toString());
        assertEquals("1/2  >>", next.getText().toString());
        next.performClick();
        assertEquals("Fire drill next week", title.getText().toString());
        assertEquals(master.getString(R.string.OK), next.getText().toString());
        next.performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Every broadcast must end with has_read set to "yes", with one setBroadcastingRead
        // request each, two in all.
        waitFor("marked read", () -> {
            for (JsonElement b : backend.list("broadcasts")) {
                if (!"yes".equals(b.getAsJsonObject().get("has_read").getAsString())) {
                    return false;
                }
            }
            return true;
        });
        assertEquals(2, backend.requests("setBroadcastingRead").size());
    }

    @Test
    public void helpDialogOfVersion46ShowsUntilNeverAgain() {
        // With the version code set to 46, home must show QRHelpDialog with the GDPR help title.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 46;
        home();
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof QRHelpDialog && help.isShowing());
        assertEquals(master.getString(R.string.gdpr_help_title), ((TextView) help.findViewById(R.id.header)).getText().toString());
        help.findViewById(R.id.buttonNeverAgain).performClick();
        assertTrue(!help.isShowing());
        reopenMaster();
        // After never again, reopening shows no new dialog: the latest dialog is still the
        // dismissed one.
        assertTrue(ShadowDialog.getLatestDialog() == help);
    }

    /** A report saved on form 1 and a report sent on form 3, then the archive opened from home. */
    private ReportsArchiveActivity archiveWithSavedAndSent() {
        // Form 1 is saved and form 3 is sent. The archive lists the sent report in row 0 and the
        // saved one in row 1.
        home();
        QuickReportActivity saved = openForm(1);
        fillNonConformance(saved);
        saved.findViewById(R.id.buttonSave).performClick();
        QuickReportActivity sent = openForm(3);
        choose(sent, 1, 1);
        choose(sent, 2, 2);
        text(sent, 4).setText("Toe boards on the scaffold");
        choose(sent, 7, 1);
        sent.findViewById(R.id.buttonSent).performClick();
        waitFor("report sent", () -> !reports().isEmpty() && reports().get(0).getUpload() == 1);
        master.findViewById(R.id.archiveButton).performClick();
        ReportsArchiveActivity archive = Robolectric.buildActivity(ReportsArchiveActivity.class,
                nextStarted(ReportsArchiveActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return archive;
    }

    /**
     * Returns the drawable resource the row's sync image was created from, which tells sent rows
     * and in-progress rows apart.
     */
    private static int icon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.sync)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void archiveListsSavedAndSentReportsAndDeletesOne() {
        ReportsArchiveActivity archive = archiveWithSavedAndSent();
        ListView list = (ListView) archive.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());
        View sent = row(archive, 0);
        assertEquals("Improvement", ((TextView) sent.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.sync, icon(sent));
        View saved = row(archive, 1);
        assertEquals("Non conformance", ((TextView) saved.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.inprogress, icon(saved));

        saved.performClick();
        Intent open = nextStarted(QuickReportActivity.class);
        QuickReportActivity reopened = Robolectric.buildActivity(QuickReportActivity.class, open).setup().get();
        // A saved row reopens the form holding its stored text.
        assertEquals("Slipped on oil", text(reopened, 5).getText().toString());

        // Edit mode shows a remove control on each row, and the negative button confirms. The
        // report leaves both the list and local storage.
        archive.findViewById(R.id.buttonEdit).performClick();
        row(archive, 1).findViewById(R.id.click_remove).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, reports().size());
        assertEquals("Improvement", reports().get(0).getType());
    }

    @Test
    public void sentReportOpensReadOnlyAndIsCopied() {
        ReportsArchiveActivity archive = archiveWithSavedAndSent();
        row(archive, 0).performClick();
        QuickReportActivity sent = Robolectric.buildActivity(QuickReportActivity.class,
                nextStarted(QuickReportActivity.class)).setup().get();
        assertEquals(View.VISIBLE, sent.findViewById(R.id.iv_stamp_sent).getVisibility());
        // A sent report opens stamped, with save disabled and the send button turned into copy.
        // Copying adds an unsent report at the top of the local list holding the same text, and
        // the button reverts to send without sending anything to the backend.
        assertTrue(!sent.findViewById(R.id.buttonSave).isEnabled());
        Button copy = (Button) sent.findViewById(R.id.buttonSent);
        assertEquals(sent.getString(R.string.copy), copy.getText().toString());
        copy.performClick();
        later(1);
        assertEquals(3, reports().size());
        Report copied = reports().get(0);
        assertEquals(0, copied.getUpload());
        assertTrue(copied.getJson().contains("Toe boards on the scaffold"));
        assertEquals(sent.getString(R.string.send), copy.getText().toString());
        assertEquals(1, backend.list("quickreports").size());
    }
}
