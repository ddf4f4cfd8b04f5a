/*
 * Helpers that drive the inspections module the way a user does. A test first opens the module,
 * which logs in and saves the settings the forms read. It then picks a type, and open() builds
 * whichever screen the app started last from that screen's intent. Screens started for a result,
 * such as the large text screen and the signature pad, are built, filled in, and then fed back to
 * their caller through finishInto. That hand-back must happen before the caller saves, or the
 * result never reaches the caller's fields.
 */
package com.melnebex.hseq.ia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;


import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.mobeta.android.dslv.DragSortListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/** Opens the inspections module the way the user does and drives its screens. */
public abstract class IATestBase extends BackendTest {

    /** Logs in, fills in the settings the forms need (as the user does in Settings) and taps the module. */
    protected static MasterActivity openModule(String user, Class<?> fragment) {
        // Logs in through the master screen before writing the settings. The settings helper needs
        // the activity as its context.
        MasterActivity master = openMaster(user, "hseq2026");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Bygg AS");
        sph.putValue(SharedPreferencesHelper.SETTING5, "boss@example.org");
        // Commits before the module opens, so the forms read the saved values. For example, the
        // first two settings show up joined by a space in the name field.
        sph.commit();
        // Uses the overload that takes the master screen and the module key. It fails the test if
        // the fragment shown is not of the expected class.
        assertEquals(fragment, openModule(master, "SI").getClass());
        return master;
    }

    /** Taps an IA type in the category list and opens the started report screen. */
    protected static <T extends Activity> T pickType(MasterActivity master, int group, int child, Class<T> screen) {
        ExpandableListView types = (ExpandableListView) master.findViewById(R.id.expandablelistview);
        // The group must be expanded first, or the child has no flat position. For example, with
        // group 0 expanded, its child 0 sits at flat position 1.
        types.expandGroup(group);
        // Converts the group and child into a packed position and then a flat list index. It
        // clicks with a null view, which still reaches the list's child click listener.
        types.performItemClick(null, types.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        return open(screen);
    }

    /** Opens the screen the app started last. */
    protected static <T extends Activity> T open(Class<T> screen) {
        // Builds the activity from the intent it was started with, and setup runs its lifecycle up
        // to resume.
        T activity = Robolectric.buildActivity(screen, nextStarted(screen)).setup().get();
        // Runs the work the new screen posted to the main looper, so its lists and dialogs are in
        // place before the test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Shows a tab of the module (0 types, 1 saved, 2 sent) and taps a row of its list. */
    protected static void tapReport(MasterActivity master, int tab, int row) {
        // Maps tab 0, 1 or 2 to its index button. Any other tab number throws
        // ArrayIndexOutOfBoundsException.
        master.findViewById(new int[]{R.id.buttonIndex1, R.id.buttonIndex2, R.id.buttonIndex3}[tab]).performClick();
        DragSortListView list = (DragSortListView) master.findViewById(android.R.id.list);
        // Takes the row from the list's input adapter, which is the app's own adapter, so the row
        // carries that adapter's click listener.
        list.getInputAdapter().getView(row, null, list).performClick();
    }

    /** Row of a list as its adapter draws it (with the row's own listeners). */
    protected static View row(Activity screen, int id, int position) {
        ListView list = (ListView) screen.findViewById(id);
        // Draws a fresh row with no view to reuse, so every call returns a new view wired by the
        // adapter.
        return list.getAdapter().getView(position, null, list);
    }

    /** Feeds the result of the screen started for a result back to the one that started it. */
    protected static void finishInto(Activity caller, Intent request, Activity started) {
        // Passes the started screen's result code and data to the caller. The request must be the
        // intent that started the screen so receiveResult can match it to the caller's pending
        // request.
        shadowOf(caller).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        // Lets the caller finish handling the result before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a large text field, types the text in the text screen and confirms. */
    protected static void typeLarge(Activity form, View field, String text) {
        field.performClick();
        // Takes the intent the field tap started, which is then used both to build the text screen
        // and to hand its result back.
        Intent request = nextStarted(LargeTextActivity.class);
        LargeTextActivity screen = Robolectric.buildActivity(LargeTextActivity.class, request).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText(text);
        screen.findViewById(R.id.buttonOK).performClick();
        finishInto(form, request, screen);
    }

    /** Taps the add button of a signature, draws a stroke and confirms. */
    protected static void sign(Activity form, View addButton) {
        // The pad is the screen started by the add button. Its own intent is the request, so that
        // intent is passed back to finishInto.
        SignActivity pad = signPad(addButton);
        finishInto(form, pad.getIntent(), pad);
    }

    /** Whether a field in the view tree shows the text (as a spinner's choice or an edit text's text). */
    protected static boolean shows(View view, String text) {
        // A spinner matches on the String.valueOf of its selected item, so no selection compares
        // as "null".
        if (view instanceof Spinner) {
            return text.equals(String.valueOf(((Spinner) view).getSelectedItem()));
        }
        if (view instanceof EditText) {
            return text.equals(((EditText) view).getText().toString());
        }
        // Searches child views depth first and stops at the first match. Plain TextViews never
        // match.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the "web and e-mail" choice of the send dialog. */
    protected static void chooseWebAndMail() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.ll_webmail).performClick();
    }
}
