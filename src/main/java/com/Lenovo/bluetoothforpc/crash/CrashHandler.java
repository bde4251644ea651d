/*
 * init saves the handler already installed and puts this one in its place. On a crash,
 * uncaughtException appends a timestamped trace to the file, then passes the same thread and
 * exception on to the saved handler. init must run before the first crash, and the single instance
 * serves the whole process.
 */
package com.Lenovo.bluetoothforpc.crash;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Records an uncaught exception in crash.log in the app's files folder, then hands it on to the
 * handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler INSTANCE = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // The application context is kept, so the static instance holds no activity.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Without this check, a second init would save this handler as its own successor and call
        // itself forever.
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), ex);
        try {
            // Append mode keeps earlier crashes. If writing fails, the failure is logged and the
            // crash still goes on to the saved handler.
            PrintWriter writer = new PrintWriter(new FileWriter(
                    new File(mContext.getFilesDir(), "crash.log"), true));
            writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    + " " + thread.getName());
            ex.printStackTrace(writer);
            writer.close();
        } catch (Exception e) {
            Log.e(TAG, "crash.log not written", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
