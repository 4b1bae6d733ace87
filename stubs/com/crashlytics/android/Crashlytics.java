/*
 * Stand-in for the crash reporting service, which is not available here: an exception reported
 * to it is written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
