/*
 * The library's local store. Reported events, counted events, page lives and process run times
 * wait here until a task uploads them, and one key-value table keeps the tasks' flags and dates.
 * The tasks reach it through the one Dao of the process.
 */
package com.gh.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The constructor is private, so getDao is the only way in. The helper is used only to open the
 * writable database, and the Dao then holds that database open for the process.
 */
public class StatDatabase extends SQLiteOpenHelper {
    private static final String NAME = "anay_stat.db";
    /**
     * onUpgrade is empty, so raising this number runs it and changes no table. A schema change
     * needs code there as well.
     */
    private static final int VERSION = 1;

    /**
     * Package-private rather than private, so other code in the package can read or replace it.
     * getDao creates it once.
     */
    static Dao dao;

    private StatDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    /**
     * Synchronized on the class so that two threads can't each open their own database. The
     * application context is passed so that an Activity handed in is not kept alive.
     */
    public static synchronized Dao getDao(Context context) {
        if (dao == null) {
            dao = new Dao(new StatDatabase(context.getApplicationContext()).getWritableDatabase());
        }
        return dao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key lets several queues share one table, and queryEvents reads one key at a time.
        db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, key TEXT)");
        // data is not UNIQUE here; addCountableEvent keeps one row per data by trying an update
        // before it inserts.
        db.execSQL("CREATE TABLE event_count (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT, "
                + "count INTEGER, time INTEGER)");
        // insertPageLife leaves pause_time NULL; it gets a value only when updatePageLife sets
        // state 1.
        db.execSQL("CREATE TABLE page (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                + "state INTEGER, resume_time INTEGER, pause_time INTEGER)");
        db.execSQL("CREATE TABLE process_up_time (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "process_name TEXT, duration INTEGER, cold_start INTEGER)");
        // The UNIQUE key is what makes putValue's CONFLICT_REPLACE overwrite an existing entry.
        db.execSQL("CREATE TABLE key_value (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "key TEXT UNIQUE, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The queries return the oldest rows first and add the id of each returned row to rowIds, so
     * that exactly those rows can be deleted once they are uploaded.
     */
    public static class Dao {
        private final SQLiteDatabase db;

        Dao(SQLiteDatabase db) {
            this.db = db;
        }

        public synchronized void insertEvent(String data, String key) {
            ContentValues values = new ContentValues();
            values.put("data", data);
            values.put("key", key);
            db.insert("event", null, values);
        }

        /**
         * Orders by _id, so the batch is the oldest rows first, up to limit. rowIds is appended to
         * and never cleared, so a caller that reuses a list must clear it first.
         */
        public synchronized List<String> queryEvents(int limit, List<Long> rowIds, String key) {
            List<String> events = new ArrayList<>();
            try (Cursor cursor = db.query("event", new String[]{"_id", "data"}, "key = ?",
                    new String[]{key}, null, null, "_id", String.valueOf(limit))) {
                while (cursor.moveToNext()) {
                    rowIds.add(cursor.getLong(0));
                    events.add(cursor.getString(1));
                }
            }
            return events;
        }

        /**
         * Adds count to the row that holds the same data, else stores a new row with the current
         * time.
         */
        public synchronized void addCountableEvent(String data, int count) {
            // Example: "x" is stored with count 3, and addCountableEvent("x", 2) updates that row
            // to 5 and returns. An update that changes 0 rows falls through to the insert. The
            // whole method is synchronized, so the two steps can't interleave within this Dao.
            try (SQLiteStatement update = db.compileStatement(
                    "UPDATE event_count SET count = count + ? WHERE data = ?")) {
                update.bindLong(1, count);
                update.bindString(2, data);
                if (update.executeUpdateDelete() > 0) {
                    return;
                }
            }
            ContentValues values = new ContentValues();
            values.put("data", data);
            values.put("count", count);
            // Set only when the row is first inserted; later adds leave it as it is.
            values.put("time", System.currentTimeMillis());
            db.insert("event_count", null, values);
        }

        public synchronized List<CountableEvent> queryCountableEvents(int limit, List<Long> rowIds) {
            List<CountableEvent> events = new ArrayList<>();
            try (Cursor cursor = db.query("event_count", new String[]{"_id", "data", "count", "time"},
                    null, null, null, null, "_id", String.valueOf(limit))) {
                while (cursor.moveToNext()) {
                    rowIds.add(cursor.getLong(0));
                    CountableEvent event = new CountableEvent();
                    event.data = cursor.getString(1);
                    event.count = cursor.getInt(2);
                    event.time = cursor.getLong(3);
                    events.add(event);
                }
            }
            return events;
        }

        public synchronized void insertPageLife(String name, int state, long resumeTime) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("state", state);
            values.put("resume_time", resumeTime);
            db.insert("page", null, values);
        }

        /**
         * Closes the newest visit of the page that is still resumed (state 0).
         */
        public synchronized void updatePageLife(String name, int state, long pauseTime) {
            ContentValues values = new ContentValues();
            values.put("state", state);
            values.put("pause_time", pauseTime);
            // Example: page "Main" has rows 4 and 7 still at state 0, and only row 7 is closed.
            // With no row at state 0 the subquery yields NULL and nothing changes, so a pause
            // without a matching resume is dropped.
            db.update("page", values,
                    "_id = (SELECT MAX(_id) FROM page WHERE name = ? AND state = 0)", new String[]{name});
        }

        /**
         * Returns paused visits only (state 1), so each page goes out with both its times.
         */
        public synchronized List<PageLife> queryPageLives(int limit, List<Long> rowIds) {
            List<PageLife> pages = new ArrayList<>();
            try (Cursor cursor = db.query("page", new String[]{"_id", "name", "state", "resume_time", "pause_time"},
                    "state = 1", null, null, null, "_id", String.valueOf(limit))) {
                while (cursor.moveToNext()) {
                    rowIds.add(cursor.getLong(0));
                    PageLife page = new PageLife();
                    page.setName(cursor.getString(1));
                    page.setState(cursor.getInt(2));
                    page.setResumeTime(cursor.getLong(3));
                    page.setPauseTime(cursor.getLong(4));
                    pages.add(page);
                }
            }
            return pages;
        }

        public synchronized void insertProcessTime(ProcessTime processTime) {
            ContentValues values = new ContentValues();
            values.put("process_name", processTime.getProcessName());
            values.put("duration", processTime.getDuration());
            values.put("cold_start", processTime.getColdStart());
            db.insert("process_up_time", null, values);
        }

        /**
         * Filters on process_name and copies the argument into each record rather than reading the
         * column back.
         */
        public synchronized List<ProcessTime> queryProcessTimes(String processName, int limit, List<Long> rowIds) {
            List<ProcessTime> records = new ArrayList<>();
            try (Cursor cursor = db.query("process_up_time", new String[]{"_id", "duration", "cold_start"},
                    "process_name = ?", new String[]{processName}, null, null, "_id", String.valueOf(limit))) {
                while (cursor.moveToNext()) {
                    rowIds.add(cursor.getLong(0));
                    ProcessTime record = new ProcessTime();
                    record.setProcessName(processName);
                    record.setDuration(cursor.getLong(1));
                    record.setColdStart(cursor.getLong(2));
                    records.add(record);
                }
            }
            return records;
        }

        /**
         * The three delete wrappers differ only in name and pass the caller's table through. They
         * are not synchronized themselves; the lock is taken in deleteRows.
         */
        public void deleteEventRows(String table, List<Long> rowIds) {
            deleteRows(table, rowIds);
        }

        public void deletePageRows(String table, List<Long> rowIds) {
            deleteRows(table, rowIds);
        }

        public void deleteProcessRows(String table, List<Long> rowIds) {
            deleteRows(table, rowIds);
        }

        private synchronized void deleteRows(String table, List<Long> rowIds) {
            // Returns early on an empty list, since "_id IN ()" is not valid SQL.
            if (rowIds.isEmpty()) {
                return;
            }
            String[] args = new String[rowIds.size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = String.valueOf(rowIds.get(i));
            }
            // Example: rowIds [3, 8, 9] gives "_id IN (?,?,?)" with the args "3", "8" and "9".
            // There is one bound parameter per id, so a batch larger than SQLite's host-parameter
            // cap (999 in older builds) makes the statement fail.
            db.delete(table, "_id IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")", args);
        }

        /**
         * Returns null when the key has no value.
         */
        public synchronized String getValue(String key) {
            try (Cursor cursor = db.query("key_value", new String[]{"value"}, "key = ?",
                    new String[]{key}, null, null, null)) {
                // key is UNIQUE, so there is at most one row. A stored NULL value also comes back
                // as null.
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            }
        }

        public synchronized void putValue(String key, String value) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", value);
            // On a clash, REPLACE deletes the old row and inserts a new one, so the entry gets a
            // new _id on each put.
            db.insertWithOnConflict("key_value", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }
}
