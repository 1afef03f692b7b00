/*
 * Runs the LordedexNative singleton against a synthetic recording and checks where it finds each
 * order's signal. setUp gives orders 0 and 1 the same parameters. It then builds 40 blocks of
 * seeded Gaussian noise in interleaved stereo and mixes in each signal at known frames. Each test
 * first locates a block by feeding matchBlock one block at a time. It then runs detect over a
 * window starting at that block and reads getSpan and getShift, which report on the last detect.
 */
package com.lordedex.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class LordedexNativeTest {

	private static final int BLOCK = 1024;

	private final LordedexNative lordedex = LordedexNative.getInstance();

	/* interleaved stereo noise: chirp 0 at frame 10000 (second channel 3 frames later), chirp 1 at 25000 */
	private short[] recording;

	@Before
	public void setUp() {
		lordedex.initialize(16384, BLOCK, 48000, true);
		// as in the app: the self test's cleanup releases, then the sync sets its params again
		lordedex.release();
		for (int order = 0; order < 2; order++) {
			lordedex.setParams(16384, 22000, 14000, 100, 5, 5, order, 0, 0.0);
		}

		Random random = new Random(3);
		// 2 channels × 40 blocks × 1024 frames gives 81920 samples. Chirp 1 ends at frame 25000 +
		// 4800 = 29800, inside the 40960 frames.
		recording = new short[2 * 40 * BLOCK];
		for (int k = 0; k < recording.length; k++) {
			recording[k] = (short) (random.nextGaussian() * 2000);
		}
		add(lordedex.getSignal(0), 10000, 0);
		add(lordedex.getSignal(0), 10003, 1);
		add(lordedex.getSignal(1), 25000, 0);
		add(lordedex.getSignal(1), 25000, 1);
	}

	private void add(short[] signal, int frame, int channel) {
		for (int k = 0; k < signal.length; k++) {
			// Frame f on channel c sits at index 2f + c, and the signal goes in at half amplitude
			// on top of the noise.
			recording[2 * (frame + k) + channel] += signal[k] / 2;
		}
	}

	/* feeds the recording block by block, as PlaybackWorker.captureBlock does */
	private int matchBlocks(int index) {
		for (int block = 0; block < recording.length / (2 * BLOCK); block++) {
			short[] samples = Arrays.copyOfRange(recording, 2 * block * BLOCK, 2 * (block + 1) * BLOCK);
			int matched = lordedex.matchBlock(index, samples, block, 2 * BLOCK);
			if (matched != -1) {
				return matched;
			}
		}
		return -1;
	}

	private boolean detect(int index, int fromFrame, int frames) {
		short[] buffer = Arrays.copyOfRange(recording, 2 * fromFrame, 2 * (fromFrame + frames));
		// The length passed is in samples, twice the frame count.
		return lordedex.detect(index, 0.0, true, buffer, buffer.length);
	}

	@Test
	public void eachChirpIsFoundAtItsOffset() {
		assertEquals(4800, lordedex.getSignalLength(1));
		assertEquals(4800, lordedex.getSignal(1).length);

		int[] frames = {10000, 25000};
		for (int index = 0; index < 2; index++) {
			int block = matchBlocks(index);
			// Integer division gives 10000 / 1024 = 9 and 25000 / 1024 = 24, so the chirps start
			// in blocks 9 and 24.
			assertEquals(frames[index] / BLOCK, block);

			assertTrue(detect(index, block * BLOCK, 8 * BLOCK));
			// The offset inside the window is 10000 − 9216 = 784 for chirp 0 and 25000 − 24576 =
			// 424 for chirp 1, checked within 2 frames.
			int position = frames[index] - block * BLOCK;
			assertEquals(position, lordedex.getSpan(true, true), 2);
			// Chirp 0's second channel is 3 frames later, so its span is 787, while chirp 1's
			// channels coincide at 424. getShift is accordingly -3 and 0.
			assertEquals(position + 3 * (1 - index), lordedex.getSpan(false, true), 2);
			assertEquals(4800, lordedex.getSpan(true, false));
			assertEquals(-3 * (1 - index), lordedex.getShift(), 1);
		}
	}

	@Test
	public void noiseAndTheOtherChirpAreNotDetected() {
		assertFalse(detect(0, 0, 9 * BLOCK));
		// A failed detect leaves the span at -1 and the shift at Integer.MAX_VALUE.
		assertEquals(-1, lordedex.getSpan(true, true));
		assertEquals(Integer.MAX_VALUE, lordedex.getShift());

		// frames 9216 to 17408 hold chirp 0 only
		assertFalse(detect(1, 9 * BLOCK, 8 * BLOCK));
		assertTrue(detect(0, 9 * BLOCK, 8 * BLOCK));
	}
}
