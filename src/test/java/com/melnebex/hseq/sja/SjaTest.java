/*
 * Exercises the SJA module end to end. The list's create rows open SJA or QRA forms, the forms are
 * filled through their child screens (large-text editor, signature pad, subtask editor, risk
 * selector), and the results are checked in the local ormdroid store and in the backend's recorded
 * lists and files. Started screens are not run by themselves, so each helper takes the started
 * intent, builds that activity, drives it, and hands its result back to the waiting form through
 * returnTo, which pauses and resumes the form around the result. The form's controller is kept in
 * a field so that later helpers can do this.
 */
package com.melnebex.hseq.sja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.mobeta.android.dslv.DragSortListView;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/** The SJA module: SJA and QRA forms, their subtasks, drafts, sending and the offline queue. */
public class SjaTest extends BackendTest {

    /**
     * Set by openModule; tests use it to return to the list (buttonIndex2) and to toggle edit
     * mode.
     */
    private MasterActivity master;
    /**
     * Controller of the last SJA or QRA form opened through open; returnTo pauses and resumes it,
     * so a form must be opened with open before any result is returned to it.
     */
    private ActivityController<? extends SJAActivity> form;

    @Test
    public void newRowsOpenSjaAndQraForms() {
        DragSortListView list = openModule();
        // Row 0 starts a new SJA; only the started intent is taken here, and the form is not
        // built.
        row(list, 0).performClick();
        nextStarted(SJAActivity.class);
        row(list, 1).performClick();
        QRAActivity qra = open(nextStarted(QRAActivity.class), QRAActivity.class);
        assertEquals(qra.getString(R.string.QRATitle), text(qra, R.id.tvTitle));
        text(qra, R.id.editTextProjectName, "Roof");
        // Back stores the form as a draft: upload -1 marks an unsent draft, set apart from 0 (kept
        // offline for sending) and 1 (sent) in the later tests.
        qra.findViewById(R.id.buttonBack).performClick();
        SJA stored = only(SJA.class);
        assertTrue(stored.isQRA());
        assertEquals(-1, stored.getUpload());
        // buttonIndex2 shows the list again; the draft is now row 0, and reopening it starts a
        // QRAActivity that carries the stored SJA as its "sja" extra.
        master.findViewById(R.id.buttonIndex2).performClick();
        row(list, 0).performClick();
        assertEquals(stored.getId(), ((SJA) nextStarted(QRAActivity.class).getSerializableExtra("sja")).getId());
    }

    @Test
    public void headerAndSignaturesAreKeptInADraftAndReopened() {
        DragSortListView list = openModule();
        SJAActivity a = newForm(list, 0);
        a.findViewById(R.id.editTextPartiSJA).performClick();
        // The participants field opens LargeTextActivity, and the form shows the "value" string
        // from that activity's result.
        Intent large = nextStarted(LargeTextActivity.class);
        returnTo(a, large, Activity.RESULT_OK, new Intent().putExtra("value", "Ola, Kari"));
        fillHeader(a);
        sign(a, R.id.buttonAdd1);
        sign(a, R.id.buttonAdd2);
        a.findViewById(R.id.buttonBack).performClick();

        master.findViewById(R.id.buttonIndex2).performClick();
        assertEquals(1, list.getInputAdapter().getCount());
        row(list, 0).performClick();
        SJAActivity again = open(nextStarted(SJAActivity.class), SJAActivity.class);
        assertEquals("Ola, Kari", text(again, R.id.editTextPartiSJA));
        assertEquals("Bridge", text(again, R.id.editTextProjectName));
        assertEquals("Lift beams", text(again, R.id.editTextMainTask));
        assertEquals("Done safely", text(again, R.id.editTextConclusion));
        assertEquals("Anna Berg", text(again, R.id.editTextNameOfPerson));
        // Spinner position 2, set in fillHeader, is stored as location "202" (asserted below), so
        // the spinner's entries and the stored code must stay in step.
        assertEquals(2, ((Spinner) again.findViewById(R.id.sp_location)).getSelectedItemPosition());
        assertTrue(((RadioButton) again.findViewById(R.id.YesRadioButton)).isChecked());
        SJA stored = only(SJA.class);
        assertEquals("202", stored.getLocation());
        // Signature files sit under the app files path, under the name the SJA keeps for them.
        assertTrue(new File(CommonUtil.getFilesPath(a) + stored.getSignature2()).length() > 0);
    }

