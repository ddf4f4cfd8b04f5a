/*
 * Drives the app's entry screens under Robolectric against the backend object inherited from
 * BackendTest. It covers the splash screen sending a fresh start to login, the login form's local
 * and server-side refusals, and what a successful login leaves in shared preferences and in the
 * master screen's sidebar. Each test starts screens itself or through inherited helpers, then
 * reads started intents, toasts and the backend's recorded requests.
 */
package com.melnebex.hseq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.melnebex.hseq.models.SidebarModule;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import no.melnebex.hseq.steconfer.R;
import no.melnebex.utils.SharedPreferencesHelper;

/** The start: splash, login and the master screen with its sidebar. */
public class StartTest extends BackendTest {

    @Test
    public void launcherWithoutLoginOpensLogin() {
        // setup() runs create, start and resume, so any routing done there has already fired.
        // Nothing in this test logs in first, so the next started activity must be the login
        // screen.
        Robolectric.buildActivity(SplashActivity.class).setup();
        nextStarted(LoginActivity.class);
    }

    @Test
    public void rightPasswordOpensMasterWithUsersModules() {
        MasterActivity master = openMaster("erik", "hseq2026");
        SharedPreferencesHelper sph = new SharedPreferencesHelper(master);
        // Once the master screen is up, shared preferences must hold the user id, the LOGIN flag
        // and both editor JSON strings.
        assertEquals("42", sph.getValue(SharedPreferencesHelper.USER_ID));
        assertTrue(sph.getBoolean(SharedPreferencesHelper.LOGIN, false));
        assertTrue(sph.getValue("HSEQEditor").contains("Describe the incident"));
        assertTrue(sph.getValue("HSEQIAEditor").startsWith("{\"categories\""));
        ListView list = (ListView) master.findViewById(R.id.listView);
        List<String> modules = new ArrayList<>();
        // Each sidebar row is turned into "id className". The whole list's toString is compared,
        // so both the count (exactly three) and the order of the modules matter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SidebarModule module = (SidebarModule) list.getAdapter().getItem(i);
            modules.add(module.getId() + " " + module.getClassName());
        }
        assertEquals("[QUICKREPORTS com.melnebex.hseq.quickreports.QuickReportsFragment, "
                + "SI com.melnebex.hseq.ianew.IANewMainFragment, SJA com.melnebex.hseq.sja.SJAMainFragment]",
                modules.toString());
    }

    @Test
    public void passwordIsNotKeptAndTheModulesSignInAgainWithWhatIs() {
        MasterActivity master = openMaster("anna", "hseq2026");
        // Whatever is kept under APP_PASSWORD must not contain the typed password. Every login
        // request recorded afterwards must send that kept value as app_password.
        String kept = new SharedPreferencesHelper(master).getValue(SharedPreferencesHelper.APP_PASSWORD);
        assertFalse(kept.contains("hseq2026"));
        // More than one recorded login request means the screen's own login plus at least one
        // login made by a module.
        waitFor("the module's own login", () -> backend.requests("login").size() > 1);
        for (Backend.Request login : backend.requests("login")) {
            assertEquals(kept, login.param("app_password"));
        }
    }

    @Test
    public void firstLoginOpensTheMasterScreenOnce() {
        LoginActivity login = login("anna", "hseq2026");
        int masters = 0;
        // Drains the application's queue of started activities and counts those aimed at
        // MasterActivity. A login that started the master screen twice would leave the count at 2.
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            masters += new ComponentName(login, MasterActivity.class).equals(started.getComponent()) ? 1 : 0;
        }
        assertEquals(1, masters);
    }

    @Test
    public void controlledDocumentsRowOpensTheUsersLink() {
        // The link is added to the user's member record before login, so the documents row can
        // only get it from that record.
        member("anna").addProperty("controlled_documents", "https://documents.example.org/handbook");
        MasterActivity master = openMaster("anna", "hseq2026");
        openModule(master, "DOCUMENTS_DRIVE");
        Intent view = shadowOf(master).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://documents.example.org/handbook", view.getDataString());
    }

    @Test
    public void emptyFieldIsRefused() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("anna");
        login.findViewById(R.id.b_next).performClick();
        assertEquals(login.getString(R.string.login_bad_credentials), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.requests("login").isEmpty());
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_username)).setText("anna");
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong");
        login.findViewById(R.id.b_next).performClick();
        // This refusal depends on the backend's answer, so the toast is polled for rather than
        // read at once. Afterwards the login screen must stay open and the LOGIN flag must stay
        // false.
        waitFor("bad credentials", () -> login.getString(R.string.login_bad_credentials).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(new SharedPreferencesHelper(login).getBoolean(SharedPreferencesHelper.LOGIN, false));
    }
}
