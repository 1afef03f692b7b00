/*
 * Keeps one SyncState per owner-responder pair, keyed by responder order. addResult fills it from
 * each phone's report, and isCurrent tells whether a report still belongs to an open pair. The
 * phone's own order, index, is shared by every SyncState through the inner-class reference and
 * decides which side's values the getters return. Once a pair is over it joins results, and when
 * all four chirp positions are known, setOffsets derives the interval and this phone's offset.
 */
package com.lordedex.audio;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Schedule and results of one sync run on this phone. The group owner (order 0) plays chirp 0
 * and the responder of order k plays chirp k. Each phone reports what it heard through
 * completeRequest(origOrder, detOrder, ...), origOrder being the reporting phone: the owner
 * reports (0, k) and the responder (k, 0). A pair's measurement completes on either phone once
 * both reports are in, or at once when one of them failed.
 */
public class TestRun {

	/* order of this phone, 0 for the group owner */
	private int index;

	/* measurements by responder order */
	private HashMap<Integer, SyncState> tests = new HashMap<Integer, SyncState>();

	/* measurement that took the last report */
	private SyncState currentTest = null;

	/* completed measurements, failed ones included */
	public ArrayList<SyncState> results = new ArrayList<SyncState>();

	/**
	 * One measurement between the owner and the responder of the given order, as onDemoReady
	 * reads it.
	 */
	public class SyncState {

		/* order of the responder */
		private int order;

		/* the reports by reporting phone (0: owner, 1: responder), each {chirp 0, chirp k} */
		private SyncResult[][] syncResults = new SyncResult[2][];

		/* owner's chirp in the owner's played samples */
		private long startSample = -1;

		/* this phone's chirp in its recording, and chirp k's start after chirp 0, in frames */
		private int messageOffset = -1;
		/**
		 * Stays 0, with messageOffset at -1, until setOffsets runs, which needs both reports to
		 * have detected both chirps.
		 */
		private int interval = 0;

		/* capture flags of each report, -1 for a failed one */
		private int[] flags = {-1, -1};

		/* whether each report came with both chirps, and whether the measurement is over */
		private boolean[] detected = new boolean[2];
		private boolean finished = false;

		SyncState(int order) {
			this.order = order;
		}

		/* true once the measurement is over */
		boolean add(int side, int result, SyncResult sync0, SyncResult sync1) {
			// side is 0 for the owner's report and 1 for the responder's. A second report from the
			// same side overwrites the first.
			flags[side] = result;
			detected[side] = result != -1 && sync0 != null && sync1 != null;
			syncResults[side] = new SyncResult[] {sync0, sync1};

			// Example: the owner reports both chirps, so detected is {true, false} and the pair is
			// not finished. The responder then reports a failure, and the pair finishes without
			// offsets. A failed first report finishes the pair at once.
			finished = !detected[side] || (detected[0] && detected[1]);
			if (finished) {
				if (detected[0] && detected[1]) {
					setOffsets();
				}
				results.add(this);
			}
			return finished;
		}

		/*
		 * The owner hears chirp 0 at a0 and chirp k at a1, the responder at b0 and b1, each in
		 * frames of its own recording. With e the time from chirp 0 to chirp k and d the flight
		 * between the phones, a1 - a0 = e + d and b1 - b0 = e - d, so e is half their sum. Each
		 * phone hears its own chirp from its own speaker, so the owner's a0 + e and the
		 * responder's b1 mark the same instant, chirp k leaving: the owner adds the interval to
		 * its offset and the responder takes its offset alone (getSignalTime).
		 */
		private void setOffsets() {
			int a0 = position(syncResults[0][0]), a1 = position(syncResults[0][1]);
			int b0 = position(syncResults[1][0]), b1 = position(syncResults[1][1]);

			// Example: a1 - a0 = 1200 and b1 - b0 = 1000 give an interval of 1100 frames, with a
			// flight d of 100 frames. Integer division truncates an odd sum.
			interval = ((a1 - a0) + (b1 - b0)) / 2;
			// The owner keeps where it heard its own chirp 0. The responder keeps where it heard
			// its own chirp k.
			messageOffset = index == 0 ? a0 : b1;
			// Taken from the owner's report of chirp k on both phones, so the two phones share the
			// same value.
			startSample = syncResults[0][1].timestamp;
		}

