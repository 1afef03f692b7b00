/*
 * Loads the native library once, when the class is initialized, and exposes a single instance
 * through getInstance. Every method is a synchronized native call on that one instance, so only
 * one thread at a time runs native code through it.
 */
package com.lordedex.jni;

public class LordedexNative {

	private static LordedexNative instance;

	static
	{
		// Runs before the instance exists. If the library fails to load, class initialization
		// fails and getInstance cannot be used.
		System.loadLibrary("aimfirec");
		instance = new LordedexNative();
	}

    /**
     * Single instance of object
     */
    public static LordedexNative getInstance()
    {
        return instance;
    }

	/**
	 * Private, so the static instance is the only one.
	 */
	private LordedexNative() {
	}

	public synchronized native short[] getPeakPosition(boolean channel);
	public synchronized native short[] getStartSample(boolean channel);
	public synchronized native short[] getEndSample(boolean channel);
	public synchronized native short[] getFrame();

	public synchronized native int matchBlock(int index, short[] block, int blockIndex, int lengthInShorts);
	public synchronized native int getStartPosition(boolean channel, boolean first);
	public synchronized native int getShift();
	public synchronized native int getSignalLength(int index);
    public synchronized native short[] getSignal(int index);
	public synchronized native void initialize(int captureBlockSize, int blockSize, int sampleRate, boolean stereo);
	public synchronized native int getPeakSample(boolean channel);
	public synchronized native void release();
	public synchronized native int getSpan(boolean channel, boolean position);
	public synchronized native boolean detect(int index, double offset, boolean own, short[] buffer, int lengthInShorts);
	public synchronized native void setParams(int magnitude, int startFreq, int endFreq, int durationMs, int wuLenMs, int cdLenMs, int order, int backoff, double scale);

}
