package com.melnebex.hseq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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

    /**
     * FileProvider keeps each authority's folders in a static cache, filled with the first test's
     * app folder; every test has its own, so the cache is emptied after each test.
     */
    @After
    public void forgetFileProviderFolders() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }
}
