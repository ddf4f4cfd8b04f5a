/*
 * A plain holder: the plist parser sets each field through its setter, and Sidebar and the sidebar
 * screens read them back. Nothing is checked, so a null or unknown key reaches the caller as it
 * is.
 */
package com.melnebex.hseq.models;

/**
 * One sidebar entry from assets/SidebarModules.plist: titleKey and iconKey name a string and a
 * drawable resource, className the Fragment it opens (null for an entry without a screen).
 * visible is the entry's own flag; visiblePrefKey, when set, names a boolean preference that can
 * hide it as well (see Sidebar).
 */
public class SidebarModule {

    private String id;
    private String titleKey;
    private String iconKey;
    /**
     * Kept as text; whoever opens the entry looks up the Fragment from it, so renaming the
     * Fragment class means renaming it in the plist too.
     */
    private String className;
    /**
     * The flag is false until setVisible is called. Sidebar lists no module whose flag is false,
     * whatever its preference says.
     */
    private boolean visible;
    private String visiblePrefKey;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public void setTitleKey(String titleKey) {
        this.titleKey = titleKey;
    }

    public String getIconKey() {
        return iconKey;
    }

    public void setIconKey(String iconKey) {
        this.iconKey = iconKey;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getVisiblePrefKey() {
        return visiblePrefKey;
    }

    public void setVisiblePrefKey(String visiblePrefKey) {
        this.visiblePrefKey = visiblePrefKey;
    }
}
