/*
 * Static helpers that prepare the device's audio for recording and playback through the
 * AudioLoopback singleton. init must run first, because it stores the Context that getAudioRoute,
 * getSampleRate and maximizeVolume read; it also raises the music stream to full volume.
 * getSampleRate picks a sample rate and may enlarge the buffer size held by AudioLoopback.
 * selectAudioSource reads that rate and buffer size from AudioLoopback to open stereo test
 * recordings. The stereoDetected flag set during that probe is shared state, read back through
 * getStereoDetected.
 */
package com.lordedex.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class AudioEnvironment {
    /**
     * Candidates are tried highest first, and only on releases older than API 17.
     */
    private static final int[] sampleRates = new int[] { 96000, 48000, 44100 };   // default values
    /**
     * The order of preference: selectAudioSource probes the sources in this order and returns the
     * first one that yields genuine stereo.
     */
    private static final int[] audioSources = new int[] { MediaRecorder.AudioSource.VOICE_RECOGNITION,
                                                          MediaRecorder.AudioSource.CAMCORDER,
                                                          MediaRecorder.AudioSource.MIC,
                                                          MediaRecorder.AudioSource.DEFAULT};

    private static Context context = null;
    /**
     * True only after a stereo probe has found a pair of left and right samples that differ.
     */
    private static boolean stereoDetected = false;

    /**
     * Returns 0 for the built-in mic, 1 for a wired headset and 2 for Bluetooth A2DP. The headset
     * is checked first, so it wins when both are on. Only in the mic case does the method change
     * routing: it unmutes the microphone and turns the speakerphone on.
     */
    public static int getAudioRoute() {
        int audioRoute = 0; // assume mic

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.isWiredHeadsetOn()) {
            audioRoute = 1;
        }
        else if (audioManager.isBluetoothA2dpOn()) {
            audioRoute = 2;
        }
        else {
            if (audioManager.isMicrophoneMute())
                audioManager.setMicrophoneMute(false);

            if (!audioManager.isSpeakerphoneOn())
                audioManager.setSpeakerphoneOn(true);
        }

        return audioRoute;
    }


    /**
     * With needStereo, returns the first source that delivers differing channels, or else the
     * first that merely initialized, or -1. Without it, returns the best source the device's
     * maximum allows.
     */
    public static int selectAudioSource(boolean needStereo) {
        int audioSource = MediaRecorder.AudioSource.DEFAULT;
        int maxAudioSource = MediaRecorder.getAudioSourceMax();

        if (needStereo) {
            stereoDetected = false;

            // iterate through audioSources looking for real stereo, which is detected by
            // left and right channel samples that are not identical
            final int audioSourceNum = audioSources.length;
            boolean[] audioSupported = new boolean[audioSourceNum];
            int sampleRate = AudioLoopback.getInstance().getSampleRate();
            // Half a second's worth of shorts, which is a quarter second of interleaved stereo: at
            // 48000 Hz that is 24000 shorts, or 12000 left and right pairs.
            int sampleNum = sampleRate/2;
            int bufferSize = AudioLoopback.getInstance().getBufferSize();

            try {
                for (int i = 0; i < audioSourceNum; ++i) {
                    audioSupported[i] = false;

                    // skip requested audio source that's beyond that of the max
                    if (maxAudioSource < audioSources[i]) {
                        continue;
                    }

                    AudioRecord audioRecord = new AudioRecord(audioSources[i],
                            sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize);

                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                        int numReadSamples = 0;

                        audioSupported[i] = true;

                        // if audio source was successfully initialized, read samples
                        // from device to detect if it is a faked stereo
                        audioRecord.startRecording();

                        short[] tempBuffer = new short[sampleNum];
                        // read returns a count of shorts, or a negative error code. Halving a
                        // negative code keeps it below one, so the comparison loop below does not
                        // run.
                        numReadSamples = audioRecord.read(tempBuffer, 0, sampleNum);

                        if (numReadSamples != sampleNum) {
                        }

                        // begin checking stereo for all input datum
                        numReadSamples /= 2;
                        // Samples are interleaved, left at 2j and right at 2j+1, so the halved
                        // count is the number of pairs. The first differing pair is enough to mark
                        // the source as real stereo.
                        for (int j = 0; j < numReadSamples; ++j) {
                            if (tempBuffer[2*j] != tempBuffer[2*j+1]) {
                                stereoDetected = true;
                                break;
                            }
                        }

                        audioRecord.stop();
                    }

                    // The recorder is released whether or not it initialized.
                    audioRecord.release();

                    // Returning here means later sources in the list are never probed.
                    if (stereoDetected) {
                        return audioSources[i];
                    }
                }
            } catch (Exception e) {
                // swallow all exceptions
            }

            // if still nothing found, pick the first one that's supported but not a real stereo
            for (int i = 0; i < audioSourceNum; ++i) {
                // Fallback: the first source, in preference order, that initialized but gave
                // identical channels.
                if (audioSupported[i]) {
                    return audioSources[i];
                }
            }
            // -1 when no source initialized, or when an exception ended the probe before any
            // source was marked supported.
            return -1;
        } else {
            if (maxAudioSource >= MediaRecorder.AudioSource.CAMCORDER)
                audioSource = MediaRecorder.AudioSource.CAMCORDER;

            // This check runs after the CAMCORDER one, so VOICE_RECOGNITION wins whenever the
            // device allows both.
            if (maxAudioSource >= MediaRecorder.AudioSource.VOICE_RECOGNITION)
                audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
        }

        return audioSource;
    }

    /**
     * Must be called before any method here that uses context.
     */
    public static void init(Context context) {
        AudioEnvironment.context = context;

        maximizeVolume();
    }

    @SuppressLint("newApi")
    public static int getSampleRate() {
        // Stays -1 on older releases if every candidate rate is rejected.
        int sampleRate = -1;
        int bufferSize = AudioLoopback.getInstance().getBufferSize();

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // step through candidate sample rates
            for (int t : sampleRates) {
                int tempBufferSize = AudioRecord.getMinBufferSize(t, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                // ERROR_BAD_VALUE means this rate, channel and encoding combination is not
                // supported for recording.
                if (tempBufferSize != AudioRecord.ERROR_BAD_VALUE) {
                    // supported
                    if (tempBufferSize > bufferSize) {
                        // we need a more spacious buffer
                        AudioLoopback.getInstance().setBufferSize(tempBufferSize);
                    }
                    // The first accepted rate wins: if 96000 is rejected and 48000 is accepted,
                    // 48000 is returned and 44100 is never tried.
                    sampleRate = t;
                    break;
                }
            }
        } else {
            // use the output sample rate reported by the audio system, available with api >= 17
            String sampleRateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            // Integer.parseInt throws NumberFormatException if the property is null or not
            // numeric.
            sampleRate = Integer.parseInt(sampleRateString);
            // The shared buffer size only ever grows here and is never reduced.
            int tempBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            if (tempBufferSize != AudioRecord.ERROR_BAD_VALUE &&
                    tempBufferSize > bufferSize) {
                // we need a more spacious buffer
                AudioLoopback.getInstance().setBufferSize(tempBufferSize);
            }
        }
        return sampleRate;
    }


    static public void maximizeVolume() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Flags of 0 apply the change without showing UI or playing a sound.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
    }


    /**
     * Reflects only the most recent stereo probe.
     */
    static public boolean getStereoDetected() {
        return stereoDetected;
    }


    static public boolean isNotSamsungG920T() {
        // Exact, case-sensitive match on the model string.
        if (Build.MODEL.equals("SM-G920T"))
            return false;
        else
            return true;
    }

    /**
     * Returns 16 for the matched model and 14 for every other device.
     */
    static public int getSamsungG920TOffset() {
        if (Build.MODEL.equals("SM-G920T"))
            return 16;
        else
            return 14;
    }
}
