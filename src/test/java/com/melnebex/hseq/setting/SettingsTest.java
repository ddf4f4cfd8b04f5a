/*
 * Robolectric tests drive the Settings screen opened from the master screen's sidebar button. Each
 * field is tapped, its dialog is filled and confirmed, and the result is checked in shared
 * preferences, on the screen and in the in-process backend. openSettings logs in only on its first
 * call per test, then waits until the username label shows the loaded user. tap, confirm and enter
 * all let pending main looper work run after each click, because dialog results arrive through it.
 * Further tests follow the side effects of settings: a restart on language change, dropped events
 * on country change, hidden sidebar entries, profile sync, schedule steps and logout.
 */
package com.melnebex.hseq.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.LoginActivity;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Event;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.models.SidebarModule;
import com.roscopeco.ormdroid.Entity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.timesheets.SettingsScheduleActivity;
import no.melnebex.utils.SharedPreferencesHelper;

/** The Settings screen, opened with the sidebar's Settings button. */
public class SettingsTest extends BackendTest {

    /**
     * Both are created on the first openSettings call and kept, so later calls in the same test
     * reuse that login.
     */
    private MasterActivity master;
    private SharedPreferencesHelper sph;

    /** Opens Settings and waits until it has refreshed the user's settings from the server. */
    private View openSettings() {
        if (master == null) {
            master = openMaster("anna", "hseq2026");
            sph = new SharedPreferencesHelper(master);
        }
        master.findViewById(R.id.buttonSettings).performClick();
        // The label shows the username padded by one space on each side once the settings are
        // loaded.
        waitFor("settings", () -> master.findViewById(R.id.tv_username) != null
                && ((TextView) master.findViewById(R.id.tv_username)).getText().toString().equals(" anna "));
        return master.findViewById(R.id.content_frame);
    }

    private static AlertDialog tap(View screen, int field) {
        View view = screen.findViewById(field);
        // A field that is not shown fails here rather than at a later, less clear point.
        assertTrue(view.isShown());
        view.performClick();
        // The condition is always true, so this call only lets pending work run before the latest
        // dialog is read.
        waitFor("dialog", () -> true);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps the dialog's OK button (its click is handed on through the main looper). */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("dialog closed", () -> true);
    }

    /** Types into the field's dialog and confirms it. */
    private static void enter(View screen, int field, String text) {
        AlertDialog dialog = tap(screen, field);
        ((EditText) dialog.findViewById(R.id.EditTextInput)).setText(text);
        confirm(dialog);
    }

    @Test
    public void editedProfileValuesAreStored() {
        View screen = openSettings();
        int[] fields = { R.id.etFirstName, R.id.etLastName, R.id.etCompany, R.id.etEmail, R.id.etEmployee,
                R.id.etDepartment, R.id.etYourEmail, R.id.etEmailTimesheets, R.id.etCardNumber, R.id.etOrganizationNumber };
        String[] keys = { "setting1", "setting2", "setting3", "setting14", "setting8", "setting9", "setting61",
                "setting13", "setting202", "setting203" };
        for (int i = 0; i < fields.length; i++) {
            // setting8 and the keys starting with setting20 (setting202 and setting203) get digit
            // values, the rest get text. For example, i = 8 gives "47118" and i = 0 gives "Value
            // 0".
            String value = keys[i].equals("setting8") || keys[i].startsWith("setting20") ? "4711" + i : "Value " + i;
            enter(screen, fields[i], value);
            // Each value is stored under its preference key and echoed back into the field.
            assertEquals(value, sph.getValue(keys[i]));
            assertEquals(value, ((EditText) screen.findViewById(fields[i])).getText().toString());
        }

        tap(screen, R.id.etBirthdate);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is zero-based May, and the date is stored as day.month.year, "17.05.1990".
        date.updateDate(1990, 4, 17);
        confirm(date);
        assertEquals("17.05.1990", sph.getValue(SharedPreferencesHelper.SETTING201));

        tap(screen, R.id.etTimesheetsEndDay);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // A picked 15:29 is stored and shown as 15:30, stored as minutes since midnight: 15 * 60 +
        // 30 = 930.
        time.updateTime(15, 29);
        confirm(time);
        assertEquals(15 * 60 + 30, sph.getInt(SharedPreferencesHelper.SETTING11));
        assertEquals("15:30", ((EditText) screen.findViewById(R.id.etTimesheetsEndDay)).getText().toString());
    }

