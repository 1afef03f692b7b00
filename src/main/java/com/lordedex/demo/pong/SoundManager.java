package com.lordedex.demo.pong;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.lordedex.pong.R;

import java.util.HashMap;

/**
 * All state is static, so every caller shares one pool and one enabled flag, whatever instance
 * exists.
 */
@SuppressLint("UseSparseArrays") 
/**
 * Manages sounds through a singleton with static state.
 * 
 * init prepares the static properties soundPool and sounds, and
 * loadSounds loads each sound. playSound allows the designated sound
 * to be played at the music stream volume and the indicated rate.
 * stopSound stops the sound. release frees the sound resources.
 *
 */
public class SoundManager {
	private static SoundManager _instance;
	private static SoundPool   soundPool; 
	private static HashMap<Integer, Integer> sounds;
	private static int[] streams;
	private static AudioManager audioManager;
	private static Context context;
	private static boolean enabled;

	private SoundManager(){ 
		// Sound starts disabled. Nothing plays until toggleSound is called once.
		enabled = false;
	}

	public static synchronized SoundManager getInstance() {
		if ( _instance == null ) { 
			_instance = new SoundManager(); 
		} 
		return _instance;
	}

	public static void stopSound(int index) {
		soundPool.stop(streams[index]);
	}

	public static void playSound(int index,float speed) { 
		if (enabled) {
			float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The volume is a fraction of the maximum, for example 7 of 15 gives about 0.47.
			streamVolume = streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Priority is 1 and loop is 0, which plays once. speed is the SoundPool rate, which
			// accepts 0.5 to 2.0.
			streams[index] = soundPool.play(sounds.get(index), streamVolume, streamVolume, 1, 0, speed);
		}
	}

	public static void init(Context context)  {
		SoundManager.context = context;
		// At most 4 streams play at once.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		sounds = new HashMap<Integer, Integer>();
		// The last stream played for each index 1 to 3; 0 is no stream, which stop ignores.
		streams = new int[4];
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public static void loadSounds() {
		// Keys 1 to 3 are the indexes playSound takes. A missing key makes get return null, and
		// unboxing it throws.
		sounds.put(1, soundPool.load(context, R.raw.hit, 1));
		sounds.put(2, soundPool.load(context, R.raw.terminator, 1));
		sounds.put(3, soundPool.load(context, R.raw.clap, 1));
	}
	
	public static void toggleSound() {
		enabled = !enabled;
		if (!enabled) {
			for (int index : sounds.keySet()) {
				stopSound(index);
			}
		}
	}
	
	public static void release() {
		// The pool is nulled, so init must run again before any other call.
		soundPool.release();
		soundPool = null;
		sounds.clear();
		audioManager.unloadSoundEffects();
		_instance = null;
	}

}
