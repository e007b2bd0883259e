package com.quavabex;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stores every event as one row of string columns col0 .. col49 in the table "events". Reads and
 * deletes run on the single-thread executor; inserts run on the caller's thread.
 */
final class EventDatabase {
    interface QueryCallback {
        void onRowsLoaded(List<List<String>> rows);
    }

    interface DeleteCallback {
        void onDeleted();
    }

    final int columnCount = 50;
    final SQLiteDatabase database;
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String[] columns = new String[columnCount];

    EventDatabase(Application application) {
        database = application.openOrCreateDatabase(Config.databaseName, Context.MODE_PRIVATE, null);

        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS events (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < columnCount; i++) {
            columns[i] = "col" + i;
            sql.append(", ").append(columns[i]).append(" TEXT");
        }
        database.execSQL(sql.append(")").toString());
    }

    /**
     * Writes the row at once, so a crash row is stored before the process ends. Values past the
     * last column are dropped and missing ones are stored as "".
     */
    void insert(String[] values) {
        ContentValues row = new ContentValues();
        for (int i = 0; i < columnCount; i++) {
            String value = i < values.length ? values[i] : null;
            row.put(columns[i], value == null ? "" : value);
        }
        database.insert("events", null, row);
    }

    /**
     * Loads the oldest rows, by id, and hands them to the callback.
     */
    final class QueryTask implements Runnable {
        private final int limit;
        private final QueryCallback callback;

        QueryTask(int limit, QueryCallback callback) {
            this.limit = limit;
            this.callback = callback;
        }

        @Override
        public void run() {
            List<List<String>> rows = new ArrayList<>();
            Cursor cursor = database.query("events", columns, null, null, null, null, "id ASC", String.valueOf(limit));
            try {
                while (cursor.moveToNext()) {
                    List<String> row = new ArrayList<>();
                    for (int i = 0; i < columnCount; i++) {
                        row.add(cursor.getString(i));
                    }
                    rows.add(row);
                }
            } finally {
                cursor.close();
            }

            callback.onRowsLoaded(rows);
        }
    }

    /**
     * Deletes the oldest rows, by id, then calls back.
     */
    final class DeleteTask implements Runnable {
        private final int count;
        private final DeleteCallback callback;

        DeleteTask(int count, DeleteCallback callback) {
            this.count = count;
            this.callback = callback;
        }

        @Override
        public void run() {
            database.delete("events", "id IN (SELECT id FROM events ORDER BY id ASC LIMIT ?)",
                    new String[]{String.valueOf(count)});
            callback.onDeleted();
        }
    }
}
