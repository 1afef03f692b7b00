/*
 * Records every Intent sent on the local broadcast action "a" so tests can read what the service
 * told the screen. listen registers a new log with the application's LocalBroadcastManager, and
 * stop removes it. Between the two, onReceive appends to one synchronized list that get, isEmpty
 * and clear read from the test thread. await polls a condition while advancing Robolectric's main
 * looper, which is where local broadcasts are delivered.
 */
package com.lordedex.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the service tells the screen (local broadcast "a"), kept for tests to read. */
public final class ScreenLog extends BroadcastReceiver {
    /**
     * Synchronized because receipts and test reads can come from different threads; iterating
     * still needs the explicit lock taken in get.
     */
    private final List<Intent> intents = Collections.synchronizedList(new ArrayList<Intent>());

    public static ScreenLog listen() {
        ScreenLog log = new ScreenLog();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
            .registerReceiver(log, new IntentFilter("a"));
        return log;
    }

    public void stop() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        intents.add(intent);
    }

    /** The broadcasts with this d, oldest first. */
    public List<Intent> get(int d) {
        List<Intent> found = new ArrayList<Intent>();
        synchronized (intents) {
            for (Intent intent : intents) {
                // An intent without a "d" extra reads as -1, so only get(-1) returns it.
                if (intent.getIntExtra("d", -1) == d) {
                    found.add(intent);
                }
            }
        }
        return found;
    }

    public boolean isEmpty() {
        return intents.isEmpty();
    }

    public void clear() {
        intents.clear();
    }

    /** Lets the main looper and real time run until the condition holds; fails after 20 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        await(condition, 0);
    }

    /** The same, with the main looper's clock moving clockStepMillis a step, as on a phone. */
    public static void await(BooleanSupplier condition, long clockStepMillis) throws InterruptedException {
        // The 20 s bound is 400 rounds × 50 ms of sleep. With a step of 0, idleFor runs only the
        // main-looper tasks already due.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockStepMillis));
            // The sleep is skipped once idling alone has made the condition true.
            if (!condition.getAsBoolean()) {
                Thread.sleep(50);
            }
        }
        // The condition is checked once more after the loop, so one met on the last round still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
