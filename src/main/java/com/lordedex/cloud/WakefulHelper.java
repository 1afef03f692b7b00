/*
 * Delegates to the support library's static release call. Pass the exact intent the service was
 * started with, since the lock is found through it.
 */
package com.lordedex.cloud;

import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Releases the wake lock that GcmReceiver took when it delivered the message in this intent.
 */
public class WakefulHelper {

    public static void completeWakefulIntent(Intent intent) {
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
