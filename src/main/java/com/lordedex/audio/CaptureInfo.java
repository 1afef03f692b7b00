/*
 * Plain holder for a capture's match position, span and read time. It is filled through setters
 * and read back through getters, with no checks of its own, so a caller can store any value,
 * including a negative start or length.
 */
package com.lordedex.audio;

/**
 * Where a capture matched the signal: the index of the first matched block (start), the number
 * of blocks from there to the last one read (length), and the time the first block was read in
 * microseconds on the elapsedRealtime clock (timestamp). On a miss, start is the number of
 * blocks read and length is 0.
 */
public class CaptureInfo {

	private int start;
	private int length;
	private long timestamp;

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