    @Test
    public void subtasksAreAddedEditedReorderedAndDeleted() {
        SJAActivity a = newForm(openModule(), 0);
        // The third argument is the selector button for the risk value; each call adds one row to
        // the subtask list in this order.
        addSubtask(a, "Lift", R.id.buttonStop1);
        addSubtask(a, "Carry", R.id.buttonOK1);
        addSubtask(a, "Mount", R.id.buttonThink2);
        DragSortListView risks = a.findViewById(android.R.id.list);
        assertEquals(3, risks.getInputAdapter().getCount());

        // Row 1 is "Carry", the second subtask added.
        row(risks, 1).performClick();
        SJASubTaskActivity edit = open(nextStarted(SJASubTaskActivity.class), SJASubTaskActivity.class);
        assertEquals("Carry", text(edit, R.id.editTextSubtask));
        text(edit, R.id.editTextDesc, "Two people carry");
        // The asserts below show that buttonOK1 and buttonOK2 both give value 1; buttonThink2
        // gives 2 (Mount, checked at the end).
        chooseRisk(edit, R.id.buttonNewRiskValue, R.id.buttonOK2);
        edit.findViewById(R.id.buttonBack).performClick();
        // The subtask screen was not opened for the form's controller, so returnTo with no request
        // only pauses and resumes the form, which reloads its list.
        returnTo(a, null, 0, null);
        Risk carry = risks().get(1);
        assertEquals("Two people carry", carry.getDesc());
        assertEquals(1, carry.getRiskValue());
        assertEquals(1, carry.getNewRiskValue());

        // dragging the first row below the third
        ((DragSortListView.DropListener) risks.getInputAdapter()).drop(0, 2);
        // drop(0, 2) moves Lift from position 0 to 2; the next two asserts check that the shown
        // titles and the stored sort order agree.
        assertEquals("[Carry, Mount, Lift]", titles(risks));
        assertEquals("[Carry, Mount, Lift]", subtasks(risks()));

        // Edit mode gives each row its click_remove control.
        a.findViewById(R.id.buttonEdit).performClick();
        row(risks, 0).findViewById(R.id.click_remove).performClick();
        // The delete is confirmed with the negative button. Afterwards Mount, with risk value 2,
        // is first.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[Mount, Lift]", subtasks(risks()));
        assertEquals(2, risks().get(0).getRiskValue());
    }

