/*
 * Immutable value object. The constructor copies its eight arguments into public final fields in
 * declaration order, so callers must pass them in exactly that order. No value is checked or
 * derived.
 */
package com.lordedex.audio;

/**
 * Parameters of one chirp: its amplitude, its sweep from startFreq to endFreq over durationMs,
 * its fade-in (wuLenMs) and fade-out (cdLenMs), the order of the phone that plays it and that
 * phone's backoff.
 */
public class MeasurementParams {

	public final int magnitude;
	public final int startFreq;
	public final int endFreq;
	public final int durationMs;
	public final int wuLenMs;
	public final int cdLenMs;
	public final int order;
	public final int backoff;

	public MeasurementParams(int magnitude, int startFreq, int endFreq, int durationMs,
			int wuLenMs, int cdLenMs, int order, int backoff) {
		this.magnitude = magnitude;
		this.startFreq = startFreq;
		this.endFreq = endFreq;
		this.durationMs = durationMs;
		this.wuLenMs = wuLenMs;
		this.cdLenMs = cdLenMs;
		this.order = order;
		this.backoff = backoff;
	}
}
