/*
 * Keeps the latest measurement values in static tables, while the log methods have empty bodies
 * and do nothing. recordPrimary and recordSecondary index a 2x2x2 table by session type
 * (multi-session 0, sequence 1), round minus one and side (initiator 0, otherwise 1), overwriting
 * any earlier value.
 */
package com.lordedex.audio;

public class ResultLog {
	
	static int[][][] primaryTable = new int[2][2][2];
	static int[][][] secondaryTable = new int[2][2][2];
	
	public static void logQuad(boolean multiSession, short[] sample0, short[] sample1, short[] sample2, short[] sample3, int round) {
	}
	
	public static void logPair(boolean multiSession, short[] sample0, short[] sample1, int round) {
	}

	private static boolean enabled = false;
	
	public static void logFrame(boolean multiSession, short[] sample ) {
	}
	
	public static void logBuffer(short[] sample) {
	}
	
	/**
	 * round must be 1 or 2, or the index is out of bounds. E.g. (false, 2, true, v) stores v at
	 * primaryTable[1][1][0].
	 */
	public static void recordPrimary(boolean multiSession, int round, boolean initiator, int timeOffset) {
		int index1 = multiSession ? 0 : 1;
		int index2 = round - 1;
		int index3 = initiator? 0 : 1;
		
		primaryTable[index1][index2][index3] = timeOffset;
	}
	
	public static void recordSecondary(boolean multiSession, int round, boolean initiator, int secondaryOffset) {
		int index1 = multiSession ? 0 : 1;
		int index2 = round - 1;
		int index3 = initiator? 0 : 1;
		
		secondaryTable[index1][index2][index3] = secondaryOffset;
	}
	
	public static void logSecondaryPair(boolean multiSession, short[] sample0, short[] sample1, int round) {
	}
}
