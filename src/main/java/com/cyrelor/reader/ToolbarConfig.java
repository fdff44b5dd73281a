/*
 * Immutable toolbar settings passed from a screen to whatever sets up the toolbar; all four values
 * are fixed at construction and only read back through the getters.
 */
package com.cyrelor.reader;

/**
 * What a drawer screen shows in its toolbar: the title, the menu (-1: none) with its debug menu,
 * and whether it is a top-level screen (drawer toggle) or not (Up).
 */
public class ToolbarConfig {

    private final int menuResId;
    private final int debugMenuResId;
    private final String title;
    private final boolean topLevel;

    public ToolbarConfig(int menuResId, int debugMenuResId, String title, boolean topLevel) {
        this.menuResId = menuResId;
        this.debugMenuResId = debugMenuResId;
        this.title = title;
        this.topLevel = topLevel;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * A value of -1 means there is no menu, so it cannot be inflated as it is.
     */
    public int getMenuResId() {
        return menuResId;
    }

    public int getDebugMenuResId() {
        return debugMenuResId;
    }

    public boolean isTopLevel() {
        return topLevel;
    }
}
