/*
 * Drives the version 2 inspection editor end to end under Robolectric. Each test opens the "erik"
 * module's new-report list, picks a template type and answers checkpoints, either by tapping list
 * rows or through CheckpointNewActivity. It then fills the top and bottom template fields and
 * saves, sends, copies or deletes the report. Results are checked in the local store (a Report and
 * its Checkpoint rows), in what the test backend received, and in the intents started for mail,
 * signatures and quick reports. The shared master field is set when a report is opened and reused
 * by tests that go back to the module's lists.
 */
package com.melnebex.hseq.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lai.library.ButtonStyle;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.ianew.CheckpointNewActivity;
import com.melnebex.hseq.ianew.IANewActivity;
import com.melnebex.hseq.ianew.IANewMainFragment;
import com.melnebex.hseq.models.Checkpoint;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.melnebex.hseq.reports.models.ReportItem;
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
import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.CommonUtil;

/** Inspections and audits with the version 2 editor (erik), built on the form engine. */
public class InspectionsV2Test extends IATestBase {

    /**
     * Indices for newReport, each packing a group and a child position of the type list, so they
     * must follow the order in which the store lists the types.
     */
    private static final int CRANE = 0, HOUSEKEEPING = 1, WELD = 2, VEHICLE = 3;

    /**
     * The module's activity, set by newReport or directly by a test; later picks, report list taps
     * and module switches go through it, so it must be the activity the form was opened from.
     */
    private MasterActivity master;

    /** Opens a type of the store: 0 crane (thumbs), 1 housekeeping (number, overall score), 2 weld (number_parent), 3 vehicle (yesno). */
    private IANewActivity newReport(int type) {
        master = openModule("erik", IANewMainFragment.class);
        // The index is split as group type / 2 and child type % 2: CRANE 0 is group 0 child 0,
        // HOUSEKEEPING 1 is group 0 child 1, WELD 2 is group 1 child 0 and VEHICLE 3 is group 1
        // child 1.
        return pickType(master, type / 2, type % 2, IANewActivity.class);
    }

    /** The view of a template field: top (t1 date, t2, t3, t4 location, t5, receiver) or bottom (t7, t8, t9). */
    private static View field(IANewActivity form, boolean top, int index) {
        // The index counts the layout's children in order, so a field added to the template shifts
        // every later index the tests use.
        return ((ViewGroup) form.findViewById(top ? R.id.ll_top_content : R.id.ll_bottom_content)).getChildAt(index);
    }

    /** Chooses location and receiver, writes the conclusion and signs the mandatory signature. */
    private static void fillFields(IANewActivity form) {
        ((Spinner) field(form, true, 3).findViewById(R.id.spinner)).setSelection(2);
        ((Spinner) field(form, true, 5).findViewById(R.id.spinner)).setSelection(1);
        ((EditText) field(form, false, 0).findViewById(R.id.EditText)).setText("Crane ok");
        // Location selection 2 is what the other tests read back as "South yard" in the stored
        // report and as "202" in the sent one, and the bottom signature at index 1 is the one
        // sending insists on.
        sign(form, field(form, false, 1).findViewById(R.id.buttonAdd));
    }

    /** Taps the answer button of a list row as often as given (thumb icon or value button). */
    private static void tap(IANewActivity form, int row, int times) {
        View view = row(form, R.id.ListView, row);
        // Thumb rows carry an ImageButton with id checkpoint, while number and yesno rows carry a
        // ButtonStyle with id bs_checkpoint, so the row is probed for the latter first. Each click
        // moves the answer one step on, and times counts steps from an unanswered row.
        View button = view.findViewById(R.id.bs_checkpoint) != null ? view.findViewById(R.id.bs_checkpoint) : view.findViewById(R.id.checkpoint);
        for (int i = 0; i < times; i++) {
            button.performClick();
        }
    }

