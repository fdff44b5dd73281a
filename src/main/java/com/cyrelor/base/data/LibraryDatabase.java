/*
 * Stores the works downloaded to this device in a SQLite file with two tables. The series table
 * holds each series' names by id. The works table holds each work's id, series id and sortable
 * name, next to the whole work serialized as JSON with Item.GSON. get returns one helper per
 * application context. addWork writes a work and its series in one transaction, replacing rows
 * with the same id. The read methods parse the JSON back into Work objects, ordered by sortable
 * name. removeSeries collects the ids of the series' works before deleting them, so the caller can
 * remove their files.
 */
package com.cyrelor.base.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cyrelor.base.net.models.Item;
import com.cyrelor.base.net.models.Series;
import com.cyrelor.base.net.models.Work;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** The works downloaded to this device and their series (SQLite). */
public class LibraryDatabase extends SQLiteOpenHelper {

    private static final String NAME = "library.db";
    private static final int VERSION = 1;

    private static LibraryDatabase instance;

    /**
     * Kept so that get can tell whether the application context has changed.
     */
    private final Context context;

    /** A series one or more works on the device belong to. */
    public static class SeriesRecord {
        public String id;
        public String name;
        public String subName;
        public String fullName;
        public String sortableName;
    }

    private LibraryDatabase(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    public static synchronized LibraryDatabase get(Context context) {
        Context app = context.getApplicationContext();
        // A different application context gets a new helper. The older helper is simply no longer
        // returned.
        if (instance == null || instance.context != app) {
            instance = new LibraryDatabase(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE series (id TEXT PRIMARY KEY, name TEXT, sub_name TEXT, full_name TEXT, sortable_name TEXT)");
        // The json column holds everything about a work. The other columns exist only for lookup
        // by id or series and for sorting.
        db.execSQL("CREATE TABLE works (id TEXT PRIMARY KEY, series_id TEXT, sortable_name TEXT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Records the work (replacing an earlier record) and its series. */
    public void addWork(Work work) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Series series = work.series;
            // A work whose series is missing or has no id writes no series row, and its series_id
            // is stored as null.
            if (series != null && series.id != null) {
                ContentValues s = new ContentValues();
                s.put("id", series.id);
                s.put("name", series.name);
                s.put("sub_name", series.subName);
                s.put("full_name", series.fullName);
                s.put("sortable_name", series.sortableName);
                // Replacing by id means a later download from the same series refreshes the
                // series' names.
                db.insertWithOnConflict("series", null, s, SQLiteDatabase.CONFLICT_REPLACE);
            }
            ContentValues w = new ContentValues();
            w.put("id", work.id);
            w.put("series_id", series == null ? null : series.id);
            w.put("sortable_name", work.sortableName);
            w.put("json", Item.GSON.toJson(work, Work.class));
            db.insertWithOnConflict("works", null, w, SQLiteDatabase.CONFLICT_REPLACE);
            // If any step throws before this line, endTransaction rolls back both inserts, so a
            // work is never stored without its series row.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The work, or null when it is not on the device. */
    public Work getWork(String workId) {
        LinkedList<Work> works = queryWorks("id = ?", new String[]{workId});
        // id is the primary key, so at most one row matches.
        return works.isEmpty() ? null : works.getFirst();
    }

    public LinkedList<Work> getWorks() {
        return queryWorks(null, null);
    }

    private LinkedList<Work> queryWorks(String selection, String[] args) {
        LinkedList<Work> works = new LinkedList<>();
        try (Cursor c = getReadableDatabase().query("works", new String[]{"json"}, selection, args,
                null, null, "sortable_name")) {
            while (c.moveToNext()) {
                works.add(Item.GSON.fromJson(c.getString(0), Work.class));
            }
        }
        return works;
    }

    public SeriesRecord getSeries(String seriesId) {
        try (Cursor c = getReadableDatabase().query("series",
                new String[]{"id", "name", "sub_name", "full_name", "sortable_name"},
                "id = ?", new String[]{seriesId}, null, null, null)) {
            // An unknown series id gives null.
            if (!c.moveToFirst()) {
                return null;
            }
            SeriesRecord r = new SeriesRecord();
            r.id = c.getString(0);
            r.name = c.getString(1);
            r.subName = c.getString(2);
            r.fullName = c.getString(3);
            r.sortableName = c.getString(4);
            return r;
        }
    }

    public void removeWork(String workId) {
        // Only the work row is deleted. Its series row stays even if no works of that series
        // remain.
        getWritableDatabase().delete("works", "id = ?", new String[]{workId});
    }

    /** Removes the series and its works; returns the ids of the works removed. */
    public List<String> removeSeries(String seriesId) {
        List<String> ids = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The ids are read inside the same transaction as the deletes, so the list returned
            // matches exactly the rows removed.
            try (Cursor c = db.query("works", new String[]{"id"}, "series_id = ?", new String[]{seriesId},
                    null, null, null)) {
                while (c.moveToNext()) {
                    ids.add(c.getString(0));
                }
            }
            db.delete("works", "series_id = ?", new String[]{seriesId});
            // Both deletes commit together or not at all.
            db.delete("series", "id = ?", new String[]{seriesId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }
}
