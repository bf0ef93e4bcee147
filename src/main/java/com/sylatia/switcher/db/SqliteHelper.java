/*
 * Creates the database with one table of saved devices, keyed by an autoincrement id, where each
 * address may appear once. Raising DATABASE_VERSION calls onUpgrade, which leaves the existing
 * schema as it is.
 */
package com.sylatia.switcher.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqliteHelper extends SQLiteOpenHelper {

    private static String ble_device_tb = "create table ble_device_tb(id integer primary key autoincrement,address varchar unique," +
            "name varchar,iconPath varchar)";

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "zq_switcher.db";

    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(ble_device_tb);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