    /** A crane check with both checkpoints answered yes and the fields sending needs. */
    private IANewActivity completeCraneCheck() {
        IANewActivity form = newReport(CRANE);
        // One tap on a thumb row gives yes; the sent report shows cp_value "yes" for checkpoint
        // index 1.
        tap(form, 1, 1);
        tap(form, 2, 1);
        fillFields(form);
        return form;
    }

    private static List<Checkpoint> checkpointsOf(Report report) {
        // The tests index this list the same way as the form's list rows, so saved.get(1) is the
        // answer given on row 1.
        return Entity.query(Checkpoint.class).executeCheckpointOrderBySort(report.getId());
    }

    /**
     * Returns the value of the first item whose dbId matches, or null if there is none. The top
     * fields are read from getJson and the bottom ones from getProjectName.
     */
    private static String value(String itemsJson, String dbId) {
        for (ReportItem item : new Gson().fromJson(itemsJson, ReportItem[].class)) {
            // The id is the receiver, so an item without a dbId does not throw.
            if (dbId.equals(item.getDbId())) {
                return item.getValue();
            }
        }
        return null;
    }

    private static void sendAndWait(IANewActivity form) {
        // The send finishes asynchronously; the success dialog appearing is the sign that the
        // backend has the report, so assertions on the backend must wait for it.
        form.findViewById(R.id.buttonSend).performClick();
        waitFor("success message", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
    }

    /**
     * Two categories are listed and the second holds two types. After the query "vehicle" the
     * first category has no children, so the vehicle check moves to child 0 of group 1 instead of
     * child 1.
     */
    @Test
    public void typesAreListedByCategoryAndFoundBySearch() {
        master = openModule("erik", IANewMainFragment.class);
        ExpandableListView types = (ExpandableListView) master.findViewById(R.id.expandablelistview);
        assertEquals(2, types.getExpandableListAdapter().getGroupCount());
        assertEquals(2, types.getExpandableListAdapter().getChildrenCount(1));

        ((SearchView) master.findViewById(R.id.searchview)).setQuery("vehicle", false);
        assertEquals(0, types.getExpandableListAdapter().getChildrenCount(0));
        IANewActivity form = pickType(master, 1, 0, IANewActivity.class);
        assertEquals("Vehicle check", ((TextView) form.findViewById(R.id.TextViewTitle)).getText().toString());
    }

    @Test
    public void dynamicFieldsAreFilledIn() {
        IANewActivity form = newReport(CRANE);
        // The inspector field starts filled with the signed-in member's name, and the signature
        // title comes from the template.
        assertEquals("Inspector", ((TextView) field(form, true, 1).findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Anna Berg", ((EditText) field(form, true, 1).findViewById(R.id.EditText)).getText().toString());
        assertEquals("Inspector's signature", ((TextView) field(form, false, 1).findViewById(R.id.tv_title)).getText().toString());
        ((EditText) field(form, true, 2).findViewById(R.id.EditText)).setText("Kran AS");
        typeLarge(form, field(form, true, 4).findViewById(R.id.EditText), "Ola\nKari");
        typeLarge(form, field(form, false, 0).findViewById(R.id.EditText), "Crane ok");
        ((Spinner) field(form, true, 3).findViewById(R.id.spinner)).setSelection(2);
        sign(form, field(form, false, 1).findViewById(R.id.buttonAdd));
        sign(form, field(form, false, 2).findViewById(R.id.buttonAdd));
        form.findViewById(R.id.buttonSave).performClick();

        Report report = only(Report.class);
        assertEquals("Kran AS", value(report.getJson(), "t3"));
        // The newline is kept as typed in the store, while the sent copy in another test carries
        // "<Br/>" in its place.
        assertEquals("Ola\nKari", value(report.getJson(), "t5"));
        assertEquals("South yard", value(report.getJson(), "t4"));
        assertEquals("Crane ok", value(report.getProjectName(), "t7"));
        // t8 and t9 hold signature file names relative to the files path, and a non-empty file
        // shows the drawn image was written.
        assertTrue(new File(CommonUtil.getFilesPath(form) + value(report.getProjectName(), "t8")).length() > 0);
        assertTrue(new File(CommonUtil.getFilesPath(form) + value(report.getProjectName(), "t9")).length() > 0);
    }

    @Test
    public void thumbCheckpointsAreAnsweredInTheListAndTheirScreen() throws Exception {
        IANewActivity form = newReport(CRANE);
        // Two taps put row 1 on its second thumb state, drawn with yesno_selected and saved as 4;
        // a single tap is saved as 1 and "No" in the checkpoint screen as 2.
        tap(form, 1, 2);
        ImageButton latch = (ImageButton) row(form, R.id.ListView, 1).findViewById(R.id.checkpoint);
        assertEquals(R.drawable.yesno_selected, shadowOf(latch.getDrawable()).getCreatedFromResId());

        row(form, R.id.ListView, 2).performClick();
        Intent request = nextStarted(CheckpointNewActivity.class);
        CheckpointNewActivity screen = Robolectric.buildActivity(CheckpointNewActivity.class, request).setup().get();
        screen.findViewById(R.id.checkpointNo).performClick();
        typeLarge(screen, screen.findViewById(R.id.editTextComments), "Gusts");
        addGalleryPhoto(screen, 0x1565c0);
        // Next moves the open screen on to the following checkpoint, "Remarks", so one screen
        // session edits two rows before returning.
        screen.findViewById(R.id.ImageButtonNext).performClick();
        assertEquals("Remarks", ((TextView) screen.findViewById(R.id.tvCheckpointTitle)).getText().toString());
        ((EditText) screen.findViewById(R.id.editTextComments)).setText("Mats stored");
        screen.findViewById(R.id.buttonBack).performClick();
        // The result has to be handed back to the form before saving, or the answers made on the
        // screen would not reach the stored checkpoints.
        finishInto(form, request, screen);
        form.findViewById(R.id.buttonSave).performClick();

        List<Checkpoint> saved = checkpointsOf(only(Report.class));
        assertEquals(4, (int) saved.get(1).getCheckpoint());
        assertEquals(2, (int) saved.get(2).getCheckpoint());
        assertEquals("Gusts", saved.get(2).getComment());
        // The image path can list several files joined by "###"; only the first one is checked.
        assertTrue(new File(saved.get(2).getImagePath().split("###")[0]).length() > 0);
        assertEquals("Mats stored", saved.get(3).getComment());
    }

    @Test
    public void numberAndYesnoCheckpointsAreAnsweredInTheListAndTheirScreen() {
        IANewActivity weld = newReport(WELD);
        // On a number row two taps show "1" and store 1; in the screen's grid, position 3 stores
        // 3.
        tap(weld, 0, 2);
        assertEquals("1", ((ButtonStyle) row(weld, R.id.ListView, 0).findViewById(R.id.bs_checkpoint)).getText().toString());
        row(weld, R.id.ListView, 1).performClick();
        Intent request = nextStarted(CheckpointNewActivity.class);
        CheckpointNewActivity screen = Robolectric.buildActivity(CheckpointNewActivity.class, request).setup().get();
        ((GridView) screen.findViewById(R.id.gridview)).performItemClick(null, 3, 3);
        screen.findViewById(R.id.buttonBack).performClick();
        finishInto(weld, request, screen);
        weld.findViewById(R.id.buttonSave).performClick();
        List<Checkpoint> welds = checkpointsOf(only(Report.class));
        assertEquals(1, (int) welds.get(0).getCheckpoint());
        assertEquals(3, (int) welds.get(1).getCheckpoint());
        // Closing the weld form returns to the module list so that master can pick the vehicle
        // type next.
        weld.findViewById(R.id.buttonBack).performClick();

        IANewActivity vehicle = pickType(master, 1, 1, IANewActivity.class);
        // On a yesno row two taps show the "No" string and store 2, while grid position 2 in the
        // screen stores 3.
        tap(vehicle, 0, 2);
        assertEquals(vehicle.getString(no.melnebex.mellorautils.R.string.No),
                ((ButtonStyle) row(vehicle, R.id.ListView, 0).findViewById(R.id.bs_checkpoint)).getText().toString());
        row(vehicle, R.id.ListView, 1).performClick();
        request = nextStarted(CheckpointNewActivity.class);
        screen = Robolectric.buildActivity(CheckpointNewActivity.class, request).setup().get();
        ((GridView) screen.findViewById(R.id.gridview)).performItemClick(null, 2, 2);
        screen.findViewById(R.id.buttonBack).performClick();
        finishInto(vehicle, request, screen);
        vehicle.findViewById(R.id.buttonSave).performClick();
        // Ordering by id makes index 1 the vehicle report, saved after the weld report.
        List<Report> reports = Entity.query(Report.class).orderBy("id").executeMulti();
        List<Checkpoint> answers = checkpointsOf(reports.get(1));
        assertEquals(2, (int) answers.get(0).getCheckpoint());
        assertEquals(3, (int) answers.get(1).getCheckpoint());
    }

    @Test
    public void overallScoreIsShownAndSent() {
        IANewActivity form = newReport(HOUSEKEEPING);
        tap(form, 0, 5);
        tap(form, 1, 3);
        // Five taps on row 0 and three on row 1 are shown as "80,0%" but sent as "80.0" in the
        // activity field, and row 0's cp_value is "5".
        assertEquals(form.getString(R.string.Overall_score) + " : 80,0%",
                ((TextView) form.findViewById(R.id.tv_overall_score)).getText().toString());
        fillFields(form);
        sendAndWait(form);

        JsonObject sent = backend.list("inspections").get(0).getAsJsonObject();
        assertEquals("80.0", sent.get("activity").getAsString());
        assertEquals("5", sent.getAsJsonArray("checkpoints").get(0).getAsJsonObject().get("cp_value").getAsString());
    }

    @Test
    public void draftIsSavedAndReopened() {
        IANewActivity form = newReport(CRANE);
        tap(form, 1, 1);
        ((EditText) field(form, true, 2).findViewById(R.id.EditText)).setText("Kran AS");
        form.findViewById(R.id.buttonSave).performClick();
        form.findViewById(R.id.buttonBack).performClick();

        // The draft appears in the report list reached with tapReport(master, 1, 0), and reopening
        // it must restore both the typed field and the one-tap thumb state.
        tapReport(master, 1, 0);
        IANewActivity reopened = open(IANewActivity.class);
        assertEquals("Kran AS", ((EditText) field(reopened, true, 2).findViewById(R.id.EditText)).getText().toString());
        ImageButton latch = (ImageButton) row(reopened, R.id.ListView, 1).findViewById(R.id.checkpoint);
        assertEquals(R.drawable.yes_selected, shadowOf(latch.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void sentReportIsStoredWithEveryFieldAndCheckpoint() throws Exception {
        IANewActivity form = completeCraneCheck();
        ((EditText) field(form, true, 4).findViewById(R.id.EditText)).setText("Ola\nKari");
        row(form, R.id.ListView, 1).performClick();
        Intent request = nextStarted(CheckpointNewActivity.class);
        CheckpointNewActivity screen = Robolectric.buildActivity(CheckpointNewActivity.class, request).setup().get();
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
        // "41" is the template's editor id; t3 was not typed here, so "Bygg AS" is the value the
        // form started with.
        assertEquals("41", sent.get("inspection").getAsString());
        assertEquals("Anna Berg", sent.get("t2").getAsString());
        assertEquals("Bygg AS", sent.get("t3").getAsString());
        assertEquals("202", sent.get("t4").getAsString());
        assertEquals("Ola<Br/>Kari", sent.get("t5").getAsString());
        assertEquals("Crane ok", sent.get("t7").getAsString());
        // Signatures are sent as a URL-encoded PNG data URI.
        assertTrue(sent.get("t8").getAsString().startsWith("data%3Aimage%2Fpng%3Bbase64"));
        assertEquals("yes", sent.getAsJsonArray("checkpoints").get(1).getAsJsonObject().get("cp_value").getAsString());
        String id = sent.get("id").getAsString();
        assertTrue(backend.files.containsKey("ia_" + id + "_checkpoint_401.jpg"));
        // Photos of checkpoint 401 are uploaded as ia_<id>_checkpoint_401.jpg for the first and _n
        // for the n-th, so after deleting the fifth of five the last one is _4 and _5 is never
        // uploaded.
        assertTrue(backend.files.containsKey("ia_" + id + "_checkpoint_401_4.jpg"));
        assertFalse(backend.files.containsKey("ia_" + id + "_checkpoint_401_5.jpg"));
        Report report = only(Report.class);
        // Upload 1 marks a report as sent, and attr1 keeps the id the server gave it.
        assertEquals(1, report.getUpload());
        assertEquals(id, report.getAttr1());
    }

    @Test
    public void mailVariantWritesThePdfAndTheMail() throws Exception {
        // This member property switches sending to the variant that offers both the web upload and
        // the mail.
        member("erik").addProperty("app_send_type", "Send to HSEQ Reports and e-mail");
        IANewActivity form = completeCraneCheck();
        form.findViewById(R.id.buttonSend).performClick();
        chooseWebAndMail();

        Intent mail = nextMail();
        assertEquals("Report from HSEQ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("boss@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Location : South yard"));
        Uri pdf = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The PDF attached to the mail is looked up in the "HSEQ Report" folder under the files
        // path by its file name.
        File file = new File(CommonUtil.getFilesPath(form) + "/HSEQ Report/" + pdf.getLastPathSegment());
        assertTrue(new PdfTextExtractor(new PdfReader(file.getPath())).getTextFromPage(1).contains("Location : South yard"));
        // The mail variant still uploads the report once.
        assertEquals(1, backend.list("inspections").size());
    }

    @Test
    public void sentReportIsCopied() {
        IANewActivity form = completeCraneCheck();
        sendAndWait(form);

        tapReport(master, 2, 0);
        IANewActivity sent = open(IANewActivity.class);
        // A sent report opens with its send button labelled copy; pressing it stores a new draft
        // with upload 0 and the same answers.
        assertEquals(sent.getString(R.string.copy), ((TextView) sent.findViewById(R.id.buttonSend)).getText().toString());
        sent.findViewById(R.id.buttonSend).performClick();
        // The copy completes on the main looper, which is idled for 600 ms before the store is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

        List<Report> reports = Entity.query(Report.class).orderBy("id").executeMulti();
        assertEquals(2, reports.size());
        assertEquals(1, reports.get(0).getUpload());
        assertEquals(0, reports.get(1).getUpload());
        assertEquals(4, checkpointsOf(reports.get(0)).size());
        assertEquals(1, (int) checkpointsOf(reports.get(1)).get(1).getCheckpoint());
        assertEquals(sent.getString(R.string.send), ((TextView) sent.findViewById(R.id.buttonSend)).getText().toString());
    }

    @Test
    public void draftIsDeleted() {
        IANewActivity form = newReport(CRANE);
        tap(form, 1, 1);
        form.findViewById(R.id.buttonSave).performClick();
        // The id is taken before deleting, so the checkpoint rows can still be looked up after the
        // report is gone.
        int id = only(Report.class).getId();
        form.findViewById(R.id.buttonBack).performClick();

        master.findViewById(R.id.buttonIndex2).performClick();
        master.findViewById(R.id.buttonEdit).performClick();
        ListView list = (ListView) master.findViewById(android.R.id.list);
        list.getAdapter().getView(0, null, list).findViewById(R.id.click_remove).performClick();
        // Deletion is confirmed with the negative button, and the report, its checkpoints and its
        // list row must all disappear.
        press(DialogInterface.BUTTON_NEGATIVE);

        assertTrue(Entity.query(Report.class).executeMulti().isEmpty());
        assertTrue(Entity.query(Checkpoint.class).executeCheckpointOrderBySort(id).isEmpty());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void reportKeptOfflineIsSentWhenTheModuleIsShownOnline() throws Exception {
        IANewActivity form = completeCraneCheck();
        network(false);
        form.findViewById(R.id.buttonSend).performClick();
        // Offline, the positive button keeps the report for later; it is stored with upload 2 and
        // nothing reaches iaAdd.
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("stored offline", form::isFinishing);
        assertEquals(2, only(Report.class).getUpload());
        assertTrue(backend.requests("iaAdd").isEmpty());

        network(true);
        // a failed send keeps it in the queue
        showAgainWithTheServerUnreachable(master, "SI");
        assertEquals(2, only(Report.class).getUpload());
        // Switching to another module and back to SI shows the module again online, which sends
        // the queued report and sets upload to 1.
        openModule(master, "QUICKREPORTS");
        openModule(master, "SI");
        waitFor("sent", () -> only(Report.class).getUpload() == 1);
        JsonObject sent = backend.list("inspections").get(0).getAsJsonObject();
        assertEquals("41", sent.get("inspection").getAsString());
        assertEquals("202", sent.get("t4").getAsString());
    }

    @Test
    public void quickReportFromACheckpointOpensPrefilled() {
        IANewActivity form = newReport(CRANE);
        String date = ((EditText) field(form, true, 0).findViewById(R.id.EditText)).getText().toString();
        ((Spinner) field(form, true, 3).findViewById(R.id.spinner)).setSelection(2);
        row(form, R.id.ListView, 1).performClick();
        CheckpointNewActivity screen = open(CheckpointNewActivity.class);
        ((EditText) screen.findViewById(R.id.editTextComments)).setText("Latch bent");
        screen.findViewById(R.id.buttonQuickReports).performClick();
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview)).performItemClick(null, 0, 0);

        Intent quick = nextStarted(QuickReportActivity.class);
        // The description joins the template title, the checkpoint text and the typed comment with
        // newlines, and the template and checkpoint editor ids travel along.
        assertEquals("Crane daily check\nHook latch works\nLatch bent", quick.getStringExtra("describe"));
        assertEquals("41", quick.getStringExtra("checklistEditorId"));
        assertEquals("401", quick.getStringExtra("checkpointEditorId"));
        QuickReportActivity report = Robolectric.buildActivity(QuickReportActivity.class, quick).setup().get();
        // The quick report must show the chosen location, the form's date and the description.
        assertTrue(shows(report.getWindow().getDecorView(), "South yard"));
        assertTrue(shows(report.getWindow().getDecorView(), date));
        assertTrue(shows(report.getWindow().getDecorView(), quick.getStringExtra("describe")));
    }

    @Test
    public void reportWithoutTheMandatorySignatureIsRefused() {
        IANewActivity form = newReport(CRANE);
        tap(form, 1, 1);
        tap(form, 2, 1);
        ((Spinner) field(form, true, 3).findViewById(R.id.spinner)).setSelection(2);
        ((Spinner) field(form, true, 5).findViewById(R.id.spinner)).setSelection(1);
        ((EditText) field(form, false, 0).findViewById(R.id.EditText)).setText("Crane ok");
        field(form, false, 1).findViewById(R.id.buttonAdd).performClick();
        Intent request = nextStarted(SignActivity.class);
        SignActivity pad = Robolectric.buildActivity(SignActivity.class, request).setup().get();
        // Leaving the pad without drawing leaves the mandatory signature empty.
        pad.findViewById(R.id.buttonBack).performClick();
        finishInto(form, request, pad);
        form.findViewById(R.id.buttonSend).performClick();

        // Sending then stops with the empty_message toast, makes no iaAdd request and leaves the
        // form open.
        assertEquals(form.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("iaAdd").isEmpty());
        assertFalse(form.isFinishing());
    }
}
