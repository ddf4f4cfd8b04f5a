/*
 * SidebarParser builds a Sidebar from the plist list, and DataManager holds it. Each call to
 * getVisibleSidebarModules filters the full list again against the modules' flags and the current
 * preferences, keeping plist order.
 */
package com.melnebex.hseq.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import no.melnebex.utils.SharedPreferencesHelper;

/**
 * The parsed sidebar: every module in plist order, and the visible ones worked out on each call.
 */
public class Sidebar {

    private final Context context;
    private final List<SidebarModule> sidebarModules;

    public Sidebar(Context context, List<SidebarModule> sidebarModules) {
        // The application context is kept, so that the sidebar outlives the screen that built it.
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
        // A null list becomes an empty one, so the filter loop needs no null check. A non-null
        // list is kept as passed in, not copied.
        this.sidebarModules = sidebarModules != null ? sidebarModules : new ArrayList<SidebarModule>();
    }

    /**
     * The modules whose visible flag is set and, when they name a visiblePrefKey, whose boolean
     * preference of that key is true (true when not stored). The preferences are read on every
     * call, so a changed setting shows in the next list.
     */
    public List<SidebarModule> getVisibleSidebarModules() {
        SharedPreferencesHelper sph = new SharedPreferencesHelper(context);
        List<SidebarModule> visibleModules = new ArrayList<SidebarModule>();
        for (SidebarModule module : sidebarModules) {
            if (!module.isVisible()) {
                continue;
            }
            // A null or empty key skips the preference read. For example, key "showNews" stored as
            // false hides the module, and a key that was never stored leaves it shown.
            if (module.getVisiblePrefKey() != null && module.getVisiblePrefKey().length() > 0
                    && !sph.getBoolean(module.getVisiblePrefKey(), true)) {
                continue;
            }
            visibleModules.add(module);
        }
        // A new list is built on every call, so callers may change it without touching the
        // sidebar's own list; the module objects in it are shared.
        return visibleModules;
    }
}
