// Stand-in for the cocos2d-x engine's local storage (the engine is the host and is not here):
// the same key/value table in an SQLite database of the app, which the script layer and the
// Java side share.
package org.cocos2dx.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Cocos2dxLocalStorage {
    private static Context sContext = null;
    private static String sTableName = "data";
    private static SQLiteDatabase sDatabase = null;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static boolean init(String dbName, String tableName) {
        if (sContext == null) {
            return false;
        }
        sTableName = tableName;
        final String createTable = "CREATE TABLE IF NOT EXISTS " + tableName + "(key TEXT PRIMARY KEY, value TEXT);";
        SQLiteOpenHelper helper = new SQLiteOpenHelper(sContext, dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(createTable);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sDatabase = helper.getWritableDatabase();
        sDatabase.execSQL(createTable);
        return true;
    }

    /**
     * Unlike cocos2d-x, whose setItem and getItem catch and print any exception, these stub
     * methods let it through, so calling either before a successful init fails with a
     * NullPointerException.
     */
    public static void setItem(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        sDatabase.insertWithOnConflict(sTableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static String getItem(String key) {
        Cursor cursor = sDatabase.query(sTableName, new String[]{"value"}, "key=?", new String[]{key}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
