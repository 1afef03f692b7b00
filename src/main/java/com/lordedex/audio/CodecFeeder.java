package com.lordedex.audio;

import android.media.MediaCodec;

import com.google.firebase.crash.FirebaseCrash;

import java.nio.ByteBuffer;

public class CodecFeeder {
    private long basePtsUs;
    private long baseTimeUs;
	private MediaCodec codec;
	private ByteBuffer[] inputBuffers;
	
	private int samplesWritten;
	
	private int rampSamples, silenceSamples;
	private int idleMode, targetMode, mode;
	
	/**
	 * Feeds the codec only while mode differs from targetMode. From idleMode, mode stays put and
	 * ordinary buffers are queued. Otherwise mode switches and one buffer is queued with flag 4,
	 * MediaCodec's end-of-stream flag.
	 */
	public synchronized void writeSamples (short [] outputSamples, long blockTimeUs) {
		int inputIndex;
		int offset;
		int transition = 1;
		long ptsUs;
		
		if (mode != targetMode) {
			if (mode == idleMode) {
				transition = 0;
			} else {
				mode = targetMode;
			}
			
			try {
				if (blockTimeUs > this.baseTimeUs) {
					// shift the presentation time by the distance from the base time
					ptsUs = basePtsUs + (blockTimeUs - this.baseTimeUs);
					offset = 0;
				} else {
					// skip the samples before the base time, unless they are too far behind
					if (500000 + blockTimeUs > this.baseTimeUs) {
						offset = (int) AudioLoopback.getInstance().microsToSamples(this.baseTimeUs - blockTimeUs);
						// There are two shorts per frame, so the frame count doubles into an array
						// offset, at most the buffer's length when all of it is before the base time.
						offset = Math.min(offset * 2, outputSamples.length);
						ptsUs = basePtsUs;
					} else {
						return;
					}
				}

				if ((inputIndex = codec.dequeueInputBuffer(-1)) >= 0) {
					ByteBuffer inputBuf = inputBuffers[inputIndex];
					short value;
					
					inputBuf.clear();

					for (int i=offset; i<outputSamples.length; i++) {
						if (samplesWritten/2 < silenceSamples) {
							value = 0;
							inputBuf.putShort(value);
						} else if (samplesWritten/2 < silenceSamples + rampSamples) {
							// fade in the beginning
							value = (short)((float)(samplesWritten/2 - silenceSamples) / rampSamples * outputSamples[i]);
						
							inputBuf.putShort(value);
						} else {
							// just copy from input to output
							inputBuf.putShort(outputSamples[i]);
						}
						
						samplesWritten++;
					}
					
					if (transition == 0) {
						codec.queueInputBuffer(inputIndex, 0, 
								(outputSamples.length - offset) * 2, ptsUs, 0);
					} else {
						codec.queueInputBuffer(inputIndex, 0, 
								(outputSamples.length - offset) * 2, ptsUs, 4);
					}
				} 
			} catch (Exception e) {
				FirebaseCrash.report(e);
			}
		} 
	} 
}
