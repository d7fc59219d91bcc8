/*
 * Stand-in for Crashlytics' com.crashlytics.android.Crashlytics, which no registry serves: it
 * only writes the exception to the log instead of reporting it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
