package com.sytelor.gemini.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The queries the screens run on one open database. A table's key is <table>_id.
 */
public class DBHelperFunction {

    private SQLiteDatabase mDb;

    public DBHelperFunction(SQLiteDatabase db) {
        mDb = db;
    }

    public Cursor rawQuery(String sql) {
        return mDb.rawQuery(sql, null);
    }

    // Lets android.database.SQLException through, so callers can roll back.
    public void execSql(String sql) {
        mDb.execSQL(sql);
    }

    public long insert(String table, ContentValues values) {
        return mDb.insert(table, null, values);
    }

    public int update(String table, long id, ContentValues values) {
        return mDb.update(table, values, table + "_id=?", new String[]{String.valueOf(id)});
    }

    // id -1 gives every row
    public Cursor query(String table, long id, String orderBy) {
        if (id == -1) {
            return query(table, (String) null, orderBy);
        }
        return mDb.query(table, null, table + "_id=?", new String[]{String.valueOf(id)}, null, null, orderBy.isEmpty() ? null : orderBy);
    }

    public Cursor query(String table, String where, String orderBy) {
        return mDb.query(table, null, where, null, null, null, orderBy.isEmpty() ? null : orderBy);
    }
}
