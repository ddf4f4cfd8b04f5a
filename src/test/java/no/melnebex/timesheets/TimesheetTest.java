/*
 * Exercises the timesheet module: the sidebar list of open and sent sheets, creating and editing a
 * sheet, its entries and their split into normal and overtime minutes, clearing, signing, the
 * per-sheet and global recaps, and sending to the backend or by mail. The settings written by
 * loginWithSettings fill the header of every new sheet and the default entry times. storeSheet and
 * storeEntry write rows straight into the ormdroid store, so a test can start from a known state
 * without going through the screens. Screens are built from the intents they would be started
 * with, and the main looper is idled after each step so that posted work runs before the asserts.
 */
package no.melnebex.timesheets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.roscopeco.ormdroid.Entity;
import com.roscopeco.ormdroid.Query;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.model.Timesheet;
import no.melnebex.model.TimesheetItem;
import no.melnebex.utils.CommonUtil;
import no.melnebex.utils.SharedPreferencesHelper;

/** Timesheets from the sidebar module TIMESHEETS. */
public class TimesheetTest extends BackendTest {

    private MasterActivity master;
    /**
     * Kept so that a test can change a setting after login and commit it.
     */
    private SharedPreferencesHelper sph;

    @Rule
    public final TestRule spinners = realSpinnerSelection();

    /** Logs anna in with her settings filled (name, company, employee no., department, day 07:00-15:30). */
    private void loginWithSettings() {
        master = openMaster("anna", "hseq2026");
        sph = new SharedPreferencesHelper(master);
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Berg Elektro AS");
        sph.putValue(SharedPreferencesHelper.SETTING8, "E-17");
        sph.putValue(SharedPreferencesHelper.SETTING9, "Installation");
        // Times are minutes after midnight: 7 × 60 = 420 is 07:00, and 15 × 60 + 30 = 930 is
        // 15:30. New entries open with these start and end times.
        sph.putInt(SharedPreferencesHelper.SETTING10, 420);
        sph.putInt(SharedPreferencesHelper.SETTING11, 930);
        sph.commit();
    }