    @Test
    public void cardNumberRefusesLetters() {
        AlertDialog dialog = tap(openSettings(), R.id.etCardNumber);
        EditText input = (EditText) dialog.findViewById(R.id.EditTextInput);
        // Keys are typed as down/up pairs: 1, A, 2, X. The letters are dropped, which leaves "12".
        for (int key : new int[] { KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_X }) {
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        confirm(dialog);
        assertEquals("12", sph.getValue(SharedPreferencesHelper.SETTING202));
    }

    @Test
    public void chosenIaReceiverIsStored() {
        View screen = openSettings();
        AlertDialog dialog = tap(screen, R.id.etReceiver);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(1);
        confirm(dialog);
        assertEquals("5", sph.getValue(SharedPreferencesHelper.PREFERENCE_RECEIVER_IA));
        assertEquals("Safety office", ((EditText) screen.findViewById(R.id.etReceiver)).getText().toString());
    }

    @Test
    public void chosenLanguageRestartsTheMasterScreenOnSettings() {
        AlertDialog dialog = tap(openSettings(), R.id.etLanguage);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(2);
        // The language code is stored as soon as the spinner changes, before the dialog is
        // confirmed.
        waitFor("language", () -> "no".equals(sph.getValue(SharedPreferencesHelper.LANGUAGE)));
        confirm(dialog);
        // Confirming finishes the master and starts a new one with forceSettings, so it opens
        // straight on Settings.
        assertTrue(master.isFinishing());

        Intent intent = nextStarted(MasterActivity.class);
        assertTrue(intent.getBooleanExtra("forceSettings", false));
        MasterActivity again = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
        waitFor("settings", () -> again.findViewById(R.id.etLanguage) != null);
        assertEquals("Norsk", ((EditText) again.findViewById(R.id.etLanguage)).getText().toString());
    }

    @Test
    public void chosenCountryDropsStoredNewsAndRegistersTheDevice() {
        View screen = openSettings();
        // An event is stored before the country change to show that the change clears such rows.
        Event old = new Event();
        old.eventId = "501";
        old.save();
        tap(screen, R.id.etCountry);
        ListView countries = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
        // The list item at position 1 is Sweden. Choosing it deletes the stored events and
        // registers a device with country "1".
        countries.performItemClick(null, 1, 1);
        assertEquals("Sweden", ((EditText) screen.findViewById(R.id.etCountry)).getText().toString());
        assertEquals(0, new Select().from(Event.class).execute().size());
        waitFor("device", () -> backend.store.getAsJsonObject("settings").getAsJsonArray("devices").size() == 1);
        JsonObject device = backend.store.getAsJsonObject("settings").getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals("1", device.get("country").getAsString());

        // News opened afterwards holds only the single event of the new country.
        ListView news = (ListView) openModule(master, "NEWS").getView().findViewById(R.id.listView);
        waitFor("swedish news", () -> news.getAdapter() != null && news.getAdapter().getCount() == 1);
        assertEquals("503", ((Event) news.getAdapter().getItem(0)).eventId);
    }

    @Test
    public void hiddenTabLeavesTheSidebar() {
        View screen = openSettings();
        tap(screen, R.id.etTabVisibility);
        Dialog tabs = ShadowDialog.getLatestDialog();
        // The click unticks quick reports, and the choice takes effect on save.
        tabs.findViewById(R.id.checkboxQuickReports).performClick();
        tabs.findViewById(R.id.buttonSave).performClick();
        waitFor("sidebar", () -> !sidebarIds().contains("QUICKREPORTS"));
        assertTrue(sidebarIds().contains("SJA"));
        // The default of true means this only passes if false was actually stored.
        assertFalse(sph.getBoolean(SharedPreferencesHelper.TAB_QUICKREPORTS, true));
        assertFalse(((EditText) screen.findViewById(R.id.etTabVisibility)).getText().toString().contains(
                master.getString(R.string.settings_tab_choice_quickreports)));
    }

    /**
     * Joins the sidebar module ids, each followed by a comma, for substring checks.
     */
    private String sidebarIds() {
        ListView list = (ListView) master.findViewById(R.id.menu_frame).findViewById(R.id.listView);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(((SidebarModule) list.getAdapter().getItem(i)).getId()).append(',');
        }
        return ids.toString();
    }

