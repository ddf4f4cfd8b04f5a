/*
 * Tests of the inspections module with the version 1 editor. They cover listing and searching the
 * types, filling in a report, answering checkpoints in the list and in their own screen, saving,
 * reopening, copying and deleting drafts, and sending. Sending is checked three ways: straight to
 * the backend, with a PDF and an e-mail, and later from a queue when the report was kept offline.
 * Most tests start from newScaffoldReport, which also stores the master screen in a field, and
 * later steps reopen saved or sent reports through that screen. Stored reports and checkpoints are
 * read back through ormdroid queries.
 */
package com.melnebex.hseq.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.IA;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import cn.pedant.SweetAlert.SweetAlertDialog;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.CommonUtil;

/** Inspections and audits with the version 1 editor (anna), from the sidebar module SI. */
public class InspectionsTest extends IATestBase {

    /**
     * Set by whichever helper opened the module. Later steps use it to tap tabs and reopen
     * reports.
     */
    private MasterActivity master;

    /** Opens the scaffold inspection (category "Site safety") and closes its version notice. */
    private IAActivity newScaffoldReport() {
        // Group 0, child 0 is the scaffold inspection only while no search is active. With the
        // "ladder" search, that same position holds the ladder check.
        master = openModule("anna", IAMainFragment.class);
        IAActivity form = pickType(master, 0, 0, IAActivity.class);
        // Closes the version notice. If it stayed open, it would sit over the form.
        form.findViewById(R.id.buttonOk).performClick();
        return form;
    }

