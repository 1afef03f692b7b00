/*
 * Stand-in for the phone's audio system: it reports the primary output sample rate, 48000 Hz,
 * which AudioManager.getProperty(PROPERTY_OUTPUT_SAMPLE_RATE) returns and AudioEnvironment
 * reads. Robolectric's own AudioSystem shadow has no such value; the rest of it is kept.
 */
package com.lordedex.host;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class ShadowOutputSampleRate extends ShadowAudioSystem {

    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        // Every run reports 48000 Hz, while a real phone reports its own hardware's rate, which
        // can differ.
        return 48000;
    }
}
