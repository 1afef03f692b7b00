package com.lordedex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.lordedex.demo.pong.PongActivity;
import com.lordedex.host.Host;
import com.lordedex.host.ShadowP2pRadio;
import com.lordedex.pong.R;
import com.lordedex.utilities.CircularProgressDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensTheScanScreenAndTheServiceStartsDiscovery() throws Exception {
        // the scan ring animates for 20 s a pass: its clock moves only when the test moves it
        ShadowChoreographer.setPaused(true);
        Host.startService();
        PongActivity activity = Host.launch();
        for (int i = 0; i < 100 && !ShadowP2pRadio.isDiscovering(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowP2pRadio.isDiscovering());
        ImageView ring = activity.findViewById(R.id.scan_circular_progress_view);
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.alignment_marker).getVisibility());
        assertEquals("Scanning", ((CircularProgressDrawable) ring.getDrawable()).getMessageText());
    }
}
