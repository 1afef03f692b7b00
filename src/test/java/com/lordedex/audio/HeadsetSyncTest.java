/*
 * Starts the service while a wired headset is reported, forms a Pong session with one peer, and
 * checks that the loopback is still running after a second of main-looper time. The fake
 * microphone blocks every read on a latch, so no audio arrives until the finally block releases
 * it. That block also leaves the group and stops the demo, so no recording thread stays blocked
 * after the test.
 */
package com.lordedex.audio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import com.lordedex.host.Host;
import com.lordedex.screen.Screen;
import com.lordedex.service.LordedexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

/** Local mode on the group owner whose audio route is a wired headset at start: no self test runs. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetSyncTest {

    @Test
    public void playbackTimingSettlesWithoutTheSelfTest() throws Exception {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE))
                .setWiredHeadsetOn(true);
        LordedexService service = Host.startService();
        // the microphone answers once the playback has run a second
        CountDownLatch played = new CountDownLatch(1);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    played.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "02:00:00:00:00:00";
        Host.formGroup(true, peer);
        service.startDemoSession(true, Screen.PONG.getCode(), null);
        service.onPeerListChanged(new ArrayList<String>(Arrays.asList(peer.deviceAddress)));
        try {
            // Twenty steps of 50 ms add up to one second, and timers posted along the way fire
            // between the steps.
            for (int i = 0; i < 20; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            assertTrue(AudioLoopback.getInstance().isRunning());
        } finally {
            // The latch is released first, so a recording thread waiting in a read can return
            // before the session is torn down.
            played.countDown();
            Host.leaveGroup();
            service.stopDemo();
        }
    }
}
