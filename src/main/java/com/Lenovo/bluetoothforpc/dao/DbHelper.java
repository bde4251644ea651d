/*
 * Defines two tables under one version. onCreate makes both when the database file is first
 * created, and onUpgrade runs only once DB_VERSION is raised above the stored version.
 */
package com.Lenovo.bluetoothforpc.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the traffic tables. traffic_month_record keeps the column order that
 * DbManager.queryTotal reads by index.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "traffic.db";
    private static final int DB_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each row holds an app, a start and end time, the network type, and rx/tx byte counts.
        db.execSQL("create table traffic_record (_id integer primary key autoincrement, "
                + "package_name text, app_name text, start_time integer, end_time integer, "
                + "network_type text, rx integer, tx integer)");
        // In a select *, mobile_rx is column 1 and mobile_rtx column 4, so a new column belongs at
        // the end.
        db.execSQL("create table traffic_month_record (_id integer primary key autoincrement, "
                + "mobile_rx integer, mobile_tx integer, date integer, mobile_rtx integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
