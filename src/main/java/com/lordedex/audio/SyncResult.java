/*
 * Holds one detection result as pairs of ints, where index 0 comes from the LordedexNative getters
 * asked with true and index 1 from those asked with false, plus a shift and a timestamp. One
 * constructor takes every value; the other snapshots the native state, so it must run right after
 * the detect it records. PlaybackWorker treats -1 in timeOffsets as missing and adds its frame
 * offset to the other values in place. toList flattens the eleven ints in a fixed order and leaves
 * out the timestamp.
 */
package com.lordedex.audio;

import com.lordedex.jni.LordedexNative;

import java.util.ArrayList;

public class SyncResult {
	
	public ArrayList<Integer> toList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		
		list.add(startPositions[0]); list.add(startPositions[1]);
		list.add(peakPositions[0]); list.add(peakPositions[1]);
		list.add(startSamples[0]); list.add(startSamples[1]);
		list.add(timeOffsets[0]); list.add(timeOffsets[1]);
		list.add(lengths[0]); list.add(lengths[1]);
		list.add(shift);
		
		return list;
	}
	
	/**
	 * Returns the live array, not a copy; writes through it change this result.
	 */
	public int[] getTimeOffsets() {
		return timeOffsets;
	}
	
	public SyncResult (int start0, int start1, int peak0, int peak1, 
			int sample0, int sample1, 
			int timeOffset0, int timeOffset1,
			int length0, int length1, int shift) {
		startPositions[0] = start0;
		startPositions[1] = start1;
		peakPositions[0] = peak0;
		peakPositions[1] = peak1;
		startSamples[0] = sample0;
		startSamples[1] = sample1;
		timeOffsets[0] = timeOffset0;
		timeOffsets[1] = timeOffset1;
		lengths[0] = length0;
		lengths[1] = length1;
		this.shift = shift;
	}
	
	/**
	 * Copies whatever LordedexNative currently holds; PlaybackWorker builds it right after a
	 * successful detect.
	 */
	public SyncResult (long timestamp) {
		this.timestamp = timestamp;
		
		startPositions[0] = LordedexNative.getInstance().getStartPosition( true, true);
		startPositions[1] = LordedexNative.getInstance().getStartPosition(false, true);
		
		peakPositions[0] = LordedexNative.getInstance().getPeakSample(true);
		peakPositions[1] = LordedexNative.getInstance().getPeakSample(false);
		
		startSamples[0] = LordedexNative.getInstance().getStartPosition( true, false);
		startSamples[1] = LordedexNative.getInstance().getStartPosition(false, false);
		
		timeOffsets[0] = LordedexNative.getInstance().getSpan( true, true);
		timeOffsets[1] = LordedexNative.getInstance().getSpan(false, true);
		
		lengths[0] = LordedexNative.getInstance().getSpan( true, false);
		lengths[1] = LordedexNative.getInstance().getSpan(false, false);
		
		shift = LordedexNative.getInstance().getShift();
		
		if (shift != Integer.MAX_VALUE) { // MAX_VALUE marks an invalid shift
			// The sign is flipped when the AudioEnvironment device check returns false.
			shift *= (AudioEnvironment.isNotSamsungG920T()? 1 : -1);
		}
	}
	
	int startPositions[] = new int[2];
	int peakPositions[] = new int[2];
	
	int startSamples[] = new int[2];
	
	int lengths[] = new int[2];
	
	int timeOffsets[] = new int[2];
	
	int shift;
	
	/**
	 * Stays -1 when the eleven-value constructor is used.
	 */
	long timestamp = -1;
}
