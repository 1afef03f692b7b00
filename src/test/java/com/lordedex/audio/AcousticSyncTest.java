/*
 * Drives the service through its audio self test, a Wi-Fi Direct group with one peer and a Pong
 * session, with every recording fed one fixed stereo scene, then checks how the owner turns the
 * peer's chirp report into a start time. setUp waits for each stage before it starts the next:
 * first the loopback stops with audio state 0, then screen event 22 reports success. Only after
 * that does a test send the report or wait out its absence.
 */
package com.lordedex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lordedex.host.ScreenLog.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.SystemClock;

import com.lordedex.host.Host;
import com.lordedex.host.ScreenLog;
import com.lordedex.jni.LordedexNative;
import com.lordedex.screen.Screen;
import com.lordedex.service.LordedexService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Local mode on the group owner: the microphone hears the owner's chirp at frame 24000 and the
 * responder's at 76800, built from the native library's own chirps. The responder's report says
 * it heard them at 40048 and 92752: 48 frames of flight each way.
 */
@RunWith(RobolectricTestRunner.class)
public class AcousticSyncTest {
    /**
     * Collects the screen events the service sends, looked up by their code through get.
     */
    private final ScreenLog screen = ScreenLog.listen();
    private LordedexService service;
    /**
     * Microseconds on the elapsed-realtime clock, taken when the session's recording began; the
     * expected w0 is reckoned from it.
     */
    private long recordingStart;

    @Before
    public void measure() throws Exception {
        // each AudioRecord hears the scene from its start
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = Collections.synchronizedMap(
                new HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>());
        // computeIfAbsent gives each AudioRecord a source of its own, so every recording reads the
        // scene from sample 0, however far earlier recordings have read.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record,
                key -> new ShadowAudioRecord.AudioRecordSource() {
            private final short[] scene = scene();
            private int read;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Past the scene's 200000 shorts the source returns silence, and it always reports
                // the whole requested size as read.
                for (int k = 0; k < size; k++, read++) {
                    data[offset + k] = read < scene.length ? scene[read] : 0;
                }
                return size;
            }
        }));
        service = Host.startService();
        await(() -> !AudioLoopback.getInstance().isRunning(), 50);
        assertEquals(0, service.getAudioState()); // the self test heard its chirp

        WifiP2pDevice peer = new WifiP2pDevice();
        peer.deviceAddress = "02:00:00:00:00:00";
        Host.formGroup(true, peer);
        service.startDemoSession(true, Screen.PONG.getCode(), null);
        // the clock stands still from here: the first block is read now
        recordingStart = SystemClock.elapsedRealtimeNanos() / 1000;
        service.onPeerListChanged(new ArrayList<String>(Arrays.asList(peer.deviceAddress)));
        await(() -> !screen.get(22).isEmpty());
        // Extra m true on event 22 is the success the session's first step must report before any
        // report is sent.
        assertTrue(screen.get(22).get(0).getBooleanExtra("m", false));
    }

    @After
    public void stop() {
        Host.leaveGroup();
        service.stopDemo();
        screen.stop();
    }

    @Test
    public void peerReportStartsPongAtTheSharedInstant() throws Exception {
        // The arguments are the responder's own recording positions: chirp 0 at 40048 and chirp 1
        // at 92752.
        service.onCommandReceived(report(40048, 92752), "1234", 1);
        Intent pong = shadowOf(service).getNextStartedActivity();
        assertEquals("com.lordedex.demo.pong.PongActivity", pong.getComponent().getClassName());
        assertTrue(pong.getBooleanExtra("n", false));
        assertEquals(1, pong.getIntExtra("p", -1));
        // chirp 1 leaves 52752 frames after chirp 0: half of (76800 - 24000) + (92752 - 40048);
        // the recording's first block of 1024 frames ends at recordingStart
        long w0 = recordingStart + 1000000L * (24000 + 52752) / 48000 - 1000000L * 1024 / 48000;
        // Worked through: 1000000 * 76752 / 48000 = 1599000 and 1000000 * 1024 / 48000 = 21333 in
        // long division, so w0 is recordingStart + 1577667 microseconds.
        assertEquals(w0, pong.getLongExtra("w0", -1));
        await(() -> !screen.get(24).isEmpty());
        assertTrue(screen.get(24).get(0).getBooleanExtra("m", false));
    }

    @Test
    public void missingPeerReportFailsTheSync() throws Exception {
        await(() -> !screen.get(24).isEmpty()); // the report is awaited 10 s
        assertFalse(screen.get(24).get(0).getBooleanExtra("m", true));
        // No Pong activity starts when the sync fails.
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    private static short[] scene() {
        // Interleaved stereo: frame f sits at shorts 2f and 2f+1, so 100000 frames take 200000
        // shorts. Both channels get the same chirp sample, and a chirp longer than 23200 frames
        // would run past the array from 76800.
        short[] scene = new short[2 * 100000];
        int[] frames = {24000, 76800};
        for (int order = 0; order < 2; order++) {
            short[] chirp = LordedexNative.getInstance().getSignal(order);
            for (int k = 0; k < chirp.length; k++) {
                scene[2 * (frames[order] + k)] = chirp[k];
                scene[2 * (frames[order] + k) + 1] = chirp[k];
            }
        }
        return scene;
    }

    /* the responder's report, as sendMessageMap words it */
    private static String report(int chirp0, int chirp1) {
        // Eleven key suffixes per chirp, matched in order to SyncResult.toList, which must give at
        // least eleven values or values.get throws.
        String[] keys = {"00", "01", "10", "11", "20", "21", "30", "31", "40", "41", "5"};
        int[] heard = {chirp0, chirp1};
        StringBuilder text = new StringBuilder("0:result=success:origOrder=1:detOrder=0:cap=768000");
        for (int k = 0; k < 2; k++) {
            // The heard frame fills the seventh and eighth arguments; the rest are the zeros and
            // the two 4800s that TestRunTest also uses.
            List<Integer> values = new SyncResult(0, 0, 0, 0, 0, 0, heard[k], heard[k], 4800, 4800, 0).toList();
            for (int i = 0; i < keys.length; i++) {
                text.append(':').append(k).append('p').append(keys[i]).append('=').append(values.get(i));
            }
        }
        return text.toString();
    }
}
