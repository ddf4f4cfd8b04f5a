/*
 * Covers the CHECK module: the check list and its offline copy, refusal of new checks and
 * check-ins, a full check-in and check-out with the chosen reference, site and builder, and
 * deleting stints on the server or only locally. openChecks logs in, writes the personal settings
 * the forms take their values from, and opens the module; storeCheckedIn must come before it,
 * because the list is fetched on open. The server's "checks" store is read afterwards to see
 * exactly what the app sent.
 */
package com.melnebex.hseq.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.CheckItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/** Check-in and check-out from the sidebar module CHECK. */
public class CheckTest extends BackendTest {

    /**
     * Set by openChecks and used by the test methods that call it.
     */
    private MasterActivity master;

    @Rule
    public final TestRule spinners = realSpinnerSelection();

    /** Logs anna in, fills her check settings and opens CHECK; waits for the server's list. */
    private ListView openChecks(int expected) {
        // The settings are written after the login and before CHECK opens, since the forms fill
        // from them.
        master = openMaster("anna", "hseq2026");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // SETTING1 and SETTING2 end up as the name "Anna Berg", and SETTING3 and SETTING203 as the
        // employer and organisation number fields. SETTING201 and SETTING202 are sent as the birth
        // date and card number.
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Berg Elektro AS");
        sph.putValue(SharedPreferencesHelper.SETTING201, "1990-04-02");
        sph.putValue(SharedPreferencesHelper.SETTING202, "HMS-1234");
        sph.putValue(SharedPreferencesHelper.SETTING203, "912345678");
        sph.commit();
        openModule(master, "CHECK");
        ListView list = (ListView) master.findViewById(R.id.lv_checks);
        // Both the request count and the row count are checked, so the wait ends only on the
        // server's answer.
        waitFor("the check list", () -> backend.requests("getCheckList").size() > 0
                && list.getAdapter().getCount() == expected);
        return list;
    }

    /** Puts a check of anna's that is checked in at Project North / Harbour site into the store. */
    private void storeCheckedIn() {
        // Status "in" and a stint with check_in but no check_out make this an open check. Site 511
        // is the one the app names in its still-checked-in message.
        JsonObject check = Backend.json("id", "902", "status", "in", "name", "Anna Berg",
                "employer", "Berg Elektro AS", "organization_number", "912345678",
                "project_reference", "501", "construction_site", "511", "builder", "521");
        JsonObject stint = Backend.json("id", "920", "check_in", "1767700000000");
        JsonArray inouts = new JsonArray();
        inouts.add(stint);
        // Appended after the check the store already holds, so this check sits at index 1 of
        // "checks".
        backend.list("checks").add(Backend.json("subuid", "7", "check", check, "inouts", inouts));
    }

