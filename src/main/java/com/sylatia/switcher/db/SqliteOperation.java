/*
 * Runs SQL on one shared SqliteHelper. getInstance builds it lazily and rebuilds it whenever
 * MyApplication.getInstance() returns another object than the one it holds; execSql writes, query
 * reads and returns an open Cursor.
 */
package com.sylatia.switcher.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sylatia.switcher.MyApplication;

/**
 * Runs statements and queries on the app's database (SqliteHelper).
 */
public class SqliteOperation {

    private static SqliteOperation instance;

    private final MyApplication mApp;
    private final SqliteHelper mHelper;

    private SqliteOperation(MyApplication app) {
        mApp = app;
        mHelper = new SqliteHelper(app);
    }

    /** One instance for the running application. */
    public static synchronized SqliteOperation getInstance() {
        if (instance == null || instance.mApp != MyApplication.getInstance()) {
            instance = new SqliteOperation(MyApplication.getInstance());
        }
        return instance;
    }

    public void execSql(String sql, String[] args) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The two-argument execSQL rejects null args, so null picks the plain form.
        if (args == null) {
            db.execSQL(sql);
        } else {
            db.execSQL(sql, args);
        }
    }

    /**
     * The caller owns the returned Cursor and must close it.
     */
    public Cursor query(String sql, String[] args) {
        return mHelper.getReadableDatabase().rawQuery(sql, args);
    }
}
