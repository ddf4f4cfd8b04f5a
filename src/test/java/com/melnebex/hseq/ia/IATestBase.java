package com.melnebex.hseq.ia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;


import com.melnebex.hseq.BackendTest;
import com.melnebex.hseq.MasterActivity;
import com.melnebex.hseq.models.SidebarModule;
import com.melnebex.hseq.quickreports.QuickReportsFragment;
import com.mobeta.android.dslv.DragSortListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import no.melnebex.LargeTextActivity;
import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/** Opens the inspections module the way the user does and drives its screens. */
public abstract class IATestBase extends BackendTest {

    /** Logs in, fills in the settings the forms need (as the user does in Settings) and taps the module. */
    protected static MasterActivity openModule(String user, Class<?> fragment) {
        MasterActivity master = openMaster(user, "hseq2026");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        sph.putValue(SharedPreferencesHelper.SETTING1, "Anna");
        sph.putValue(SharedPreferencesHelper.SETTING2, "Berg");
        sph.putValue(SharedPreferencesHelper.SETTING3, "Bygg AS");
        sph.putValue(SharedPreferencesHelper.SETTING5, "boss@example.org");
        sph.commit();
        tapModule(master, fragment);
        return master;
    }

    /** Taps the sidebar row of the module whose screen is the fragment class. */
    protected static void tapModule(MasterActivity master, Class<?> fragment) {
        ListView list = (ListView) master.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (fragment.getName().equals(((SidebarModule) list.getAdapter().getItem(i)).getClassName())) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Shows the module again (by way of another one), as the user does to have it refreshed. */
    protected static void showAgain(MasterActivity master, Class<?> fragment) {
        tapModule(master, QuickReportsFragment.class);
        tapModule(master, fragment);
    }

    /** Taps an IA type in the category list and opens the started report screen. */
    protected static <T extends Activity> T pickType(MasterActivity master, int group, int child, Class<T> screen) {
        ExpandableListView types = (ExpandableListView) master.findViewById(R.id.expandablelistview);
        types.expandGroup(group);
        types.performItemClick(null, types.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        return open(screen);
    }

    /** Opens the screen the app started last. */
    protected static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen, nextStarted(screen)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Shows a tab of the module (0 types, 1 saved, 2 sent) and taps a row of its list. */
    protected static void tapReport(MasterActivity master, int tab, int row) {
        master.findViewById(new int[]{R.id.buttonIndex1, R.id.buttonIndex2, R.id.buttonIndex3}[tab]).performClick();
        DragSortListView list = (DragSortListView) master.findViewById(android.R.id.list);
        list.getInputAdapter().getView(row, null, list).performClick();
    }

    /** Row of a list as its adapter draws it (with the row's own listeners). */
    protected static View row(Activity screen, int id, int position) {
        ListView list = (ListView) screen.findViewById(id);
        return list.getAdapter().getView(position, null, list);
    }

    /** Feeds the result of the screen started for a result back to the one that started it. */
    protected static void finishInto(Activity caller, Intent request, Activity started) {
        shadowOf(caller).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a large text field, types the text in the text screen and confirms. */
    protected static void typeLarge(Activity form, View field, String text) {
        field.performClick();
        Intent request = nextStarted(LargeTextActivity.class);
        LargeTextActivity screen = Robolectric.buildActivity(LargeTextActivity.class, request).setup().get();
        ((EditText) screen.findViewById(R.id.editText)).setText(text);
        screen.findViewById(R.id.buttonOK).performClick();
        finishInto(form, request, screen);
    }

    /** Taps the add button of a signature, draws a stroke and confirms. */
    protected static void sign(Activity form, View addButton) {
        addButton.performClick();
        Intent request = nextStarted(SignActivity.class);
        SignActivity pad = Robolectric.buildActivity(SignActivity.class, request).setup().get();
        View finger = pad.findViewById(R.id.signature);
        long t = SystemClock.uptimeMillis();
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 60, 30, 0));
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 90, 20, 0));
        pad.findViewById(R.id.buttonConfirm).performClick();
        finishInto(form, request, pad);
    }

    /** Taps the add cell of the checkpoint photos, chooses "select picture" and picks a photo. */
    protected static void addPhoto(Activity screen) throws Exception {
        GridView photos = (GridView) screen.findViewById(R.id.gv_images);
        photos.performItemClick(null, photos.getCount() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = findList(screen.getWindow().getDecorView());
        menu.performItemClick(null, 0, 0);
        Intent request = shadowOf(screen).getNextStartedActivity();
        File photo = new File(screen.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether a field in the view tree shows the text (as a spinner's choice or an edit text's text). */
    protected static boolean shows(View view, String text) {
        if (view instanceof Spinner) {
            return text.equals(String.valueOf(((Spinner) view).getSelectedItem()));
        }
        if (view instanceof EditText) {
            return text.equals(((EditText) view).getText().toString());
        }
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

    /** Makes the user choose the send type each time (the stored choice is web only). */
    protected static void askForSendType(Context context) {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        sph.putValue(SharedPreferencesHelper.USER_APP_SEND_TYPE, "Send to HSEQ Reports and e-mail");
        sph.commit();
    }

    /** The e-mail the app hands to the chooser, waiting for it. */
    protected static Intent nextMail() {
        final Intent[] found = new Intent[1];
        waitFor("e-mail chooser", () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                    found[0] = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Switches the device's network off or back on. */
    protected static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            connected = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
    }

    private static NetworkInfo connected;

    /** Taps the positive or negative button of the latest alert dialog. */
    protected static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
