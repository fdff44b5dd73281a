package com.cyrelor.reader;

import android.view.Menu;

/** The options menu of the drawer screen now shown (DrawerFragment creates it). */
public class EditModeHolder {

    public static Menu menu;

    /** A list screen whose sort order the sort panel sets. */
    public interface EditModeListener {
        void setSortType(int sortType);
    }
}
