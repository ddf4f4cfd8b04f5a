package com.melnebex.hseq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import androidx.core.content.FileProvider;

import com.melnebex.hseq.models.SidebarModule;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.Backend;
import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.AppConfiguration;

/**
 * Base of the tests: the app runs under Robolectric against the backend stand-in, started on a
 * free loopback port for each test, with BASE_DOMAIN pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new Backend(0);
        AppConfiguration.BASE_DOMAIN = backend.baseUrl();
        // FileProvider keeps the roots of the first test's files dir; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds; the app's threads and the server answer meanwhile. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity intent the app started, waiting for it. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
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
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText(user);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.b_next).performClick();
        waitFor("login", login::isFinishing);
        return login;
    }

    /** Logs in and opens the master screen as the login hands over to it. */
    public static MasterActivity openMaster(String user, String password) {
        login(user, password);
        Intent intent = nextStarted(MasterActivity.class);
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return master;
    }

    /** Taps the sidebar row of the module with this plist id and returns the module's fragment. */
    public static Fragment openModule(MasterActivity master, String moduleId) {
        // the sidebar's own list: a module (news) has a list of the same id
        ListView list = (ListView) master.findViewById(R.id.menu_frame).findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (moduleId.equals(((SidebarModule) list.getAdapter().getItem(i)).getId())) {
                list.performItemClick(null, i, -1);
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
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /**
     * Logs in with the module as the user's start module (set in the store), so that the master
     * screen opens it from its sidebar row; returns the module's fragment.
     */
    public Fragment openMasterAt(String user, String password, String moduleId) {
        for (com.google.gson.JsonElement u : backend.list("users")) {
            if (u.getAsJsonObject().get("username").getAsString().equals(user)) {
                u.getAsJsonObject().getAsJsonObject("member").addProperty("default_module", moduleId);
            }
        }
        MasterActivity master = openMaster(user, password);
        return shownModule(master);
    }

    /** The module fragment the master screen shows. */
    public static Fragment shownModule(MasterActivity master) {
        for (Fragment fragment : master.getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.content_frame && !fragment.isHidden()) {
                return fragment;
            }
        }
        return null;
    }
}