    /** Opens TIMESHEETS from the sidebar; returns the list fragment's view. */
    private View openList() {
        openModule(master, "TIMESHEETS");
        // The list is found by its fragment type among all the activity's fragments; the test
        // fails if none is a TimesheetListFragment.
        for (Fragment f : master.getSupportFragmentManager().getFragments()) {
            if (f instanceof TimesheetListFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no timesheet list");
    }

    private static void idle() {
        // Idling for 100 ms of looper time also runs work posted with a short delay, not only work
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps New on the list and opens the sheet it starts. */
    private ActivityController<TimesheetActivity> newSheet(View list) {
        list.findViewById(R.id.newTimesheet).performClick();
        // The New tap only records a start intent, and the sheet is built from it.
        return open(nextStarted(TimesheetActivity.class));
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Idles after setup so that work posted while the screen starts is done before it is used.
        idle();
        return c;
    }

    private static ActivityController<TimesheetActivity> open(Intent intent) {
        return open(TimesheetActivity.class, intent);
    }

    private static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based as in Calendar, so month 2 shows as "03" in the field.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(View field, int hour, int minute) {
        field.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        // The dialog's positive button is what writes the picked time back into the field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** A stored entry of the sheet with its minutes already split, as the entry screen leaves it. */
    private TimesheetItem storeEntry(int sheetId, int typeOfWork, int timeType, int normal, int ot50, int ot100) {
        TimesheetItem e = new TimesheetItem();
        e.init(sheetId, "", master, null);
        e.setTypeOfWork(typeOfWork);
        e.setTimeType(timeType);
        // A lunch deduction of 2 is sent as "No" (see the send test), while the yes button stores
        // 1.
        e.setDeductLunch(2);
        // Total minutes are split into hours and a minute remainder: 450 gives 7 h and 30 m.
        e.setNormalWorkingHours(normal / 60);
        e.setNormalWorkingMinutes(normal % 60);
        e.setOvertime50WorkingHours(ot50 / 60);
        e.setOvertime50lWorkingMinutes(ot50 % 60);
        e.setOvertime100WorkingHours(ot100 / 60);
        e.setOvertime100WorkingMinutes(ot100 % 60);
        e.save();
        return e;
    }

    private Timesheet storeSheet(int sent, String sentTimestamp) {
        Timesheet t = new Timesheet();
        t.init(sph);
        t.setSent(sent);
        t.setSentTimestamp(sentTimestamp);
        t.save();
        // Returns the row with the highest id, the one just saved, so the caller gets its stored
        // id.
        List<Timesheet> all = Entity.query(Timesheet.class).orderBy("id").executeMulti();
        return all.get(all.size() - 1);
    }

    private static List<TimesheetItem> entriesOf(long sheetId) {
        // An entry belongs to a sheet through its indexOfTimesheet column.
        return Entity.query(TimesheetItem.class).where(Query.eql("indexOfTimesheet", sheetId)).executeMulti();
    }

    private static Timesheet sheet(long id) {
        return Entity.query(Timesheet.class).where(Query.eql("id", id)).execute();
    }

    @Test
    public void listShowsOpenAndSentSheets() {
        loginWithSettings();
        // An open sheet has sent 0 and timestamp "-1", while a sent sheet has sent 1 and a
        // millisecond timestamp.
        storeSheet(0, "-1");
        Timesheet sent = storeSheet(1, "1767700000000");
        sent.setName("Per Sent");
        sent.save();
        ListView list = (ListView) openList().findViewById(R.id.listView);
        // Two sheets give four rows: the open sheet at 1, the completed header at 2 and the sent
        // sheet at 3, which leaves position 0 above the open sheet.
        assertEquals(4, list.getAdapter().getCount());
        View header = list.getAdapter().getView(2, null, list);
        assertEquals(master.getString(R.string.timesheet_list_completed), ((TextView) header.findViewById(R.id.title)).getText().toString());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Anna Berg", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The open sheet's subtitle is the employee number from SETTING8.
        assertEquals("E-17", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        row = list.getAdapter().getView(3, null, list);
        assertEquals("Per Sent", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.timesheet_checkmark,
                shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        // Tapping the sent sheet starts the sheet screen with its id in the "timesheetId" extra.
        list.performItemClick(row, 3, list.getAdapter().getItemId(3));
        assertEquals(sent.getId(), nextStarted(TimesheetActivity.class).getLongExtra("timesheetId", 0));
    }

    @Test
    public void newSheetIsRefusedUntilTheNameIsSet() {
        loginWithSettings();
        // An empty last name is enough to refuse a new sheet.
        sph.putValue(SharedPreferencesHelper.SETTING2, "");
        sph.commit();
        View list = openList();
        list.findViewById(R.id.newTimesheet).performClick();
        idle();
        assertEquals(master.getString(R.string.PleaseSettingFirst),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The refusal comes before any Timesheet row is stored.
        assertTrue(Entity.query(Timesheet.class).executeMulti().isEmpty());

        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        sph.commit();
        TimesheetActivity sheet = newSheet(list).get();
        // The header is filled from the settings, with first and last name joined by a space.
        assertEquals("Anna Berg", text(sheet, R.id.editTextName));
        assertEquals("Berg Elektro AS", text(sheet, R.id.editTextCompany));
        assertEquals("E-17", text(sheet, R.id.editTextEmployee));
        assertEquals("Installation", text(sheet, R.id.editTextDepartment));
        assertEquals(1, Entity.query(Timesheet.class).executeMulti().size());
    }

    @Test
    public void editTheHeaderAndDates() {
        loginWithSettings();
        ActivityController<TimesheetActivity> c = newSheet(openList());
        TimesheetActivity sheet = c.get();
        ((EditText) sheet.findViewById(R.id.editTextDepartment)).setText("Service");
        // Period start, period end and sheet date are each set through their date dialog.
        pickDate(sheet.findViewById(R.id.editTextPeriodStart), 2026, 2, 2);
        pickDate(sheet.findViewById(R.id.editTextPeriodEnd), 2026, 2, 15);
        pickDate(sheet.findViewById(R.id.editTextDate), 2026, 2, 16);
        assertEquals("02.03.2026", text(sheet, R.id.editTextPeriodStart));
        sheet.findViewById(R.id.buttonBack).performClick();
        // Back saves the sheet and finishes the screen.
        assertTrue(sheet.isFinishing());
        // The open sheet's id is read from the static TimesheetActivity.timesheetId.
        Timesheet saved = sheet(TimesheetActivity.timesheetId);
        assertEquals("Service", saved.getDepartment());
        Calendar day = Calendar.getInstance();
        // Period end and date are stored as epoch-millisecond strings; Calendar.MONTH gives back
        // the zero-based month that was picked.
        day.setTimeInMillis(Long.parseLong(saved.getPeriodEnd()));
        assertEquals("2026-2-15", day.get(Calendar.YEAR) + "-" + day.get(Calendar.MONTH) + "-" + day.get(Calendar.DAY_OF_MONTH));
        day.setTimeInMillis(Long.parseLong(saved.getDate()));
        assertEquals(16, day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void addAndEditEntriesSplitTheHours() {
        loginWithSettings();
        ActivityController<TimesheetActivity> c = newSheet(openList());
        TimesheetActivity sheet = c.get();
        sheet.findViewById(R.id.addNewEntry).performClick();
        TimesheetEntryActivity entry = open(TimesheetEntryActivity.class, nextStarted(TimesheetEntryActivity.class)).get();
        // These defaults come from SETTING10 and SETTING11 (420 and 930 minutes).
        assertEquals("07:00", text(entry, R.id.editTextStartingTime));
        assertEquals("15:30", text(entry, R.id.editTextEndingTime));
        select((Spinner) entry.findViewById(R.id.spinnerTypeOfWork), 1);
        Spinner timeType = (Spinner) entry.findViewById(R.id.spinnerTimeType);
        // The time-type spinner has four items, and position 2 is "Overtime 50 %".
        assertEquals(4, timeType.getAdapter().getCount());
        assertEquals("Overtime 50 %", timeType.getAdapter().getItem(2));
        select(timeType, 2);
        entry.findViewById(R.id.rb_yes_lunch).performClick();
        // 07:00 to 17:30 is 10 h 30 m. With lunch deducted the sheet shows 10h 0m, so 30 minutes
        // come off and, with this time type, all of it counts as 50 % overtime and none as normal.
        pickTime(entry.findViewById(R.id.editTextEndingTime), 17, 30);
        entry.findViewById(R.id.buttonConfirm).performClick();
        assertTrue(entry.isFinishing());
        // The sheet reloads its entries and totals when it resumes, so it is paused and resumed
        // after each entry screen closes.
        c.pause().resume();
        idle();
        assertEquals("10h 0m", text(sheet, R.id.summaryOvertime50));
        assertEquals("0h 0m", text(sheet, R.id.summaryNormal));

        // customer work, invoiced, at 100 %
        ViewGroup rows = (ViewGroup) sheet.findViewById(R.id.entriesContainer);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        entry = open(TimesheetEntryActivity.class, nextStarted(TimesheetEntryActivity.class)).get();
        // The customer fields stay hidden for type of work 1 and appear when type 2 is picked.
        assertEquals(View.GONE, entry.findViewById(R.id.LinearLayoutCustomer).getVisibility());
        select((Spinner) entry.findViewById(R.id.spinnerTypeOfWork), 2);
        assertEquals(View.VISIBLE, entry.findViewById(R.id.LinearLayoutCustomer).getVisibility());
        ((EditText) entry.findViewById(R.id.editTextCustomer)).setText("Fjord Bygg AS");
        ((EditText) entry.findViewById(R.id.editTextProject)).setText("Harbour");
        // Ticking invoiced shows the material-cost and driving fields.
        entry.findViewById(R.id.checkboxInvoiced).performClick();
        assertEquals(View.VISIBLE, entry.findViewById(R.id.LinearLayoutMaterial).getVisibility());
        ((EditText) entry.findViewById(R.id.editTextMaterial)).setText("120.5");
        ((EditText) entry.findViewById(R.id.editTextDriving)).setText("35");
        // Time type 3 moves the same 10 h from 50 % to 100 % overtime.
        select((Spinner) entry.findViewById(R.id.spinnerTimeType), 3);
        entry.findViewById(R.id.buttonConfirm).performClick();
        c.pause().resume();
        idle();
        assertEquals("0h 0m", text(sheet, R.id.summaryOvertime50));
        assertEquals("10h 0m", text(sheet, R.id.summaryOvertime100));
        TimesheetItem saved = entriesOf(TimesheetActivity.timesheetId).get(0);
        // The two 1s are the invoiced flag and the lunch deduction chosen with the yes button.
        assertEquals("Fjord Bygg AS|Harbour|1|120.5|35|1", saved.getCustomer() + "|" + saved.getProject() + "|"
                + saved.getShouldBeInvoiced() + "|" + saved.getMaterialCosts() + "|" + saved.getDriving() + "|" + saved.getDeductLunch());
        assertTrue(saved.isCompleted());

        // an emptied cost field is saved as none
        ((ViewGroup) sheet.findViewById(R.id.entriesContainer)).getChildAt(0).performClick();
        entry = open(TimesheetEntryActivity.class, nextStarted(TimesheetEntryActivity.class)).get();
        ((EditText) entry.findViewById(R.id.editTextMaterial)).setText("");
        entry.findViewById(R.id.buttonConfirm).performClick();
        // The entry is read from the store, not the screen: the emptied material field is saved as
        // 0.
        assertEquals(0f, entriesOf(TimesheetActivity.timesheetId).get(0).getMaterialCosts(), 0f);
    }

    @Test
    public void deleteEntriesFromTheEntryOrInEditMode() {
        loginWithSettings();
        Timesheet stored = storeSheet(0, "-1");
        // 480 + 60 minutes of normal time give the 9h 0m summary.
        storeEntry(stored.getId(), 1, 1, 480, 0, 0);
        storeEntry(stored.getId(), 1, 1, 60, 0, 0);
        ActivityController<TimesheetActivity> c = open(new Intent(master, TimesheetActivity.class)
                .putExtra("timesheetId", (long) stored.getId()));
        TimesheetActivity sheet = c.get();
        ViewGroup rows = (ViewGroup) sheet.findViewById(R.id.entriesContainer);
        assertEquals("9h 0m", text(sheet, R.id.summaryNormal));
        rows.getChildAt(0).performClick();
        TimesheetEntryActivity entry = open(TimesheetEntryActivity.class, nextStarted(TimesheetEntryActivity.class)).get();
        entry.findViewById(R.id.buttonDelete).performClick();
        // The delete from the entry screen is confirmed with the positive button.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(entry.isFinishing());
        c.pause().resume();
        idle();
        assertEquals(1, rows.getChildCount());
        assertEquals(1, entriesOf(stored.getId()).size());

        // Edit mode shows each row's remove control. That control deletes at once, with no dialog,
        // and the second click leaves edit mode.
        sheet.findViewById(R.id.buttonEdit).performClick();
        View remove = rows.getChildAt(0).findViewById(R.id.remove);
        assertEquals(View.VISIBLE, remove.getVisibility());
        remove.performClick();
        sheet.findViewById(R.id.buttonEdit).performClick();
        assertEquals(0, rows.getChildCount());
        assertTrue(entriesOf(stored.getId()).isEmpty());
        // The summary is recomputed from the entries that remain, here none.
        assertEquals("0h 0m", text(sheet, R.id.summaryNormal));
    }

    /** A sheet ready to send: header, a complete customer-work entry and a signature file. */
    private Timesheet storeReadySheet() throws Exception {
        Timesheet t = storeSheet(0, "-1");
        // Type of work 2 is customer work, so the customer and project are set next to make the
        // entry complete.
        TimesheetItem e = storeEntry(t.getId(), 2, 1, 450, 0, 0);
        e.setCustomer("Fjord Bygg AS");
        e.setProject("Harbour");
        e.save();
        // A small JPEG is written under the files path with the name the sheet keeps, as the
        // signature pad would leave it.
        Bitmap bitmap = Bitmap.createBitmap(30, 10, Bitmap.Config.ARGB_8888);
        String name = "timesheet_" + t.getId() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(CommonUtil.getFilesPath(master) + name)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        t.setSignature(name);
        t.save();
        return t;
    }

    private ActivityController<TimesheetActivity> openSheet(Timesheet t) {
        return open(new Intent(master, TimesheetActivity.class).putExtra("timesheetId", (long) t.getId()));
    }

    @Test
    public void clearTheSheet() throws Exception {
        loginWithSettings();
        Timesheet stored = storeReadySheet();
        TimesheetActivity sheet = openSheet(stored).get();
        ((EditText) sheet.findViewById(R.id.editTextName)).setText("Someone else");
        // The positive button confirms the clear: the header is reset from the settings and the
        // period and entries are emptied.
        sheet.findViewById(R.id.buttonClear).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Anna Berg", text(sheet, R.id.editTextName));
        assertEquals("", text(sheet, R.id.editTextPeriodStart));
        assertEquals(0, ((ViewGroup) sheet.findViewById(R.id.entriesContainer)).getChildCount());
        assertTrue(entriesOf(stored.getId()).isEmpty());
        sheet.findViewById(R.id.buttonBack).performClick();
        // The cleared signature reaches the store only when Back saves the sheet.
        assertNull(sheet(stored.getId()).getSignature());
    }

    @Test
    public void signTheSheet() {
        loginWithSettings();
        TimesheetActivity sheet = newSheet(openList()).get();
        SignActivity sign = signPad(sheet.findViewById(R.id.buttonAddSignature));
        String name = "timesheet_" + TimesheetActivity.timesheetId + ".jpg";
        // The pad is given a signature name built from the sheet's id.
        assertEquals(name, sign.getIntent().getStringExtra("signatureName"));
        assertEquals(Activity.RESULT_OK, shadowOf(sign).getResultCode());
        assertTrue(new File(CommonUtil.getFilesPath(sign) + name).length() > 0);
        // A RESULT_OK with an empty intent is enough, as the sheet loads the file by the name it
        // already knows.
        shadowOf(sheet).receiveResult(sign.getIntent(), Activity.RESULT_OK, new Intent());
        assertNotNull(((ImageView) sheet.findViewById(R.id.signature)).getDrawable());
        sheet.findViewById(R.id.buttonBack).performClick();
        assertEquals(name, sheet(TimesheetActivity.timesheetId).getSignature());
    }

    @Test
    public void recapOfOneSheetTotalsEachTypeOfWorkAndTheAbsences() {
        loginWithSettings();
        Timesheet stored = storeSheet(0, "-1");
        // Worked recap: type 1 has 480 normal and 60 min at 50 %, giving "8h 0m / 1h 0m"; type 2
        // has 120 min at 100 %; the two type 3 entries of 450 min are absences split by time type
        // into sick leave and vacation; type 8 has 90 min, giving "1h 30m".
        storeEntry(stored.getId(), 1, 1, 480, 0, 0);
        storeEntry(stored.getId(), 1, 2, 0, 60, 0);
        storeEntry(stored.getId(), 2, 3, 0, 0, 120);
        storeEntry(stored.getId(), 3, 1, 450, 0, 0);
        storeEntry(stored.getId(), 3, 2, 450, 0, 0);
        storeEntry(stored.getId(), 8, 1, 90, 0, 0);
        TimesheetActivity sheet = openSheet(stored).get();
        sheet.findViewById(R.id.viewDetails).performClick();
        TimesheetRecapActivity recap = open(TimesheetRecapActivity.class, nextStarted(TimesheetRecapActivity.class)).get();
        ListView list = (ListView) recap.findViewById(R.id.listView);
        String[] types = recap.getResources().getStringArray(R.array.timesheet_type_of_work);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Absence rows carry ll_container, and every other row shows the three summary
            // columns.
            if (row.findViewById(R.id.ll_container) != null) {
                ViewGroup absences = (ViewGroup) row.findViewById(R.id.ll_container);
                View line = absences.getChildAt(0);
                shown.append("absence: ").append(((TextView) line.findViewById(R.id.tv1_title)).getText()).append(" ")
                        .append(((TextView) line.findViewById(R.id.tv1)).getText()).append(", ")
                        .append(((TextView) line.findViewById(R.id.tv2_title)).getText()).append(" ")
                        .append(((TextView) line.findViewById(R.id.tv2)).getText()).append("\n");
            } else {
                shown.append(((TextView) row.findViewById(R.id.title)).getText()).append(": ")
                        .append(((TextView) row.findViewById(R.id.summaryNormal)).getText()).append(" / ")
                        .append(((TextView) row.findViewById(R.id.summaryOvertime50)).getText()).append(" / ")
                        .append(((TextView) row.findViewById(R.id.summaryOvertime100)).getText()).append("\n");
            }
        }
        // types[0] gets no row and types[3] appears as the absence row, while types 4 to 7 appear
        // with zeros even though they have no entries.
        assertEquals(types[1] + ": 8h 0m / 1h 0m / 0h 0m\n"
                + types[2] + ": 0h 0m / 0h 0m / 2h 0m\n"
                + "absence: Sick leave 7h 30m, Vacation 7h 30m\n"
                + types[4] + ": 0h 0m / 0h 0m / 0h 0m\n"
                + types[5] + ": 0h 0m / 0h 0m / 0h 0m\n"
                + types[6] + ": 0h 0m / 0h 0m / 0h 0m\n"
                + types[7] + ": 0h 0m / 0h 0m / 0h 0m\n"
                + types[8] + ": 1h 30m / 0h 0m / 0h 0m\n", shown.toString());
    }

    @Test
    public void sendStoresTheSheetWithItsEntriesAndUploadsTheSignature() throws Exception {
        loginWithSettings();
        Timesheet stored = storeReadySheet();
        TimesheetActivity sheet = openSheet(stored).get();
        sheet.findViewById(R.id.buttonSent).performClick();
        // The upload and the sent flag both finish later, so the test waits for both.
        waitFor("the sheet and its signature", () -> backend.list("uploads").size() == 1
                && sheet(stored.getId()).getSent() == 1);
        JsonObject held = backend.list("timesheets").get(0).getAsJsonObject();
        assertEquals("Anna Berg", held.getAsJsonObject("sheet").get("name").getAsString());
        JsonObject entry = held.getAsJsonArray("entries").get(0).getAsJsonObject();
        // The stored time type 1 is sent as "401" and the lunch deduction 2 as "No".
        assertEquals("customer|401|No|Fjord Bygg AS|Harbour|07:00|15:30", entry.get("type_of_work").getAsString() + "|"
                + entry.get("time_type").getAsString() + "|" + entry.get("minus_lunch").getAsString() + "|"
                + entry.get("customer").getAsString() + "|" + entry.get("project_name").getAsString() + "|"
                + entry.get("starting_time").getAsString() + "|" + entry.get("ending_time").getAsString());
        JsonObject upload = backend.list("uploads").get(0).getAsJsonObject();
        String id = held.get("id").getAsString();
        // The signature upload is named after the backend's id for the sheet, not the local one.
        assertEquals("timesheet_" + id + "_sign1.jpg", upload.get("filename").getAsString());
        assertEquals(id + "|timesheet|sign", upload.get("id").getAsString() + "|" + upload.get("report").getAsString()
                + "|" + upload.get("sub_report").getAsString());
        assertTrue(backend.files.get("timesheet_" + id + "_sign1.jpg").length > 0);
    }

    private static File attachment(TimesheetActivity sheet, Intent mail) throws Exception {
        Uri uri = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The URI path is "/files/" followed by a path under getFilesDir, so the prefix is cut off
        // to find the file.
        File pdf = new File(sheet.getFilesDir(), uri.getPath().substring("/files/".length()));
        assertTrue(pdf.getPath(), pdf.length() > 0);
        byte[] head = new byte[5];
        try (FileInputStream in = new FileInputStream(pdf)) {
            // Only the first five bytes are read; every PDF file starts with "%PDF-".
            in.read(head);
        }
        assertEquals("%PDF-", new String(head, "US-ASCII"));
        return pdf;
    }

    @Test
    public void mailVariantWritesThePdfAndTheEmailCarriesIt() throws Exception {
        member("anna").addProperty("app_send_type", "Send to HSEQ Reports and e-mail");
        loginWithSettings();
        // SETTING13 holds addresses separated by semicolons, and the mail gets them split into the
        // EXTRA_EMAIL array.
        sph.putValue(SharedPreferencesHelper.SETTING13, "pay@example.org;boss@example.org");
        sph.commit();
        Timesheet stored = storeReadySheet();
        TimesheetActivity sheet = openSheet(stored).get();
        sheet.findViewById(R.id.buttonSent).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        picker.findViewById(R.id.ll_webmail).performClick();
        Intent mail = nextMail();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Timesheet Anna Berg"));
        assertArrayEquals(new String[] { "pay@example.org", "boss@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        attachment(sheet, mail);
        // The mail variant still sends the sheet to the backend once and marks it sent.
        assertEquals(1, backend.requests("timeSheetAdd").size());
        assertEquals(1, sheet(stored.getId()).getSent());
    }

    @Test
    public void mailOnlyAlsoWritesThePdf() throws Exception {
        member("anna").addProperty("app_send_type", "Send e-mail only");
        loginWithSettings();
        TimesheetActivity sheet = openSheet(storeReadySheet()).get();
        sheet.findViewById(R.id.buttonSent).performClick();
        // Only the PDF attachment is checked for the mail-only type.
        attachment(sheet, nextMail());
    }

    @Test
    public void sheetWithoutSignatureOrRequiredFieldIsRefused() throws Exception {
        loginWithSettings();
        Timesheet stored = storeReadySheet();
        stored.setSignature(null);
        stored.save();
        TimesheetActivity sheet = openSheet(stored).get();
        sheet.findViewById(R.id.buttonSent).performClick();
        idle();
        // A sheet without a signature file name is refused with empty_message.
        assertEquals(sheet.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());

        Timesheet signed = storeReadySheet();
        sheet = openSheet(signed).get();
        ((EditText) sheet.findViewById(R.id.editTextCompany)).setText(" ");
        ShadowToast.reset();
        sheet.findViewById(R.id.buttonSent).performClick();
        idle();
        assertEquals(sheet.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, backend.requests("timeSheetAdd").size());
        // Neither refusal sent a request or marked the sheet sent.
        assertEquals(0, sheet(signed.getId()).getSent());
    }

    @Test
    public void globalRecapAndItsReset() {
        loginWithSettings();
        storeEntry(storeSheet(0, "-1").getId(), 1, 1, 60, 0, 0);
        // The open sheet has 60 minutes and a sheet sent a second ago has 120, so the global recap
        // totals 3h 0m; after the reset only the open sheet's 1h 0m remains.
        storeEntry(storeSheet(1, Long.toString(System.currentTimeMillis() - 1000)).getId(), 1, 1, 120, 0, 0);
        openList().findViewById(R.id.buttonRecap).performClick();
        Intent intent = nextStarted(TimesheetGlobalRecapActivity.class);
        // The list starts the global recap with "back" set to true.
        assertTrue(intent.getBooleanExtra("back", false));
        TimesheetGlobalRecapActivity recap = open(TimesheetGlobalRecapActivity.class, intent).get();
        ListView list = (ListView) recap.findViewById(R.id.listView);
        assertEquals("3h 0m", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.summaryNormal)).getText().toString());
        recap.findViewById(R.id.buttonReset).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The list view is looked up again after the reset before it is read.
        ListView after = (ListView) recap.findViewById(R.id.listView);
        assertEquals("1h 0m", ((TextView) after.getAdapter().getView(0, null, after).findViewById(R.id.summaryNormal)).getText().toString());
    }
}