    /** Answers both checkpoints yes in the list and fills what sending needs, signature 1 included. */
    private static void fillRequired(IAActivity form) {
        // One tap on a row's checkpoint button answers yes. A second tap changes the drawable to
        // yesno_selected, as the answering test shows.
        row(form, R.id.ListView, 1).findViewById(R.id.checkpoint).performClick();
        // Rows 1 and 2 are the scaffold type's two answerable checkpoints. An unanswered one
        // blocks sending, as the last test shows.
        row(form, R.id.ListView, 2).findViewById(R.id.checkpoint).performClick();
        ((EditText) form.findViewById(R.id.editTextConclusion)).setText("Safe to use");
        ((Spinner) form.findViewById(R.id.sp_location)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_receiver)).setSelection(1);
        sign(form, form.findViewById(R.id.buttonAdd1));
    }

    private static List<Checkpoint> checkpointsOf(IA ia) {
        // The checkpoints are read in their sort order, so list positions match the report's
        // order.
        return Entity.query(Checkpoint.class).executeCheckpointOrderBySort(ia.getId());
    }

    private void sendAndWait(IAActivity form) {
        form.findViewById(R.id.buttonSend).performClick();
        // The send counts as done only once a SweetAlertDialog is the latest dialog.
        waitFor("success message", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
    }

    @Test
    public void typesAreListedByCategoryAndFoundBySearch() {
        master = openModule("anna", IAMainFragment.class);
        ExpandableListView types = (ExpandableListView) master.findViewById(R.id.expandablelistview);
        // Two categories, with two types in the first.
        assertEquals(2, types.getExpandableListAdapter().getGroupCount());
        assertEquals(2, types.getExpandableListAdapter().getChildrenCount(0));

        ((SearchView) master.findViewById(R.id.searchview)).setQuery("ladder", false);
        // The search filters the children but keeps both groups. The second group is left empty.
        assertEquals(1, types.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(0, types.getExpandableListAdapter().getChildrenCount(1));
        IAActivity form = pickType(master, 0, 0, IAActivity.class);
        assertEquals("Ladder check", ((TextView) form.findViewById(R.id.TextViewTitle)).getText().toString());
        // The ladder check has a single checkpoint row.
        assertEquals(1, ((ListView) form.findViewById(R.id.ListView)).getAdapter().getCount());
    }

    @Test
    public void reportIsFilledIn() {
        IAActivity form = newScaffoldReport();
        assertEquals("Anna Berg", ((EditText) form.findViewById(R.id.editTextNameOfPerson)).getText().toString());
        form.findViewById(R.id.editTextDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 2 is saved as "03" in the dd.MM.yyyy form checked
        // below.
        picker.updateDate(2026, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) form.findViewById(R.id.editTextProjectName)).setText("Stillas AS");
        // Text typed in the large text screen keeps its line break when it comes back to the form.
        typeLarge(form, form.findViewById(R.id.editTextPartiSJA), "Ola\nKari");
        typeLarge(form, form.findViewById(R.id.editTextConclusion), "Safe to use");
        ((Spinner) form.findViewById(R.id.sp_location)).setSelection(2);
        ((Spinner) form.findViewById(R.id.spinner_receiver)).setSelection(1);
        sign(form, form.findViewById(R.id.buttonAdd1));
        sign(form, form.findViewById(R.id.buttonAdd2));
        form.findViewById(R.id.buttonSave).performClick();

        IA ia = only(IA.class);
        assertEquals("05.03.2026", ia.getDate());
        assertEquals("Anna Berg", ia.getName());
        assertEquals("Stillas AS", ia.getCompany());
        assertEquals("Ola\nKari", ia.getParti());
        assertEquals("Safe to use", ia.getConclusion());
        // Location choice 2 is saved as id "202" and receiver choice 1 as "5". Choice 1 of the
        // location list is "201", as the sent report shows.
        assertEquals("202", ia.getLocation());
        assertEquals("5", ia.getSettingIdReceiver());
        // The signature fields hold paths relative to the app's files folder, and the image
        // written there must not be empty.
        assertTrue(new File(CommonUtil.getFilesPath(form) + ia.getSignature1()).length() > 0);
        assertTrue(new File(CommonUtil.getFilesPath(form) + ia.getSignature2()).length() > 0);
    }

    @Test
    public void checkpointsAreAnsweredInTheListAndTheirScreen() throws Exception {
        IAActivity form = newScaffoldReport();
        ImageButton base = (ImageButton) row(form, R.id.ListView, 2).findViewById(R.id.checkpoint);
        base.performClick();
        // Two taps on the same button move the answer on past yes, as the drawable check shows.
        base.performClick();
        assertEquals(R.drawable.yesno_selected, shadowOf(base.getDrawable()).getCreatedFromResId());

        // Tapping the row itself, not its button, opens that checkpoint's own screen.
        row(form, R.id.ListView, 1).performClick();
        Intent request = nextStarted(CheckpointActivity.class);
        CheckpointActivity screen = Robolectric.buildActivity(CheckpointActivity.class, request).setup().get();
        assertEquals("Guard rails in place", ((TextView) screen.findViewById(R.id.tvCheckpointTitle)).getText().toString());
        // Answering no shows the cause section, where a cause and comment can be entered.
        screen.findViewById(R.id.checkpointNo).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.LinearLayoutCause).getVisibility());
        ((Spinner) screen.findViewById(R.id.spinnerCause)).setSelection(1);
        typeLarge(screen, screen.findViewById(R.id.editTextComments), "Rail loose");
        addGalleryPhoto(screen, 0x1565c0);
        // Next and previous step through the checkpoints within the same screen. Going back shows
        // the comment still typed in.
        screen.findViewById(R.id.ImageButtonNext).performClick();
        assertEquals("Base plates on firm ground", ((TextView) screen.findViewById(R.id.tvCheckpointTitle)).getText().toString());
        screen.findViewById(R.id.checkpointNa).performClick();
        screen.findViewById(R.id.ImageButtonPre).performClick();
        assertEquals("Rail loose", ((EditText) screen.findViewById(R.id.editTextComments)).getText().toString());
        screen.findViewById(R.id.buttonBack).performClick();
        // The result has to reach the form before it saves. Otherwise the answers given in the
        // checkpoint screen would not be stored.
        finishInto(form, request, screen);
        form.findViewById(R.id.buttonSave).performClick();

        List<Checkpoint> saved = checkpointsOf(only(IA.class));
        Checkpoint rails = saved.get(1);
        // The stored answer for no is 2, and the next line shows that N/A is stored as 3.
        assertEquals(2, (int) rails.getCheckpoint());
        // Cause choice 1 is stored as "501" in desc.
        assertEquals("501", rails.getDesc());
        assertEquals("Rail loose", rails.getComment());
        // The image path can hold several files joined by "###". Only the first one is checked.
        assertTrue(new File(rails.getImagePath().split("###")[0]).length() > 0);
        assertEquals(3, (int) saved.get(2).getCheckpoint());
    }

    @Test
    public void helpTextsAreShown() {
        master = openModule("anna", IAMainFragment.class);
        IAActivity form = pickType(master, 0, 0, IAActivity.class);
        // The version notice is visible because the help test skips newScaffoldReport, which would
        // have closed it.
        assertEquals(View.VISIBLE, form.findViewById(R.id.rl_version).getVisibility());
        form.findViewById(R.id.buttonNeverAgain).performClick();
        // Choosing "never again" on the notice opens the help dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof IAHelpDialog);

        form.findViewById(R.id.buttonHelp).performClick();
        WebActivity web = open(WebActivity.class);
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Walk the whole scaffold"));
        row(form, R.id.ListView, 3).findViewById(R.id.checkpoint).performClick();
        // On row 3, the checkpoint button opens that checkpoint's help text in a WebActivity
        // instead of answering.
        assertEquals("Anything else seen on the scaffold.", nextStarted(WebActivity.class).getStringExtra("html"));
        row(form, R.id.ListView, 1).performClick();
        CheckpointActivity screen = open(CheckpointActivity.class);
        screen.findViewById(R.id.buttonHelp).performClick();
        // The help from the checkpoint screen is passed as raw HTML in the "html" extra.
        assertEquals("<p>Top rail 1 m above the deck.</p>", nextStarted(WebActivity.class).getStringExtra("html"));
    }

    @Test
    public void savedReportsAreListedInTheModulesOwnListAfterTheSjaModule() {
        IAActivity form = newScaffoldReport();
        form.findViewById(R.id.buttonSave).performClick();
        form.findViewById(R.id.buttonBack).performClick();
        // Builds a fresh master screen and shows the SJA module before the inspections module.
        MasterActivity other = Robolectric.buildActivity(MasterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        openModule(other, "SJA");
        View ia = openModule(other, "SI").getView();
        ia.findViewById(R.id.buttonIndex2).performClick();
        ListView own = (ListView) ia.findViewById(android.R.id.list);
        // The saved tab of the inspections module must still list exactly the one report.
        assertEquals(1, own.getAdapter().getCount());
    }

    @Test
    public void draftIsSavedAndReopened() {
        IAActivity form = newScaffoldReport();
        row(form, R.id.ListView, 1).findViewById(R.id.checkpoint).performClick();
        ((EditText) form.findViewById(R.id.editTextConclusion)).setText("Half done");
        form.findViewById(R.id.buttonSave).performClick();
        form.findViewById(R.id.buttonBack).performClick();

        // Tab 1 lists the saved drafts, and row 0 is the one just saved.
        tapReport(master, 1, 0);
        IAActivity reopened = open(IAActivity.class);
        assertEquals("Half done", ((EditText) reopened.findViewById(R.id.editTextConclusion)).getText().toString());
        ImageButton rails = (ImageButton) row(reopened, R.id.ListView, 1).findViewById(R.id.checkpoint);
        // The yes answer survives saving and reopening.
        assertEquals(R.drawable.yes_selected, shadowOf(rails.getDrawable()).getCreatedFromResId());
        // A reopened draft still offers send.
        assertEquals(reopened.getString(R.string.send), ((TextView) reopened.findViewById(R.id.buttonSend)).getText().toString());
    }

    @Test
    public void sentReportIsStoredWithItsCheckpointsAndFiles() throws Exception {
        IAActivity form = newScaffoldReport();
        fillRequired(form);
        row(form, R.id.ListView, 1).performClick();
        Intent request = nextStarted(CheckpointActivity.class);
        CheckpointActivity screen = Robolectric.buildActivity(CheckpointActivity.class, request).setup().get();
        // Adds five photos, each a different colour, to the checkpoint.
        for (int rgb : new int[] {0x1565c0, 0xc62828, 0x2e7d32, 0xf9a825, 0x6a1b9a}) {
            addGalleryPhoto(screen, rgb);
        }
        // in the full grid the last photo is deleted again from its menu, and only it
        ((GridView) screen.findViewById(R.id.gv_images)).performItemClick(null, 4, 0);
        menu(screen, screen.getString(R.string.delete));
        screen.findViewById(R.id.buttonBack).performClick();
        finishInto(form, request, screen);
        sendAndWait(form);

        JsonObject sent = backend.list("inspections").get(0).getAsJsonObject();
        // The sent report carries type id "21". Location "201" comes from choice 1 in
        // fillRequired.
        assertEquals("21", sent.get("inspection").getAsString());
        assertEquals("201", sent.get("location").getAsString());
        assertEquals("Safe to use", sent.get("conclusion").getAsString());
        assertEquals("yes", sent.getAsJsonArray("checkpoints").get(1).getAsJsonObject().get("cp_value").getAsString());
        String id = sent.get("id").getAsString();
        // Uploaded files are named ia_<server id>_ followed by a part name.
        assertTrue(backend.files.containsKey("ia_" + id + "_sign1.jpg"));
        // The first photo of checkpoint 301 has no number suffix, and later ones are numbered. So
        // the four kept photos reach _4 at most, and no _5 exists for the deleted fifth photo.
        assertTrue(backend.files.containsKey("ia_" + id + "_checkpoint_301.jpg"));
        assertTrue(backend.files.containsKey("ia_" + id + "_checkpoint_301_4.jpg"));
        assertFalse(backend.files.containsKey("ia_" + id + "_checkpoint_301_5.jpg"));
        IA ia = only(IA.class);
        // After a successful send, upload is 1 and attr1 holds the id the server gave.
        assertEquals(1, ia.getUpload());
        assertEquals(id, ia.getAttr1());
    }

    @Test
    public void mailVariantWritesThePdfAndTheMail() throws Exception {
        // This member property makes send ask for a channel. The web-and-mail choice then writes a
        // PDF and an e-mail.
        member("anna").addProperty("app_send_type", "Send to HSEQ Reports and e-mail");
        IAActivity form = newScaffoldReport();
        fillRequired(form);
        form.findViewById(R.id.buttonSend).performClick();
        chooseWebAndMail();

        Intent mail = nextMail();
        assertEquals("Report from HSEQ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("boss@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri pdf = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The attached PDF is written in the "HSEQ Report" folder under the app's files path.
        File file = new File(CommonUtil.getFilesPath(form) + "/HSEQ Report/" + pdf.getLastPathSegment());
        // Location choice 1 is printed by name in the PDF.
        assertTrue(new PdfTextExtractor(new PdfReader(file.getPath())).getTextFromPage(1).contains("Location : North yard"));
        // The mail variant still posts the report to the backend, exactly once.
        assertEquals(1, backend.list("inspections").size());
    }

    @Test
    public void sentReportIsCopied() {
        IAActivity form = newScaffoldReport();
        fillRequired(form);
        sendAndWait(form);

        // Tab 2 lists sent reports, and a sent report's button offers copy instead of send.
        tapReport(master, 2, 0);
        IAActivity sent = open(IAActivity.class);
        assertEquals(sent.getString(R.string.copy), ((TextView) sent.findViewById(R.id.buttonSend)).getText().toString());
        sent.findViewById(R.id.buttonSend).performClick();
        // The copy is made in work posted with a delay, so the looper is advanced by 600 ms before
        // the stored reports are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        List<IA> reports = Entity.query(IA.class).orderBy("id").executeMulti();
        assertEquals(2, reports.size());
        assertEquals(1, reports.get(0).getUpload());
        // The copy gets upload -1, which keeps it apart from the sent original at 1.
        assertEquals(-1, reports.get(1).getUpload());
        assertEquals(4, checkpointsOf(reports.get(0)).size());
        // The copy keeps the original answers: checkpoint 1 is still yes, stored as 1.
        assertEquals(1, (int) checkpointsOf(reports.get(1)).get(1).getCheckpoint());
        // Once copied, the screen shows the copy as a draft that can be sent.
        assertEquals(sent.getString(R.string.send), ((TextView) sent.findViewById(R.id.buttonSend)).getText().toString());
    }

    @Test
    public void draftIsDeleted() {
        IAActivity form = newScaffoldReport();
        row(form, R.id.ListView, 1).findViewById(R.id.checkpoint).performClick();
        form.findViewById(R.id.buttonSave).performClick();
        int id = only(IA.class).getId();
        form.findViewById(R.id.buttonBack).performClick();

        master.findViewById(R.id.buttonIndex2).performClick();
        // Edit mode shows a remove button on every row.
        master.findViewById(R.id.buttonEdit).performClick();
        ListView list = (ListView) master.findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.click_remove).performClick();
        // The negative button is the one that confirms the delete here.
        press(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(Entity.query(IA.class).executeMulti().isEmpty());
        // Deleting the report also deletes its checkpoints, which are looked up by the id saved
        // before.
        assertTrue(Entity.query(Checkpoint.class).executeCheckpointOrderBySort(id).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void reportKeptOfflineIsSentWhenTheModuleIsShownOnline() throws Exception {
        IAActivity form = newScaffoldReport();
        fillRequired(form);
        network(false);
        form.findViewById(R.id.buttonSend).performClick();
        // With no network, the positive button keeps the report for later and finishes the form.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("stored offline", form::isFinishing);
        // A kept report has upload 0 and has not been posted.
        assertEquals(0, only(IA.class).getUpload());
        assertTrue(backend.requests("add_ia").isEmpty());

        network(true);
        // a failed send keeps it in the queue
        showAgainWithTheServerUnreachable(master, "SI");
        assertEquals(0, only(IA.class).getUpload());
        openModule(master, "QUICKREPORTS");
        // Switching to another module and back retries the queue. The report is then posted, its
        // upload becomes 1, and one upload entry is recorded.
        openModule(master, "SI");
        waitFor("sent", () -> only(IA.class).getUpload() == 1);
        assertEquals("21", backend.list("inspections").get(0).getAsJsonObject().get("inspection").getAsString());
        assertEquals(1, backend.list("uploads").size());
    }

    @Test
    public void quickReportFromACheckpointOpensPrefilled() {
        IAActivity form = newScaffoldReport();
        ((Spinner) form.findViewById(R.id.sp_location)).setSelection(2);
        row(form, R.id.ListView, 1).performClick();
        CheckpointActivity screen = open(CheckpointActivity.class);
        ((EditText) screen.findViewById(R.id.editTextComments)).setText("Rail loose");
        screen.findViewById(R.id.buttonQuickReports).performClick();
        ListView forms = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        assertEquals("Non conformance", forms.getAdapter().getItem(0));
        assertEquals("Observation", forms.getAdapter().getItem(1));
        // Picks the first quick report form, "Non conformance".
        forms.performItemClick(null, 0, 0);

        Intent quick = nextStarted(QuickReportActivity.class);
        // The description joins the type title, the checkpoint title and the comment, one per
        // line.
        assertEquals("Scaffold inspection\nGuard rails in place\nRail loose", quick.getStringExtra("describe"));
        assertEquals("202", quick.getStringExtra("locationId"));
        assertEquals("301", quick.getStringExtra("checkpointEditorId"));
        QuickReportActivity report = Robolectric.buildActivity(QuickReportActivity.class, quick).setup().get();
        // The quick report shows location "202" by its name "South yard", together with the passed
        // description and date.
        assertTrue(shows(report.getWindow().getDecorView(), "South yard"));
        assertTrue(shows(report.getWindow().getDecorView(), quick.getStringExtra("describe")));
        assertTrue(shows(report.getWindow().getDecorView(), quick.getStringExtra("date")));
    }

    @Test
    public void reportWithAnUnansweredCheckpointIsRefused() {
        IAActivity form = newScaffoldReport();
        // Only the first checkpoint is answered. The second is left empty.
        row(form, R.id.ListView, 1).findViewById(R.id.checkpoint).performClick();
        ((EditText) form.findViewById(R.id.editTextConclusion)).setText("Safe to use");
        ((Spinner) form.findViewById(R.id.sp_location)).setSelection(1);
        ((Spinner) form.findViewById(R.id.spinner_receiver)).setSelection(1);
        form.findViewById(R.id.buttonSend).performClick();

        assertEquals(form.getString(R.string.empty_ai_message), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("add_ia").isEmpty());
        // A refused send shows the empty-answer toast, posts nothing, and leaves the form open.
        assertFalse(form.isFinishing());
    }
}
