package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting, which is not served to this build: reports are written
 * to the log instead of being sent.
 */
public final class FirebaseCrash {
    public static void report(Throwable throwable) {
        Log.w("FirebaseCrash", throwable);
    }
}
