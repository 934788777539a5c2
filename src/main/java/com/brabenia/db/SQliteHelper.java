/*
 * Holds one process-wide SQLiteOpenHelper for the brabenia.db file and runs raw read queries
 * through a callback. init must run before read, because read uses the helper that init creates,
 * and later init calls keep the first helper.
 */
package com.brabenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SQliteHelper {
    public interface ReadCB {
        public void onResult(Cursor c);
    }

    private static SQLiteOpenHelper _openHelper;
    private static final String TAG = SQliteHelper.class.getName();

    public static void init(Context context) {
        Log.d(TAG, "init called");

        if (_openHelper == null) {
            _openHelper = new SimpleSQLiteOpenHelper(context);
        }
    }

    /**
     * The cursor and the database are closed right after onResult returns, so cb must finish with
     * the cursor during the call; the query runs with no bound arguments.
     */
    public static void read(String query, ReadCB cb) {
        SQLiteDatabase readableDB = _openHelper.getReadableDatabase();
        Cursor cursor = readableDB.rawQuery(query, null);

        cb.onResult(cursor);
        cursor.close();

        readableDB.close();
    }

    static class SimpleSQLiteOpenHelper extends SQLiteOpenHelper {
        SimpleSQLiteOpenHelper(Context context) {
            // Schema version 1. onCreate creates the Events table that Dal reads; onUpgrade only logs.
            super(context, "brabenia.db", null, 1);
            Log.d(TAG, "SimpleSQLiteOpenHelper ctor");
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            db.execSQL("CREATE TABLE IF NOT EXISTS Events (rideId INTEGER, lat REAL, lng REAL, ts INTEGER, spd REAL, ang REAL, hepe REAL)");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade");
        }
    }
}
