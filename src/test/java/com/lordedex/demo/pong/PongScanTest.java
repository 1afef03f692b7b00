/*
 * Checks the scan screen shown while the service's Wi-Fi Direct discovery runs. It covers the
 * ring's texts, tapping the ring to stop discovery and the marker to start it again, the Wi-Fi-off
 * toast, unbinding before the connection arrives, and the error after the third scan pass. launch
 * and await are shared with PongGameTest, which builds its game on an activity launched here.
 */
package com.lordedex.demo.pong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lordedex.host.Host;
import com.lordedex.host.ShadowP2pRadio;
import com.lordedex.pong.R;
import com.lordedex.service.ServiceBinder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The scan screen and its control. */
@RunWith(RobolectricTestRunner.class)
public class PongScanTest {
    private PongActivity activity;
    private ImageView ring;
    private View marker;

    /**
     * Launches the app with its service and waits until the screen's session searches. Animation
     * frames come only as the clock is advanced, so a 20 s scan pass takes 20 s of that clock
     * (unpaused, Robolectric would draw all three passes within the launch).
     */
    static PongActivity launch() throws InterruptedException {
        ShadowChoreographer.setPaused(true);
        ShadowP2pRadio.reset();
        Host.startService();
        PongActivity activity = Host.launch();
        shadowOf(Looper.getMainLooper()).idle();
        await(ShadowP2pRadio::isDiscovering);
        return activity;
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds of real time, not the Robolectric clock, because the
        // conditions are met by other threads; the condition is polled every millisecond, and a
        // timeout fails through the assertion.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < deadline);
            Thread.sleep(1);
        }
    }

    @Before
    public void setUp() throws InterruptedException {
        activity = launch();
        ring = activity.findViewById(R.id.scan_circular_progress_view);
        marker = activity.findViewById(R.id.alignment_marker);
    }

    @Test
    public void opensScanningWithTheRingsTexts() {
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(View.INVISIBLE, marker.getVisibility());
        Canvas canvas = new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888));
        ring.getDrawable().setBounds(0, 0, 240, 240); // as the ring's 240dp layout would
        ring.getDrawable().draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The ring's drawable draws exactly two texts, in this order.
        assertEquals(2, drawn.getTextHistoryCount());
        assertEquals("Scanning", drawn.getDrawnTextEvent(0).text);
        assertEquals("tap to stop", drawn.getDrawnTextEvent(1).text);
    }

    @Test
    public void closingBeforeTheServiceConnectsReleasesTheBinding() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.setBindServiceCallsOnServiceConnectedDirectly(false); // the connection comes later
        int bindings = app.getBoundServiceConnections().size();
        // A ServiceBinder unbound before its connection arrives must leave the count of bound
        // connections where it was.
        new ServiceBinder(activity).unbind();
        assertEquals(bindings, app.getBoundServiceConnections().size());
    }

    @Test
    public void wifiOffGivesAToastOnResume() {
        ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Only onResume is driven again after Wi-Fi is switched off, and the latest toast must
        // report it.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        assertEquals("Wi-Fi is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOnTheRingInterruptsTheSearch() {
        // Tapping the ring stops discovery, shows a toast and swaps the ring for the marker;
        // tapping the marker reverses the swap and starts discovery again.
        ring.performClick();
        assertEquals("Search interrupted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, ring.getVisibility());
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertFalse(ShadowP2pRadio.isDiscovering());
    }

    @Test
    public void tapOnTheMarkerStartsANewSearch() {
        ring.performClick();
        marker.performClick();
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(View.INVISIBLE, marker.getVisibility());
        assertTrue(ShadowP2pRadio.isDiscovering());
    }

    /** Advances the clock a second at a time; each step draws one frame of the scan animation. */
    private void play(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    @Test
    public void theThirdScanPassEndsWithTheErrorToast() {
        // 45 s falls inside the third 20 s pass, which runs from 40 to 60 s; twenty more seconds,
        // 65 in all, pass its end, so the error toast shows and the marker is back.
        play(45);
        assertFalse(ShadowToast.showedToast("Error finding device"));
        play(20);
        assertTrue(ShadowToast.showedToast("Error finding device"));
        assertEquals(View.VISIBLE, marker.getVisibility());
    }
}