    @Test
    public void sentSjaIsStoredWithSubtasksAndSignatures() {
        SJAActivity a = newForm(openModule(), 0);
        fillHeader(a);
        sign(a, R.id.buttonAdd1);
        sign(a, R.id.buttonAdd2);
        addSubtask(a, "Lift", R.id.buttonOK3);
        a.findViewById(R.id.buttonSend).performClick();
        // Sending completes later, so the test waits until the only stored SJA reaches upload 1.
        waitFor("the sent SJA", () -> only(SJA.class).getUpload() == 1);

        JsonObject sent = backend.list("sja").get(0).getAsJsonObject();
        assertEquals("sja", sent.get("kind").getAsString());
        assertEquals("Bridge", sent.get("project_name").getAsString());
        assertEquals("Lift beams", sent.get("main_task").getAsString());
        assertEquals("202", sent.get("location").getAsString());
        assertEquals("Yes", sent.get("risk_acceptable").getAsString());
        JsonObject subtask = sent.getAsJsonArray("subtasks").get(0).getAsJsonObject();
        assertEquals("Lift", subtask.get("title").getAsString());
        // The value picked with buttonOK3 is sent as the word "green", not as a number.
        assertEquals("green", subtask.get("risk_value").getAsString());
        String id = sent.get("id").getAsString();
        // Each signature is uploaded as its own file, named after the report kind, the server's id
        // and the slot.
        assertTrue(backend.files.containsKey("sja_" + id + "_sign1.jpg"));
        assertTrue(backend.files.containsKey("sja_" + id + "_sign2.jpg"));
        assertEquals(a.getString(R.string.successToDatabase), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void qraSentWithMailWritesPdfAndMailIntent() {
        // With this send type, Send first shows a channel picker, and ll_webmail in it chooses
        // mail.
        member("anna").addProperty("app_send_type", "Send to HSEQ Reports and e-mail");
        SJAActivity a = newForm(openModule(), 1);
        text(a, R.id.editTextProjectName, "Roof");
        text(a, R.id.editTextConclusion, "Fine");
        text(a, R.id.editTextMainTask, "Windy");
        a.findViewById(R.id.YesRadioButton).performClick();
        sign(a, R.id.buttonAdd1);
        addSubtask(a, "Climb", R.id.buttonOK1);
        a.findViewById(R.id.buttonSend).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.ll_webmail).performClick();
        waitFor("the sent QRA", () -> only(SJA.class).getUpload() == 1);

        JsonObject sent = backend.list("sja").get(0).getAsJsonObject();
        assertEquals("qra", sent.get("kind").getAsString());
        // For a QRA the main-task field is sent as "comments", and the subtask title as
        // "process_step".
        assertEquals("Windy", sent.get("comments").getAsString());
        assertEquals("Climb", sent.getAsJsonArray("subtasks").get(0).getAsJsonObject().get("process_step").getAsString());
        assertTrue(backend.files.containsKey("qra_" + sent.get("id").getAsString() + "_sign1.jpg"));
        // The PDF is named after the project name plus " sja.pdf" and is written in the HSEQ
        // Report folder.
        File pdf = new File(CommonUtil.getFilesPath(a) + "/HSEQ Report/Roof sja.pdf");
        assertTrue(pdf.length() > 0);
        Intent mail = nextMail();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The space in the file name is percent-encoded in the attachment URI.
        assertTrue(streams.get(0).toString().endsWith("Roof%20sja.pdf"));
    }

    @Test
    public void draftIsDeletedInEditMode() {
        DragSortListView list = openModule();
        SJAActivity a = newForm(list, 0);
        text(a, R.id.editTextProjectName, "Bridge");
        sign(a, R.id.buttonAdd1);
        addSubtask(a, "Lift", R.id.buttonOK1);
        a.findViewById(R.id.buttonBack).performClick();
        // The signature path is kept so the test can check that deleting the draft removes the
        // file.
        File signature = new File(CommonUtil.getFilesPath(a) + only(SJA.class).getSignature1());
        assertTrue(signature.exists());

        master.findViewById(R.id.buttonIndex2).performClick();
        master.findViewById(R.id.buttonEdit).performClick();
        row(list, 0).findViewById(R.id.click_remove).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        // Deleting the draft also removes its Risk rows and its signature file.
        assertEquals(0, Entity.query(SJA.class).executeMulti().size());
        assertEquals(0, Entity.query(Risk.class).executeMulti().size());
        assertFalse(signature.exists());
        assertEquals(0, list.getInputAdapter().getCount());
    }

    @Test
    public void reportKeptOfflineIsSentWhenModuleIsShownOnline() throws Exception {
        SJAActivity a = newForm(openModule(), 0);
        fillHeader(a);
        sign(a, R.id.buttonAdd1);
        // Offline, Send asks whether to keep the report; the positive button keeps it, and the
        // form finishes with upload 0 and nothing sent.
        network(false);
        a.findViewById(R.id.buttonSend).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the kept SJA", () -> a.isFinishing());
        assertEquals(0, only(SJA.class).getUpload());
        assertEquals(0, backend.list("sja").size());

        network(true);
        // a failed send keeps it in the queue
        showAgainWithTheServerUnreachable(master, "SJA");
        // The report is still 0 after the failed attempt, so it stays queued.
        assertEquals(0, only(SJA.class).getUpload());
        // Showing another module and then SJA again makes the list send the queued report now that
        // the server answers.
        openModule(master, "QUICKREPORTS");
        openModule(master, "SJA");
        waitFor("the queued SJA", () -> only(SJA.class).getUpload() == 1);
        assertEquals("Bridge", backend.list("sja").get(0).getAsJsonObject().get("project_name").getAsString());
        String id = backend.list("sja").get(0).getAsJsonObject().get("id").getAsString();
        assertTrue(backend.files.containsKey("sja_" + id + "_sign1.jpg"));
    }

    @Test
    public void reportMissingARequiredFieldIsRefused() {
        SJAActivity a = newForm(openModule(), 0);
        fillHeader(a);
        sign(a, R.id.buttonAdd1);
        // An empty conclusion is enough to refuse the send with empty_message.
        text(a, R.id.editTextConclusion, "");
        a.findViewById(R.id.buttonSend).performClick();
        assertEquals(a.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        text(a, R.id.editTextConclusion, "Done safely");
        // -1 skips the risk choice, so the subtask has no risk values and the send is refused
        // again.
        addSubtask(a, "Lift", -1);
        // Resetting makes the next assert read the toast from the second send, not the first.
        ShadowToast.reset();
        a.findViewById(R.id.buttonSend).performClick();
        assertEquals(a.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        // No add_sja request was made, and the draft keeps upload -1.
        assertTrue(backend.requests("add_sja").isEmpty());
        assertEquals(-1, only(SJA.class).getUpload());
    }

    // ---- helpers ----

    /** The form pauses while another screen is on top and gets its result before resuming. */
    private void returnTo(SJAActivity a, Intent request, int resultCode, Intent result) {
        // The form is paused first because a result is delivered before the activity that asked
        // for it resumes.
        form.pause();
        if (request != null) {
            shadowOf(a).receiveResult(request, resultCode, result);
        }
        form.resume();
    }

    private DragSortListView openModule() {
        master = openMaster("anna", "hseq2026");
        // the name the user gives in the settings, which a new report needs
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        sph.commit();
        openModule(master, "SJA");
        // The list view of the opened module is the DragSortListView that the tests read rows
        // from.
        return master.findViewById(android.R.id.list);
    }

    /** The row view the list's own adapter makes for a position, with its click handlers. */
    private static View row(DragSortListView list, int position) {
        // Builds a fresh row through the adapter, so its click listeners are the ones the adapter
        // sets.
        return list.getInputAdapter().getView(position, null, list);
    }

    /** Taps a "create new" row (0 SJA, 1 QRA) and opens the form it starts. */
    private SJAActivity newForm(DragSortListView list, int position) {
        row(list, position).performClick();
        // Position 0 starts an SJA form and position 1 a QRA form; QRAActivity is a subtype of
        // SJAActivity, so both fit the return type.
        Class<? extends SJAActivity> type = position == 0 ? SJAActivity.class : QRAActivity.class;
        return open(nextStarted(type), type);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent, Class<T> type) {
        // setup takes the activity through create, start, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Only SJA forms are stored, so opening a subtask screen through open never replaces the
        // form that returnTo acts on.
        if (controller.get() instanceof SJAActivity) {
            form = (ActivityController<? extends SJAActivity>) controller;
        }
        return controller.get();
    }

    private static void fillHeader(SJAActivity a) {
        text(a, R.id.editTextProjectName, "Bridge");
        text(a, R.id.editTextMainTask, "Lift beams");
        text(a, R.id.editTextConclusion, "Done safely");
        ((Spinner) a.findViewById(R.id.sp_location)).setSelection(2);
        // Idling runs the spinner's selection callback before the radio click, so the location is
        // set when the form next saves.
        shadowOf(Looper.getMainLooper()).idle();
        a.findViewById(R.id.YesRadioButton).performClick();
    }

    /** Draws a stroke on the signature pad started by the button and hands its result back. */
    private void sign(SJAActivity a, int addButton) {
        SignActivity pad = signPad(a.findViewById(addButton));
        // The pad's own result code and intent are passed back, as the form would receive them.
        returnTo(a, pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
    }

    /** Adds a subtask with a title, a description and (unless riskButton is -1) a risk value. */
    private void addSubtask(SJAActivity a, String title, int riskButton) {
        a.findViewById(R.id.buttonAddSubTask).performClick();
        // The subtask screen's start intent is kept so its result can be matched to this request.
        Intent request = nextStarted(SJASubTaskActivity.class);
        SJASubTaskActivity sub = Robolectric.buildActivity(SJASubTaskActivity.class, request).setup().get();
        text(sub, R.id.editTextSubtask, title);
        text(sub, R.id.editTextDesc, title + " hazards");
        if (riskButton != -1) {
            // The first risk value is picked, then a measure and the No answer are filled in, and
            // then a new risk value of 1 is picked.
            chooseRisk(sub, R.id.buttonRiskValue, riskButton);
            text(sub, R.id.editTextWhichActions, "Use a crane");
            sub.findViewById(R.id.NoRadioButton).performClick();
            chooseRisk(sub, R.id.buttonNewRiskValue, R.id.buttonOK1);
        }
        sub.findViewById(R.id.buttonBack).performClick();
        // Back on the subtask screen sets the result that is handed to the form here.
        returnTo(a, request, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
    }

    private static void chooseRisk(SJASubTaskActivity sub, int valueButton, int selectorButton) {
        sub.findViewById(valueButton).performClick();
        Intent request = nextStarted(SJARiskSelectorActivity.class);
        SJARiskSelectorActivity selector = Robolectric.buildActivity(SJARiskSelectorActivity.class, request).setup().get();
        selector.findViewById(selectorButton).performClick();
        // The subtask screen is not paused, so the selector's result is delivered to it directly.
        shadowOf(sub).receiveResult(request, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void text(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    private static List<Risk> risks() {
        // The risks of the only stored SJA, as executeOrderBySort returns them for its id; the
        // drag and delete checks compare against this order.
        return Entity.query(Risk.class).executeOrderBySort(only(SJA.class).getId());
    }

    private static String subtasks(List<Risk> risks) {
        List<String> out = new ArrayList<>();
        for (Risk r : risks) {
            out.add(r.getSubtask());
        }
        return out.toString();
    }

    private static String titles(DragSortListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getInputAdapter().getCount(); i++) {
            // Builds each row through the adapter instead of reading the list's children, so rows
            // that are not laid out still count.
            out.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        }
        return out.toString();
    }
}
