/*
 * Holds the shown screen's options menu in a static field, and an interface whose two default sort
 * methods forward to each other.
 */
package com.cyrelor.reader;

import android.view.Menu;

/** The options menu of the drawer screen now shown (DrawerFragment creates it). */
public class EditModeHolder {

    /**
     * One static field shared by every screen, so it holds whichever menu was set last.
     */
    public static Menu menu;

    /**
     * A list screen whose sort order the sort panel sets (0 A–Z, 1 Z–A). setSortType and
     * onSortSelected are one member under two names: a list implements one of them.
     */
    public interface EditModeListener {
        /**
         * Each default calls the other, so an implementer must override at least one; otherwise a
         * call never returns.
         */
        default void setSortType(int sortType) {
            onSortSelected(sortType);
        }

        default void onSortSelected(int sortType) {
            setSortType(sortType);
        }
    }
}