    private CheckActivity startCheck(Intent intent) {
        CheckActivity activity = Robolectric.buildActivity(CheckActivity.class, intent).setup().get();
        // Idles so that work the activity posted while starting has run before the test reads the
        // form.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The row view of the check's stint list at the position, as the list shows it. */
    private static View row(CheckActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.lv_check);
        // getView builds a new row on every call, so it always reflects the adapter's current
        // data; a row kept from an earlier call would go stale.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void listShowsTheUsersChecksWithTheirState() throws Exception {
        ListView list = openChecks(1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Project South", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("School site  Sør Bygg AS", ((TextView) row.findViewById(R.id.tv_subtitle)).getText().toString());
        // The status icon is checked by the resource it was created from.
        assertEquals(R.drawable.check_out_auto,
                shadowOf(((ImageView) row.findViewById(R.id.iv_status)).getDrawable()).getCreatedFromResId());
        // The list from the server is kept in SETTING_CHECKLIST, including check id 901.
        assertTrue(new SharedPreferencesHelper(master).getValue(SharedPreferencesHelper.SETTING_CHECKLIST).contains("\"901\""));
        // shown again while the server can't be reached, the kept list is shown once
        serverReachable(false);
        openModule(master, "QUICKREPORTS");
        openModule(master, "CHECK");
        // With the server unreachable, the kept list is shown once rather than added again, so the
        // count stays 1.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void newCheckIsRefusedWithoutSettingsOrWhileCheckedIn() {
        storeCheckedIn();
        openChecks(2);
        // without a name in the settings
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // An empty name counts as missing, so the new check is refused with a dialog.
        sph.putValue(SharedPreferencesHelper.SETTING1, "");
        sph.commit();
        master.findViewById(R.id.buttonNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(master.getString(R.string.PleaseSettingFirst),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // with the name set, while the Harbour site check is still checked in
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.commit();
        master.findViewById(R.id.buttonNew).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("still checked in at Harbour site"));
        Intent started;
        // Drains every activity started in this test: neither refused tap may have opened a
        // CheckActivity.
        while ((started = shadowOf(master).getNextStartedActivity()) != null) {
            assertFalse(started.toString(), started.getComponent() != null
                    && CheckActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void checkInAndOutWithTheChosenReferenceSiteAndBuilder() {
        openChecks(1);
        master.findViewById(R.id.buttonNew).performClick();
        CheckActivity activity = startCheck(nextStarted(CheckActivity.class));
        assertEquals("Berg Elektro AS", ((EditText) activity.findViewById(R.id.editTextEmployer)).getText().toString());
        assertEquals("912345678", ((EditText) activity.findViewById(R.id.editTextOrganizationNumber)).getText().toString());
        // Positions 1, 1 and 2 become reference 501, site 511 and builder 522 in the stored check,
        // as asserted below. Each choice is made through select, because under the spinner rule a
        // selection is reported only on layout.
        select((Spinner) activity.findViewById(R.id.spinner_ref), 1);
        Spinner site = (Spinner) activity.findViewById(R.id.spinner_site);
        assertEquals("Harbour site", site.getAdapter().getItem(1));
        select(site, 1);
        Spinner builder = (Spinner) activity.findViewById(R.id.spinner_builder);
        assertEquals("Kai Entreprenør AS", builder.getAdapter().getItem(2));
        select(builder, 2);
        // the worded bar hides the form and shows it again
        TextView bar = (TextView) activity.findViewById(R.id.buttonPush);
        assertEquals(activity.getString(R.string.ia_show_hide_form), bar.getText().toString());
        // The first tap hides the top section, and the second shows it again before the check-in.
        bar.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_topsection).getVisibility());
        bar.performClick();

        row(activity, 0).findViewById(R.id.ll_checkin).performClick();
        // The check-in time is filled in only after the server has answered.
        waitFor("check-in", () -> !((TextView) row(activity, 0).findViewById(R.id.tv_checkintime)).getText().toString().isEmpty());
        // The store held one check before, so the new check is at index 1.
        JsonObject held = backend.list("checks").get(1).getAsJsonObject();
        JsonObject check = held.getAsJsonObject("check");
        assertEquals("in", check.get("status").getAsString());
        assertEquals("501/511/522", check.get("project_reference").getAsString() + "/"
                + check.get("construction_site").getAsString() + "/" + check.get("builder").getAsString());
        assertEquals("Anna Berg|Berg Elektro AS|912345678|1990-04-02|HMS-1234", check.get("name").getAsString() + "|"
                + check.get("employer").getAsString() + "|" + check.get("organization_number").getAsString() + "|"
                + check.get("birthdate").getAsString() + "|" + check.get("cardnumber").getAsString());
        // Kept so that the check-out can be shown to leave the check-in time as it was.
        String checkIn = held.getAsJsonArray("inouts").get(0).getAsJsonObject().get("check_in").getAsString();
        // Once checked in, the employer field is locked.
        assertFalse(activity.findViewById(R.id.editTextEmployer).isEnabled());

        row(activity, 0).findViewById(R.id.ll_checkout).performClick();
        ListView stints = (ListView) activity.findViewById(R.id.lv_check);
        // After the check-out the list holds two rows, with the finished stint at row 1, as the
        // check-out time asserted below shows.
        waitFor("check-out", () -> stints.getAdapter().getCount() == 2);
        assertEquals("out", check.get("status").getAsString());
        JsonObject stint = held.getAsJsonArray("inouts").get(0).getAsJsonObject();
        assertEquals(checkIn, stint.get("check_in").getAsString());
        // The check-out time is compared as a number and may not come before the check-in.
        assertTrue(Long.parseLong(stint.get("check_out").getAsString()) >= Long.parseLong(checkIn));
        assertFalse(((TextView) row(activity, 1).findViewById(R.id.tv_checkouttime)).getText().toString().isEmpty());
    }

    /** Taps the row of the check list at the position and opens the check it starts. */
    private CheckActivity openRow(ListView list, int position) {
        list.getAdapter().getView(position, null, list).performClick();
        Intent intent = nextStarted(CheckActivity.class);
        // The started intent carries the check under the "CheckList" extra.
        assertNotNull(intent.getSerializableExtra("CheckList"));
        return startCheck(intent);
    }

    private static void toggleEdit(CheckActivity activity) {
        activity.findViewById(R.id.buttonEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteAStintOnTheServerOrLocallyWhenNeverSent() {
        storeCheckedIn();
        ListView list = openChecks(2);
        CheckActivity activity = openRow(list, 1);
        ListView stints = (ListView) activity.findViewById(R.id.lv_check);
        // The stored open check has one stint before editing.
        assertEquals(1, stints.getAdapter().getCount());
        toggleEdit(activity);
        // a row added in the same edit session comes first
        activity.findViewById(R.id.buttonAddSubTask).performClick();
        // After the add, the new unsent row is row 0 and the stored stint is row 1.
        row(activity, 1).findViewById(R.id.click_remove).performClick();
        // In this dialog the negative button is the one that removes.
        press(DialogInterface.BUTTON_NEGATIVE);
        // The wait ends when row 1 no longer holds an item with an id. The count stays 2, and row
        // 0 is still the unsent row with a null id.
        waitFor("the stored visit gone", () -> ((CheckItem) stints.getAdapter().getItem(1)).getId() == null);
        assertEquals(2, stints.getAdapter().getCount());
        assertNull(((CheckItem) stints.getAdapter().getItem(0)).getId());
        assertEquals(1, backend.requests("deleteCheck").size());
        JsonObject held = backend.list("checks").get(1).getAsJsonObject();
        // The server has dropped the stint and turned the check to out.
        assertEquals(0, held.getAsJsonArray("inouts").size());
        assertEquals("out", held.getAsJsonObject("check").get("status").getAsString());

        // the new, never sent row goes locally
        toggleEdit(activity);
        // Edit mode is switched off and on again before the second removal.
        toggleEdit(activity);
        row(activity, 0).findViewById(R.id.click_remove).performClick();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, stints.getAdapter().getCount());
        // The row had no id, so it went from the list only, and the server still saw just one
        // deleteCheck.
        assertEquals(1, backend.requests("deleteCheck").size());
    }

    @Test
    public void checkInIsRefusedWithAnEmptyFieldOrWhileCheckedInElsewhere() {
        storeCheckedIn();
        ListView list = openChecks(2);
        CheckActivity activity = openRow(list, 0);
        // The check at row 0 shows three stint rows.
        assertEquals(3, ((ListView) activity.findViewById(R.id.lv_check)).getAdapter().getCount());
        EditText orgNumber = (EditText) activity.findViewById(R.id.editTextOrganizationNumber);
        orgNumber.setText("");
        row(activity, 0).findViewById(R.id.ll_checkin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty organisation number blocks the check-in with the empty_message toast.
        assertEquals(activity.getString(R.string.empty_message), ShadowToast.getTextOfLatestToast());

        orgNumber.setText("912345678");
        row(activity, 0).findViewById(R.id.ll_checkin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The open check at the other site blocks the check-in with a dialog naming that site.
        assertEquals("You are still checked in at Harbour site. Check out there before you check in again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither refused check-in sent anything to the server.
        assertEquals(0, backend.requests("uploadCheck").size());
    }
}
