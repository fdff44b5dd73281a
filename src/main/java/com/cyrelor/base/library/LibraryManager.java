/*
 * Gives a single entry point to the device library and keeps database records and stored files in
 * step. Every call reaches LibraryDatabase through Application.instance, so callers need no
 * context. Adding and reading touch only the database. Removals delete database rows first, then
 * the matching files in LocalStore. For a series, the ids returned by the database decide which
 * works' files are deleted.
 */
package com.cyrelor.base.library;

import com.cyrelor.base.Application;
import com.cyrelor.base.data.LibraryDatabase;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;
import com.cyrelor.base.storage.LocalStore;

import java.io.File;
import java.util.LinkedList;

/** The library on this device: the downloaded works (LibraryDatabase) and their files (LocalStore). */
public final class LibraryManager {

    private static final LibraryManager INSTANCE = new LibraryManager();

    private LibraryManager() {
    }

    public static LibraryManager getInstance() {
        return INSTANCE;
    }

    private LibraryDatabase database() {
        // LibraryDatabase.get returns its cached helper unless the application context has
        // changed.
        return LibraryDatabase.get(Application.instance);
    }

    /** Records a work whose pages are in LocalStore. */
    public void addWork(Work work) {
        // Only the record is written here. The work's files must already be in LocalStore.
        database().addWork(work);
    }

    /** The work, or null when it is not on the device. */
    public Work getWork(String workId) {
        return database().getWork(workId);
    }

    public LinkedList<Work> getWorks() {
        return database().getWorks();
    }

    public void removeWork(String workId) {
        // The row is deleted before the files, so a reader that queries the database no longer
        // finds the work while its files are removed.
        database().removeWork(workId);
        LocalStore.getInstance().removeWork(workId);
    }

    /** Removes the series and every work of it on the device. */
    public void removeSeries(Series series) {
        // Only works that were recorded under this series id have their files deleted.
        for (String workId : database().removeSeries(series.id)) {
            LocalStore.getInstance().removeWork(workId);
        }
    }

    /** The work's file of that name on the device, or null. */
    public File getCachedFile(String workId, String fileName) {
        return LocalStore.getInstance().getFile(workId, fileName);
    }
}
