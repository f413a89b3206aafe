/*
 * Single SQLiteOpenHelper for app.db at version 1. initializate must run before getDatabase, which
 * dereferences the static instance.
 */
package com.oblafen.base.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblafen.base.database.table.CallRecord;

/**
 * 应用数据库（Android 自带 SQLite）。主进程启动时由 BaseApplication 初始化。
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "app.db";
    private static final int DATABASE_VERSION = 1;
    private static DatabaseManager instance;

    private DatabaseManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static void initializate(Context context) {
        // The application context keeps the helper from holding an activity.
        instance = new DatabaseManager(context.getApplicationContext());
    }

    public static SQLiteDatabase getDatabase() {
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when app.db does not yet exist, and creates call_record as the only table.
        db.execSQL(CallRecord.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
