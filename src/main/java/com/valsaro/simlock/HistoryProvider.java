/*
 * Exposes one SQLite table of request records through a content provider. onCreate only builds the
 * open helper, so history.db is created on the first read or write, not at provider start. Queries
 * accept either the table URI or a row URI whose trailing number becomes an _id filter. Inserts
 * store the values as given and return the row URI built from the new id. Delete and update change
 * nothing and report zero rows, and getType reports no type.
 */
package com.valsaro.simlock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * History of the SIM lock requests, one row a request, kept in SQLite.
 */
public class HistoryProvider extends ContentProvider {

    public static final Uri CONTENT_URI = Uri.parse("content://com.valsaro.simlock.history/history");

    private static final int HISTORY = 1;
    private static final int HISTORY_ROW = 2;

    /**
     * Any path not added below matches as NO_MATCH, which query rejects.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.valsaro.simlock.history", "history", HISTORY);
        // The # wildcard matches only numeric segments, so history/abc is not a row URI and is
        // refused.
        MATCHER.addURI("com.valsaro.simlock.history", "history/#", HISTORY_ROW);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 is the only version; onCreate runs once, when the database file is first
        // opened.
        helper = new SQLiteOpenHelper(getContext(), "history.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // HistoryActivity reads columns 3 and 5 as stamp and result: keep this order.
                db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT,"
                        + " status INTEGER, stamp INTEGER, until INTEGER, result TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // A row URI replaces any selection the caller passed, e.g. .../history/7 becomes the query
        // _id=? with the argument "7".
        if (MATCHER.match(uri) == HISTORY_ROW) {
            selection = "_id=?";
            selectionArgs = new String[]{uri.getLastPathSegment()};
        } else if (MATCHER.match(uri) != HISTORY) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return helper.getReadableDatabase().query("history", projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Whatever URI is passed, the values go into the history table; SQLiteDatabase.insert
        // returns -1 when the row cannot be written, and that id is then appended as is.
        long id = helper.getWritableDatabase().insert("history", null, values);
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
