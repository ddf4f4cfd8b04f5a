/*
 * Shared helpers for the quick report tests log the test user in, fill the name settings the forms
 * need, start forms from the home buttons and reach their fields by position. Form fields are
 * children of ll_content counted from 0, so choose, text and fillNonConformance depend on each
 * form's field order. home and reopenMaster replace the master field, and the other helpers act on
 * whichever master is current. The main looper is idled after each build so that posted setup work
 * finishes before views are read.
 */
package com.melnebex.hseq.quickreports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.Report;
import com.melnebex.hseq.reports.QuickReportActivity;
import com.roscopeco.ormdroid.Entity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/**
 * Helpers of the quick report tests: anna on the quick reports home, its forms and their fields.
 */
public abstract class QuickReportsTestBase extends BackendTest {

    /**
     * The current master screen. home() or reopenMaster() must set it before named() or openForm()
     * use it.
     */
    protected MasterActivity master;

    /** Logs anna in with her name set as the settings screen keeps it, on the quick reports home. */
    MasterActivity home() {
        master = openMaster("anna", "hseq2026");
        return named();
    }

    /** Sets anna's name and e-mails on the open master screen, as the settings screen keeps them. */
    MasterActivity named() {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        // SETTING4 holds two addresses separated by a semicolon.
        sph.putValue(SharedPreferencesHelper.SETTING4, "boss@example.org;anna.berg@example.org");
        // The values are committed so the activity reads them on the next tap.
        sph.commit();
        return master;
    }

    /** Taps report button n on the home screen and opens the form it starts. */
    QuickReportActivity openForm(int n) {
        int[] buttons = {R.id.form1, R.id.form2, R.id.form3, R.id.form4, R.id.form5};
        // n is 1-based, and a value outside 1 to 5 throws ArrayIndexOutOfBoundsException.
        master.findViewById(buttons[n - 1]).performClick();
        QuickReportActivity qr = Robolectric.buildActivity(QuickReportActivity.class,
                nextStarted(QuickReportActivity.class)).setup().get();
        // Idling lets the form finish building its fields before the caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return qr;
    }

    static View field(Activity qr, int i) {
        // getChildAt returns null when i is past the last field.
        return ((LinearLayout) qr.findViewById(R.id.ll_content)).getChildAt(i);
    }

    /**
     * position is the entry index within the spinner's adapter.
     */
    static void choose(Activity qr, int i, int position) {
        ((Spinner) field(qr, i).findViewById(R.id.spinner)).setSelection(position);
    }

    static EditText text(Activity qr, int i) {
        return (EditText) field(qr, i).findViewById(R.id.EditText);
    }

    /** Fills the mandatory fields of the non conformance form (report 1). */
    static void fillNonConformance(QuickReportActivity qr) {
        choose(qr, 1, 2);   // location: South yard
        choose(qr, 2, 1);   // type: Quality deviation
        choose(qr, 4, 3);   // severity: High
        // The description goes into text field 5, which the archive tests read back after
        // reopening.
        text(qr, 5).setText("Slipped on oil");
        choose(qr, 8, 1);   // receiver: Safety office
    }

    static List<Report> reports() {
        // The rows are ordered by id descending, so index 0 is the most recently saved report.
        return Entity.query(Report.class).execute200OrderByIdDesc();
    }

    /** Picks 5 March 2026, 09:05 in the date picker the form opened and the time picker after it. */
    static void pickDateAndTime() {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, so 2 is March.
        date.updateDate(2026, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running due work lets the date confirmation open the time picker before it is fetched.
        later(0);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
    }

    static void later(int seconds) {
        // Advances the main looper clock and runs tasks due within the given seconds; 0 runs only
        // work that is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The master screen opened again, as when the app is started anew: its default module shows. */
    MasterActivity reopenMaster() {
        // A fresh instance without extras replaces master, so later helpers act on it.
        master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return master;
    }

    /** The archive's row at the position, as the user taps it (inside the list's drag frame). */
    static View row(ReportsArchiveActivity archive, int position) {
        ListView list = (ListView) archive.findViewById(android.R.id.list);
        // getView with a null convertView builds a new row rather than returning the one on
        // screen. Child 0 is the inner view that takes the taps.
        return ((ViewGroup) list.getAdapter().getView(position, null, list)).getChildAt(0);
    }
}
