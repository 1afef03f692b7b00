/*
 * Stand-in for the phone's speaker output: a playing AudioTrack's head moves on at its sample
 * rate by the device clock (SystemClock, which the main looper advances under Robolectric), and
 * the periodic position notifications set through setPositionNotificationPeriod arrive on the
 * main looper every period, as the platform's native track posts them. AudioLoopback times its
 * playback by both; Robolectric's own AudioTrack shadow, kept for the rest, has neither.
 */
package com.lordedex.host;

import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(AudioTrack.class)
public class ShadowPlaybackTrack extends ShadowAudioTrack {

    /* AudioTrack.NATIVE_EVENT_NEW_POS */
    private static final int NEW_POSITION = 4;

    @RealObject
    private AudioTrack track;

    private int periodFrames;
    private long playStartNanos;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable notifier = new Runnable() {
        @Override
        public void run() {
            if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<AudioTrack>(track)),
                        ClassParameter.from(int.class, NEW_POSITION),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(int.class, 0),
                        ClassParameter.from(Object.class, null));
                handler.postDelayed(this, periodFrames * 1000L / track.getSampleRate());
            }
        }
    };

    @Implementation
    protected int native_set_pos_update_period(int updatePeriod) {
        periodFrames = updatePeriod;
        return AudioTrack.SUCCESS;
    }

    @Implementation
    @Override
    protected void play() {
        super.play();
        playStartNanos = SystemClock.elapsedRealtimeNanos();
        if (periodFrames > 0) {
            handler.postDelayed(notifier, periodFrames * 1000L / track.getSampleRate());
        }
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            // A paused track reads 0 here, while the platform keeps the position it had reached.
            return 0;
        }
        // The head runs on at the sample rate whatever data was written, while the platform's head
        // stops when the buffer runs dry.
        return (int) ((SystemClock.elapsedRealtimeNanos() - playStartNanos) * track.getSampleRate() / 1000000000L);
    }
}