    @Test
    public void savedProfileReachesTheServerAndComesBackOnOpen() {
        View screen = openSettings();
        enter(screen, R.id.etFirstName, "Annie");
        screen.findViewById(R.id.saveButton).performClick();
        // Save reports success with a toast. The server member then holds the edited first name,
        // the other values come from named settings, and your_email holds its address.
        waitFor("saved", () -> master.getString(R.string.SaveSuccess).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject member = backend.list("users").get(0).getAsJsonObject().getAsJsonObject("member");
        assertEquals("Annie", member.get("first_name").getAsString());
        assertEquals("Berg", member.get("last_name").getAsString());
        assertEquals("anna.berg@example.org", member.get("your_email").getAsString());

        // The server copy is changed and the local first name is blanked, so reopening Settings
        // must refresh both from the server.
        member.addProperty("last_name", "Lund");
        sph.putValue(SharedPreferencesHelper.SETTING1, "");
        sph.commit();
        openSettings();
        waitFor("refreshed", () -> "Lund".equals(sph.getValue(SharedPreferencesHelper.SETTING2)));
        assertEquals("Annie", sph.getValue(SharedPreferencesHelper.SETTING1));
    }

    @Test
    public void scheduleScreenStepsAValue() {
        openSettings().findViewById(R.id.buttonTimesheetsSchedule).performClick();
        SettingsScheduleActivity schedule = Robolectric.buildActivity(SettingsScheduleActivity.class,
                nextStarted(SettingsScheduleActivity.class)).setup().get();
        View saturday = schedule.findViewById(R.id.settings_schedule_regular_layout).findViewById(R.id.settings_schedule_sat_stepper);
        // Two steps up and one down, a net single step, leave 15 stored under the schedule key,
        // shown as "0h 15m".
        saturday.findViewById(R.id.settings_schedule_stepper_plus).performClick();
        saturday.findViewById(R.id.settings_schedule_stepper_plus).performClick();
        saturday.findViewById(R.id.settings_schedule_stepper_minus).performClick();
        assertEquals(15, sph.getInt("setting_schedule_01"));
        assertEquals("0h 15m",
                ((TextView) saturday.findViewById(R.id.settings_schedule_stepper_text)).getText().toString());
    }

    @Test
    public void logoutClearsTheUserAndOpensLogin() {
        View screen = openSettings();
        // A stored report lets the test prove that logout deletes all reports.
        Report report = new Report();
        report.desc = "Loose railing";
        report.save();
        screen.findViewById(R.id.bt_logout).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        nextStarted(LoginActivity.class);
        // The default of true makes this assertion require that logout stored false.
        assertFalse(sph.getBoolean(SharedPreferencesHelper.LOGIN, true));
        assertEquals("", sph.getValue(SharedPreferencesHelper.APP_USERNAME));
        assertEquals("", sph.getValue(SharedPreferencesHelper.SETTING1));
        assertEquals(0, Entity.query(Report.class).executeMulti().size());
    }
}
