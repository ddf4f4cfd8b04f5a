/*
 * Gives every Robolectric test a new Backend server and points AppConfiguration.BASE_DOMAIN at it,
 * and clears process-wide caches that would otherwise carry one test's state into the next. The
 * static helpers drive the app as a user would. Each action is followed by idling the main looper
 * or by waitFor, which the other waits build on: it polls a condition while background threads and
 * the server answer. The login helpers chain together: openMaster calls login, then builds the
 * MasterActivity from the intent the login started, and openModule and openMasterAt work on that
 * screen. member and the server's lists change the JSON store directly, so a change must come
 * before the request that reads it.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.liulishuo.filedownloader.FileDownloader;
import com.melnebex.hseq.models.DataManager;
import com.melnebex.hseq.models.SidebarModule;
import com.roscopeco.ormdroid.Entity;

import org.junit.After;
import org.junit.Before;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import backend.Backend;
import no.melnebex.SignActivity;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;

/**
 * Base of the tests: the app runs under Robolectric against the backend stand-in, started on a
 * free loopback port for each test, with BASE_DOMAIN pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    /**
     * Created anew before each test and stopped after it, so store changes and recorded requests
     * last for one test only.
     */
    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(0);
        // Set before any activity is built, so the app's first request already goes to this test's
        // server; serverReachable swaps it later within a test.
        AppConfiguration.BASE_DOMAIN = backend.baseUrl();
        // FileProvider keeps the roots of the first test's files dir; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so without setAccessible the get below throws
        // IllegalAccessException.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // the parsed sidebar is kept process-wide, with the screen of the test before
        DataManager.getInstance().setSidebar(null);
    }

    @After
    public void stopBackend() {
        // Stopping the server and unbinding FileDownloader's service keep the next test from
        // reaching this test's port or a service bound to this test's application.
        backend.stop();
        FileDownloader.getImpl().unBindService();
    }

    /** Runs the main looper until the condition holds; the app's threads and the server answer meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is 20 seconds. Each pass idles the looper before testing, so a condition
        // that already holds returns without any sleep.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs every message already due on the main looper, such as callbacks the app's
            // worker threads posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last pass
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // This is a real-time sleep that gives worker threads and the server time to
                // answer. The looper's clock does not move here, so messages posted with a delay
                // stay queued; waitWithServices is the variant that moves the clock.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity intent the app started, waiting for it. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        // A one-element array lets the lambda hand the result out, because locals captured by a
        // lambda must be effectively final.
        final Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent intent;
            // Drains the whole queue on each pass and keeps the last match. Intents of other types
            // are consumed as well, so a later nextStarted or nextMail cannot see them.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // Intents with no component, such as a chooser, are skipped here.
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Logs in on the login screen and waits until it has handed over to the master screen. */
    public static LoginActivity login(String user, String password) {
        // setup() takes the activity through create, start, resume and visible before the fields
        // are filled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.b_next).performClick();
        // The login screen finishes once it hands over. The master intent it started stays queued
        // for nextStarted.
        waitFor("login", login::isFinishing);
        return login;
    }

    /** Logs in and opens the master screen as the login hands over to it. */
    public static MasterActivity openMaster(String user, String password) {
        login(user, password);
        Intent intent = nextStarted(MasterActivity.class);
        // Builds the master screen from the very intent the login started, so any extras the login
        // put on it reach the screen.
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
        // The start module may appear only after later looper work, so openMaster returns only
        // once some fragment in content_frame is shown.
        waitFor("start module", () -> shownModule(master) != null);
        return master;
    }

    /** Taps the sidebar row of the module with this plist id and returns the module's fragment. */
    public static Fragment openModule(MasterActivity master, String moduleId) {
        // the sidebar's own list: a module (news) has a list of the same id
        ListView list = (ListView) master.findViewById(R.id.menu_frame).findViewById(R.id.listView);
        // Rows are matched by SidebarModule id, and the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (moduleId.equals(((SidebarModule) list.getAdapter().getItem(i)).getId())) {
                // No row view is passed; the list's item listener gets position i.
                list.performItemClick(null, i, -1);
                // Idling lets the fragment transaction commit before shownModule looks for the new
                // fragment.
                shadowOf(Looper.getMainLooper()).idle();
                return shownModule(master);
            }
        }
        throw new AssertionError("no sidebar row " + moduleId);
    }

    /**
     * waitFor, playing meanwhile the system's part that Robolectric leaves undone: each service the
     * app started is created and handed its start intent, and the main looper's clock moves on, so
     * that messages posted with a delay arrive.
     */
    public static void waitWithServices(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            Intent intent;
            // Plays each queued service start: the class is loaded by the name in the intent's
            // component, then the service is built, created and given the intent with flags 0 and
            // startId 1.
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    // asSubclass throws ClassCastException if the named class is not a Service.
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Moves the looper clock 20 ms on each pass, matching waitFor's 20 ms sleep. A message
            // posted with a 1000 ms delay therefore arrives after about 50 passes, well inside the
            // 20 s deadline.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Logs in with the module as the user's start module (set in the store), so that the master
     * screen opens it from its sidebar row; returns the module's fragment.
     */
    public Fragment openMasterAt(String user, String password, String moduleId) {
        // Must happen before the login, because the server hands out the member object when the
        // user logs in; a change made afterwards would not reach this session.
        member(user).addProperty("default_module", moduleId);
        MasterActivity master = openMaster(user, password);
        return shownModule(master);
    }

    /** The module fragment the master screen shows. */
    public static Fragment shownModule(MasterActivity master) {
        // Hidden fragments of modules shown earlier stay in the manager, so the fragment is chosen
        // by container id and visibility. The first visible fragment in content_frame is returned,
        // or null while none is shown yet.
        for (Fragment fragment : master.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.content_frame && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }

    /** The user's "member" object in the store, which the server hands out at each login. */
    public JsonObject member(String user) {
        // openMasterAt adds properties to the object returned here and relies on the server
        // serving that same object at the next login.
        for (JsonElement u : backend.list("users")) {
            if (u.getAsJsonObject().get("username").getAsString().equals(user)) {
                return u.getAsJsonObject().getAsJsonObject("member");
            }
        }
        throw new AssertionError("no user " + user);
    }

    /** The only stored row of the type. */
    public static <T extends Entity> T only(Class<T> type) {
        // Queries every row of the type through ormdroid. Zero rows or duplicate rows fail the
        // test here, before any field is read.
        List<T> all = Entity.query(type).executeMulti();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Taps the add button of a signature and draws a stroke on the pad it starts, then confirms. */
    public static SignActivity signPad(View addButton) {
        addButton.performClick();
        // The pad is built from the intent the tap started, so it runs with whatever extras the
        // caller's screen gave it.
        SignActivity pad = Robolectric.buildActivity(SignActivity.class, nextStarted(SignActivity.class)).setup().get();
        View finger = pad.findViewById(R.id.signature);
        // Down, move and up at increasing event times make one stroke from (10,10) through (60,30)
        // to (90,20), so the pad has something drawn before confirm.
        long t = SystemClock.uptimeMillis();
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
        finger.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        pad.findViewById(R.id.buttonConfirm).performClick();
        return pad;
    }

    /** The e-mail the app hands to the chooser, waiting for it. */
    public static Intent nextMail() {
        final Intent[] found = new Intent[1];
        waitFor("e-mail chooser", () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                    // The chooser wraps the mail. The inner intent under EXTRA_INTENT is what is
                    // returned, so callers can check its action and extras.
                    found[0] = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Presses a button of the latest alert dialog; its click is handed on through the main looper. */
    public static void press(int which) {
        // Acts on the newest dialog Robolectric recorded. which is one of the DialogInterface
        // BUTTON_ constants.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // The click is handed on through the main looper, so idling runs the dialog's listener
        // before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Holds the NetworkInfo that network(false) took away, so that network(true) restores the same
     * object. It is null until the first network(false).
     */
    private NetworkInfo connected;

    /** Switches the device's network off or back on. */
    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!on) {
            connected = cm.getActiveNetworkInfo();
        }
        // With null as the active network info, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(on ? connected : null);
    }

    /** Points the app at a stand-in that has stopped, so that every request fails, or back at the running one. */
    public void serverReachable(boolean on) throws Exception {
        if (on) {
            AppConfiguration.BASE_DOMAIN = backend.baseUrl();
            return;
        }
        // A second server is started and stopped at once, which leaves the running backend and its
        // store untouched while BASE_DOMAIN points elsewhere.
        Backend stopped = new Backend(0);
        AppConfiguration.BASE_DOMAIN = stopped.baseUrl();
        stopped.stop();
    }

    /** Shows the module anew while the server can't be reached: the send of its queue fails and says so. */
    public void showAgainWithTheServerUnreachable(MasterActivity master, String moduleId) throws Exception {
        serverReachable(false);
        // Opening another module first makes the target module be shown anew, which triggers the
        // send of its queue.
        openModule(master, "QUICKREPORTS");
        openModule(master, moduleId);
        // The failToDatabase toast is the sign that the send was tried and failed.
        waitFor("the failed send", () -> master.getString(R.string.failToDatabase).equals(ShadowToast.getTextOfLatestToast()));
        // Restored before returning, so the caller's later steps talk to the running server.
        serverReachable(true);
    }

    /** Taps the add cell of the screen's photo grid, chooses "select picture" and picks a gallery photo. */
    public static void addGalleryPhoto(Activity screen, int rgb) throws Exception {
        GridView grid = (GridView) screen.findViewById(R.id.gv_images);
        // The add cell is the last position of the grid's adapter.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        // The label is read from resources, so the lookup follows the app's current strings.
        menu(screen, screen.getString(R.string.select_picture));
        // Permission requests are passed over, so the intent checked here is the gallery pick
        // itself.
        Intent pick = started(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The colour also serves as the media id, so photos of different colours get different
        // URIs; for example, rgb 0xFF0000 gives .../media/16711680.
        Uri picked = Uri.parse("content://media/external/images/media/" + rgb);
        byte[] photo = jpeg(rgb);
        // Each time the app opens this URI, the content resolver hands out a fresh stream over the
        // same JPEG bytes.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        // Delivers the result to the screen as if the gallery had answered, with the picked URI as
        // data.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** Taps the row with this text in the open item menu (DialogPlus list) of the screen. */
    public static void menu(Activity activity, String item) {
        // Idles first so that a menu opened by the caller's tap is attached and laid out before
        // the search.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = findList(activity.getWindow().getDecorView(), item);
        assertTrue("menu item " + item, list != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared through String.valueOf, so adapter items must print as their
            // label. Every matching row is clicked, not only the first.
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A depth-first search of the view tree for a shown ListView holding an item with this text.
     * The loop condition passes over lists that have no adapter yet.
     */
    private static ListView findList(View view, String item) {
        // isShown leaves out lists inside hidden or detached views.
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                    return list;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), item);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The next activity the screen started, leaving out the permission requests. */
    public static Intent started(Activity activity) {
        // Skips permission requests one by one. Returns null when no other intent is queued.
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /** A small JPEG picture, as a camera or the gallery gives one. */
    public static byte[] jpeg(int rgb) throws Exception {
        // Every pixel gets the one colour, so the result is a flat 64x48 picture. The RGB image
        // type has no alpha, so only the low 24 bits of rgb count.
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Spinners report their selection on layout, as on a device, not at once on setSelection. */
    public static TestRule realSpinnerSelection() {
        // Sets the property before each test and clears it after, so the real spinner behaviour
        // holds only in classes that declare this rule.
        return new ExternalResource() {
            @Override
            protected void before() {
                System.setProperty("robolectric.useRealSpinnerSelection", "true");
            }

            @Override
            protected void after() {
                System.clearProperty("robolectric.useRealSpinnerSelection");
            }
        };
    }

    /** Selects a spinner position and lets its layout report the selection. */
    public static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Moving the clock 100 ms lets the spinner's layout pass run and report the selection,
        // which it does only under realSpinnerSelection.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
