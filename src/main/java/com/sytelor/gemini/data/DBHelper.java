package com.sytelor.gemini.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One database file in the app's databases folder. The label table is left to the callers, since
 * its columns follow the database's labels.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final int DB_VERSION = 1;

    private Context mContext;

    public DBHelper(String dbName, Context context) {
        super(context, dbName, null, DB_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE [data]([data_id] INTEGER PRIMARY KEY, [data_name] TEXT, [data_created] TEXT, [data_cover] TEXT, [data_pin] INTEGER)");
        db.execSQL("CREATE TABLE [type]([type_id] INTEGER PRIMARY KEY AUTOINCREMENT, [type_name] TEXT, [type_title] TEXT, [type_visible] INTEGER, [type_decimal] INTEGER, [type_limit] INTEGER, [type_position] INTEGER, [type_filter] TEXT, [type_options] TEXT, [type_range] TEXT, [type_unit] TEXT)");
        // sort is read by column index: type_id_fk, sort_type, sort_position, sort_enabled
        db.execSQL("CREATE TABLE [sort]([type_id_fk] INTEGER, [sort_type] INTEGER, [sort_position] INTEGER, [sort_enabled] INTEGER)");
        db.execSQL("CREATE TABLE [media]([media_id] INTEGER PRIMARY KEY AUTOINCREMENT, [label_id_fk] INTEGER, [media_label] INTEGER, [media_path] TEXT, [media_type] INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getDbName() {
        return getDatabaseName();
    }

    public String getDataBasePath() {
        return mContext.getDatabasePath(getDatabaseName()).getAbsolutePath();
    }
}
