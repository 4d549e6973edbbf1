// Stand-in for com.crashlytics.android.Crashlytics (Fabric's Crashlytics SDK), which no registry
// here serves. Not the real one: nothing is sent anywhere; messages and exceptions go to logcat
// (android.util.Log) under the tag "Crashlytics".
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Non-fatal exception", throwable);
    }
}
