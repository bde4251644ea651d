/*
 * Wraps a Context so that every database lookup resolves to a btlock folder on external storage,
 * creating the folder on demand. An SQLiteOpenHelper given this context keeps its database there.
 */
package com.Lenovo.bluetoothforpc.dao;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

/**
 * Keeps the traffic database on external storage, in btlock/. It places and opens the database
 * itself, without asking its base context.
 */
public class DbContext extends ContextWrapper {

    public DbContext(Context base) {
        super(base);
    }

    @Override
    public File getDatabasePath(String name) {
        // Example: the name traffic.db resolves to btlock/traffic.db under the external storage
        // root.
        File dir = new File(Environment.getExternalStorageDirectory(), "btlock");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory) {
        // The mode flags are not used; only the path and the factory are.
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
            SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        return SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(), factory,
                errorHandler);
    }
}
