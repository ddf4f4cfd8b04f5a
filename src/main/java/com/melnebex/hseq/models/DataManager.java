/*
 * A lazily created singleton. getInstance is synchronized, so two threads asking at once get the
 * same instance, while the sidebar field is read and written without any locking.
 */
package com.melnebex.hseq.models;

/**
 * Process-wide holder of the parsed Sidebar, set once the plist has been read.
 */
public class DataManager {

    private static DataManager instance;

    private Sidebar sidebar;

    private DataManager() {
    }

    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    /**
     * Null until a SidebarParser has finished.
     */
    public Sidebar getSidebar() {
        return sidebar;
    }

    public void setSidebar(Sidebar sidebar) {
        this.sidebar = sidebar;
    }
}