		/* first channel's position, or the second's where the first found none */
		private int position(SyncResult result) {
			// If both channels hold -1, this returns -1, and that value then enters the sums in
			// setOffsets.
			return result.timeOffsets[0] != -1 ? result.timeOffsets[0] : result.timeOffsets[1];
		}

		public boolean isFinished() {
			return finished;
		}

		/* this phone heard both chirps */
		public boolean isSignalDetected() {
			// Reads the report this phone made: side 0 on the owner, side 1 on a responder.
			return detected[index == 0 ? 0 : 1];
		}

		/* both phones heard both chirps */
		public boolean isPairDetected() {
			return detected[0] && detected[1];
		}

		/* the shared instant is known */
		public boolean isSyncDetected() {
			return messageOffset != -1;
		}

		/* order of the other phone */
		public int getOrder() {
			// On the owner this is the responder's order. On a responder it is 0, the owner.
			return index == 0 ? order : 0;
		}

		public int getInterval() {
			return interval;
		}

		public int getBackoff() {
			return AudioLoopback.getInstance().getConfig().backoff;
		}

		public long getStartSample() {
			return startSample;
		}

		public void clearSyncResults() {
			syncResults = new SyncResult[2][];
		}

		public void clearTimestamps() {
			startSample = -1;
		}

		public void clearOffsets() {
			messageOffset = -1;
			interval = 0;
		}

		/* peaks and start samples are kept only inside the sync results */
		public void clearPeaks() {
		}

		public void clearSamples() {
		}

		public void clearFlags() {
			flags = new int[] {-1, -1};
		}

		public void clearState() {
			detected = new boolean[2];
		}
	}

	public TestRun(int index) {
		this.index = index;
	}

	/**
	 * A report belongs to this run when it pairs the owner with a responder, that responder is
	 * this phone unless this phone is the owner, and the pair's measurement is not over.
	 */
	public boolean isCurrent(int type, int index) {
		// Example: the owner receiving report (0, 3) maps it to order 3, and responder 3 receiving
		// (3, 0) maps it to 3 as well.
		int order = type == 0 ? index : type;
		// Rejects a report where both or neither of type and index are the owner. On a responder
		// it also rejects any pair but its own.
		if ((type == 0) == (index == 0) || (this.index != 0 && order != this.index)) {
			return false;
		}
		// A pair with no report yet counts as current.
		return !tests.containsKey(order) || !tests.get(order).isFinished();
	}

	/**
	 * Adds the report of phone type about the pair with phone index; result is -1 for a report
	 * that failed or timed out. True once the pair's measurement is over.
	 */
	public boolean addResult(int type, int index, int result, SyncResult sync0, SyncResult sync1) {
		int order = type == 0 ? index : type;
		// The first report for an order creates its state.
		if (!tests.containsKey(order)) {
			tests.put(order, new SyncState(order));
		}
		currentTest = tests.get(order);
		// The state stays in tests after finishing, so isCurrent turns away further reports for
		// that order.
		return currentTest.add(type == 0 ? 0 : 1, result, sync0, sync1);
	}

	public SyncState getCurrentTest() {
		return currentTest;
	}

	/* measurement between the phones of the two orders */
	public SyncState getMeasurement(int index, int order) {
		// Uses the same order mapping as addResult. It returns null for a pair with no report yet,
		// so getMessageOffset must only be called for a pair that has a measurement.
		return tests.get(index == 0 ? order : index);
	}

	/* this phone's chirp in its recording, for the measurement with the other phone */
	public int getMessageOffset(int index, int order) {
		return getMeasurement(index, order).messageOffset;
	}
}
