package com.lenovo.lps.reaper.sdk;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's analytics SDK, which no registry serves: it only writes each call to
 * the Android log and sends nothing anywhere.
 */
public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public void smartInitialize(Context context) {
        Log.d(TAG, "smartInitialize " + context.getPackageName());
    }

    public void trackResume(Context context) {
        Log.d(TAG, "trackResume " + context.getClass().getSimpleName());
    }

    public void trackPause(Context context) {
        Log.d(TAG, "trackPause " + context.getClass().getSimpleName());
    }

    public void trackEvent(String category, String action, String label, int value) {
        Log.d(TAG, "trackEvent " + category + " " + action + " " + label + " " + value);
    }
}
