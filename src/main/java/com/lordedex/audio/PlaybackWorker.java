/*
 * Runs one measurement on a background thread that reads recorded audio, finds known signals with
 * LordedexNative and reports SyncResult pairs through AudioLoopback.notifyService. The constructor
 * picks the role: when AudioLoopback reports input it runs runMultiSession, which prepares signal
 * 0 and then listens for each respondent in 300 ms slots; otherwise runSequence waits for signal
 * 0, prepares this device's signal and detects it. Both loops are small state machines whose cases
 * fall through on success, and both use captureBlock to locate the first signal. totalOffset
 * tracks frames already consumed, so detected offsets become positions in the whole recording.
 */
package com.lordedex.audio;

import android.os.Handler;
import android.os.SystemClock;

import com.lordedex.jni.LordedexNative;

import java.util.ArrayList;

public class PlaybackWorker {
	// states used by runSequence
	public enum RoundState {WAIT_INITIATOR, PLAY_RESPONDENT, PROCESS_RESPONDENT}
	
	// states used by runMultiSession
	public enum SessionState {PLAY_INITIATOR, WAIT_RESPONDENTS, PROCESS_RESPONDENTS}
	
	/**
	 * The worker thread; stop() joins it.
	 */
	private Thread thread;
	
	/**
	 * Created on the constructing thread, so notifyService calls posted through it run on that
	 * thread's Looper rather than on the worker thread; the constructor therefore needs a thread
	 * that has a Looper.
	 */
	private Handler handler;
	/**
	 * Cleared by the worker itself to end a run; stop() uses stopRequested instead.
	 */
	private boolean running;
	/**
	 * Volatile because stop() writes it from another thread while the worker reads it; it is
	 * checked only at the top of each loop pass, so a blocking read finishes first.
	 */
	private volatile boolean stopRequested;
	/**
	 * Counts failed passes in runMultiSession; the record offset is set only while it is 0, and
	 * the run gives up once it exceeds 2.
	 */
	private int attemptCount; // used for multi mode
	/**
	 * Milliseconds the multi-session run sleeps before it starts recording.
	 */
	private int startDelayMs;

	public PlaybackWorker(int startDelayMs) {
		this.startDelayMs = startDelayMs;
		handler = new Handler();
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (AudioLoopback.getInstance().isInput()) {
					runMultiSession();
				} else {
					runSequence(AudioLoopback.getInstance().getIndex());
				}
			}
		};
		
		// Set before start(), which makes these writes visible to the new thread.
		running = true;
		stopRequested = false;
		attemptCount = 0;
	
		thread = new Thread(r);
		thread.start();
	}

	// discards count frames of recorded input
	private void playSilence(int count) {
		// Two shorts per frame; the array only receives the reads, so its zeros are overwritten
		// and dropped. A negative count throws NegativeArraySizeException here.
		short [] zeros = new short[count*2];
		AudioLoopback.getInstance().readRecord(zeros, 0, zeros.length);
	}
	
	/**
	 * Respondent round for this index: capture signal 0 within 5000 ms, locate it with detect,
	 * skip to this device's slot, then read 300 ms and detect its own signal. A missed detect
	 * loops back with less waitTime, and a failed capture ends the run with null results.
	 */
	private void runSequence(final int index) {
		int captureBlockSize= AudioLoopback.getInstance().getCaptureBlockSize(); /* in sample */
		int blockSize= 			AudioLoopback.getInstance().getBlockSize();	/* in sample counts */
		int sampleRate= 		AudioLoopback.getInstance().getSampleRate();
		double offset = 		AudioLoopback.getInstance().getOffset();
		
		int sigLength, silLength;
		
		int tarPos = 0;
		
		// Total budget in ms to hear the initiator; each try takes the audio it consumed off
		// waitTime, so repeated misses eventually make captureBlock fail.
		final int endTime = 5000;
		int waitTime = endTime;
		
		RoundState state = RoundState.WAIT_INITIATOR;
		
		AudioLoopback.getInstance().startRecording();
		
		int bufferCount = 0; // number of input buffers used for primary measurement
		int pos = 0,
			silenceCount = 0,
			missCount = 0,
			totalOffset = 0; // accumulated sample offset
		long ts = 0; // timestamp of first block received

		// The matched blocks plus silLength frames read after them must fit here, so
		// captureBlockSize must be at least pos frames.
		short [] audioInput = new short[2 * captureBlockSize];
		// An array, so the initiator result stored in sr[0] later can still be read by the posted
		// Runnable through a final reference.
		final SyncResult [] sr = new SyncResult[] {null, null};

		while (running & !stopRequested) {
			switch (state) {
			case WAIT_INITIATOR:
				CaptureInfo captureInfo = new CaptureInfo();
				boolean captured = captureBlock(0, audioInput, captureInfo, waitTime, 0);
				int matchedBlocks = captureInfo.getLength();
				
				bufferCount = captureInfo.getStart();
				
				ts = captureInfo.getTimestamp();
				
				totalOffset += bufferCount * blockSize;
				
				// matchedBlocks counts the matched blocks now in audioInput and bufferCount the
				// blocks read before them. On failure the service gets null results and the
				// loop ends.
				if (!captured) {
					running = false;
					handler.post(new Runnable() {
						@Override
						public void run() {
							AudioLoopback.getInstance().notifyService(index, 0, null, null);
						}
					});
					
					break;
				}
				
				// E.g. bufferCount 10, blockSize 480, sampleRate 48000: 10*480*1000/48000 = 100 ms
				// come off the budget.
				waitTime = waitTime - bufferCount * blockSize * 1000/sampleRate;
				
				// Only the first attempt sets the record offset.
				if (missCount == 0) {
					/* setting record offset with samples */
					AudioLoopback.getInstance().setRecordOffset(matchedBlocks * blockSize, 
							bufferCount * blockSize, ts);
				}
				
				sigLength = LordedexNative.getInstance().getSignalLength(0);
				// The rest of the signal after the matched block, plus 2.5 blocks of margin. E.g.
				// sigLength 4800, matchedBlocks 2, blockSize 480: 4800 - 960 + 1200 = 5040 frames,
				// so pos = 6000.
				silLength = sigLength - matchedBlocks*blockSize + 5*blockSize/2;
				
				AudioLoopback.getInstance().readRecord(audioInput, 2*matchedBlocks*blockSize, 2*silLength);
				pos = silLength + matchedBlocks*blockSize;
				
				waitTime = waitTime - silLength * 1000/sampleRate;
				
				// detect scans pos frames (pos*2 shorts) from the start of audioInput, which
				// begins with the matched blocks.
				if (LordedexNative.getInstance().detect(0, offset, false, audioInput, pos*2)) {
					sr[0] = new SyncResult(-1);
					
					//setting base latency in samples
					int[] to = sr[0].getTimeOffsets();
					
					// to aliases sr[0].timeOffsets, so tarPos is taken here before totalOffset is
					// added below; the first offset is preferred and the second is used when the
					// first is -1.
					if (to[0] != -1) {
						tarPos = to[0];

					} else {
						tarPos = to[1];
					}
					
					// -1 marks a missing offset and is left as is; other values become positions
					// from the start of recording.
					if (sr[0].timeOffsets[0] != -1) {
						sr[0].timeOffsets[0] += totalOffset;
					}
					
					if (sr[0].timeOffsets[1] != -1) {
						sr[0].timeOffsets[1] += totalOffset;
					}				
					
					AudioLoopback.getInstance().setLatencyBase(tarPos + totalOffset);
					
					ResultLog.logPair(false, LordedexNative.getInstance().getPeakPosition( true), 
							LordedexNative.getInstance().getPeakPosition(false), 1);
					ResultLog.logQuad(false, 
							LordedexNative.getInstance().getStartSample( true), LordedexNative.getInstance().getEndSample( true),
							LordedexNative.getInstance().getStartSample(false), LordedexNative.getInstance().getEndSample(false), 1);
					ResultLog.logFrame(false, LordedexNative.getInstance().getFrame());
					ResultLog.recordPrimary(false, 1, true, sr[0].timeOffsets[0]);
					ResultLog.recordPrimary(false, 1, false, sr[0].timeOffsets[1]);
					ResultLog.recordSecondary(false, 1, true, sr[0].lengths[0]);
					ResultLog.recordSecondary(false, 1, false, sr[0].lengths[1]);
					
					// No break follows, so the same pass falls through into PLAY_RESPONDENT.
					state = RoundState.PLAY_RESPONDENT;
				} else {
					// The unused frames of this attempt join totalOffset; break leaves only the
					// switch, so the while loop retries the capture.
					state = RoundState.WAIT_INITIATOR; 
						
					missCount++;
					totalOffset += pos;
					break;
				}
				
			case PLAY_RESPONDENT:
				AudioLoopback.getInstance().prepareSignal(index);

				// skip ahead to this device's slot
				silenceCount = sampleRate * 1000/1000 
						+ (index-1)*300*sampleRate/1000;
				// pos - tarPos frames past the detected signal are already read, so they are
				// subtracted. E.g. sampleRate 48000, index 2: 48000 + 14400 = 62400; with pos 6000
				// and tarPos 1000 this leaves 57400 frames to discard.
				silenceCount -= pos-tarPos;
				playSilence(silenceCount);
				state = RoundState.PROCESS_RESPONDENT;
				
			case PROCESS_RESPONDENT:
				// Accounts for the initiator window and the skipped frames, so the respondent's
				// offsets below are also relative to the start of recording.
				totalOffset += pos + silenceCount;
				
				// One 300 ms slot in frames, e.g. 14400 at 48000 Hz.
				int max2len = sampleRate * 300/1000;

				AudioLoopback.getInstance().readRecord(audioInput, 0, 2*max2len);

				if (LordedexNative.getInstance().detect(index, offset, true, audioInput, 2*max2len)) {
					SyncResult syncResult2 = new SyncResult(-1);
					
					ResultLog.logPair(false, LordedexNative.getInstance().getPeakPosition( true), 
							LordedexNative.getInstance().getPeakPosition(false), 2);

					ResultLog.logQuad(false, 
							LordedexNative.getInstance().getStartSample( true), LordedexNative.getInstance().getEndSample( true),
							LordedexNative.getInstance().getStartSample(false), LordedexNative.getInstance().getEndSample(false), 2);

					// Round 2 offsets are logged before totalOffset is added.
					ResultLog.recordPrimary(false, 2, true, syncResult2.timeOffsets[0]);
					ResultLog.recordPrimary(false, 2, false, syncResult2.timeOffsets[1]);
					if (syncResult2.timeOffsets[0] != -1) {
						syncResult2.timeOffsets[0] += totalOffset;
					}

					if (syncResult2.timeOffsets[1] != -1) {
						syncResult2.timeOffsets[1] += totalOffset;
					}
					
					// sr[0] is the initiator result and syncResult2 the respondent's; both are
					// handed to the handler's thread.
					handler.post(new Runnable() {
						@Override
						public void run() {
							AudioLoopback.getInstance().notifyService(index, 0, sr[0], syncResult2);
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							AudioLoopback.getInstance().notifyService(index, 0, null, null);
						}
					});
					
					ResultLog.logSecondaryPair(false, LordedexNative.getInstance().getPeakPosition( true), 
							LordedexNative.getInstance().getPeakPosition(false), 2);
				}
				
				// Runs after either outcome, so each respondent run measures once.
				running = false; // shut down thread after each round
			}
		}
		
		// Reached however the loop ends, including through stop().
		AudioLoopback.getInstance().updateNotificationPeriod();
	} 

	// reads blocks for up to waitTime ms until the signal is matched; the matched
	// blocks are copied to samples and their position is stored in captureInfo
	private boolean captureBlock(int index, short [] samples, CaptureInfo captureInfo, int waitTime, int discardCount) {
		int blockSize= 			AudioLoopback.getInstance().getBlockSize();	/* in sample count */
		int sampleRate= 		AudioLoopback.getInstance().getSampleRate();
		
		// E.g. sampleRate 48000, waitTime 5000, blockSize 480: 48000*5000/1000/480 = 500 blocks.
		// With fewer than one block the capture fails at once and captureInfo is left untouched.
		int maxBlocks = sampleRate * waitTime/1000 / blockSize;
		
		int blockPtr;
		int matchedBlock = -1;
		
		if (maxBlocks < 1) {
			return false;
		}
		
		// Every block is kept because matchBlock can report a match that starts in an earlier
		// block.
		short [][]audioInput = new short[maxBlocks][2*blockSize];
		
		for (blockPtr = 0; blockPtr < maxBlocks; blockPtr ++) {
			AudioLoopback.getInstance().readRecord(audioInput[blockPtr], 0, 2*blockSize);

			if (blockPtr == 0) {
				// Taken right after the first block is read, as elapsed realtime in microseconds.
				captureInfo.setTimestamp(SystemClock.elapsedRealtimeNanos()/1000);
			}

			// blocks before discardCount are not matched
			if (blockPtr >= discardCount) {
				// matchBlock gets the block number and returns the index of the block where the
				// signal starts, or -1 to keep reading.
				matchedBlock = LordedexNative.getInstance().matchBlock(index, audioInput[blockPtr], blockPtr, 2*blockSize);
				if (matchedBlock != -1) {
					break;
				}
			}
		}
		
		if (matchedBlock != -1) {            
			// Copies from the matched block through the current one, back to back from the start
			// of samples, which must hold blockPtr - matchedBlock + 1 blocks.
			for (int i=matchedBlock;i<=blockPtr;i++) {
				System.arraycopy(audioInput[i], 0, samples, 
						(i - matchedBlock) * 2 * blockSize, 2*blockSize);	
			}
			
			captureInfo.setLength(blockPtr - matchedBlock + 1);
			captureInfo.setStart(matchedBlock);
			
			return true;
		} else {
			// The whole window is joined into one array for ResultLog.logBuffer.
			short[] signal = new short[maxBlocks * blockSize * 2];
			
			for (int i=0;i<maxBlocks;i++) {
				System.arraycopy(audioInput[i], 0, signal, 
						i * 2 * blockSize, 2*blockSize);	
			}
			
			ResultLog.logBuffer(signal);
			
			// On a miss no block matched (length 0) and all maxBlocks blocks were read (start).
			captureInfo.setLength(0);
			captureInfo.setStart(maxBlocks);
			
			return false;
		}
	}
	
	/**
	 * Initiator run: after startDelayMs, prepare signal 0, capture and detect it in this device's
	 * recording, skip to one second after it, then read one 300 ms slot per respondent. Passes
	 * repeat until every respondent is detected or attemptCount exceeds 2.
	 */
	private void runMultiSession() {
	    int captureBlockSize = AudioLoopback.getInstance().getCaptureBlockSize(); /* in samples */
		int blockSize= 			AudioLoopback.getInstance().getBlockSize();	/* in sample counts */
		int sampleRate= 		AudioLoopback.getInstance().getSampleRate();
		double offset= 			AudioLoopback.getInstance().getOffset();
		int index;
		int tarPos = 0;
		int maxIndex = AudioLoopback.getInstance().getConfigCount();
		boolean detected[] = new boolean[maxIndex];
		short [] audioInput = new short[2*captureBlockSize];
		SyncResult syncResult = null;
		
		final ArrayList<SyncResult> syncResults = new ArrayList<SyncResult>(maxIndex);
		
		// Filled with nulls so set(index-1, ...) can store results in any order.
		for (int i = 0; i <= maxIndex; i++) {
			syncResults.add(i, null);
		}
		
		SessionState state = SessionState.PLAY_INITIATOR;
		
		try {
			Thread.sleep(startDelayMs);
		} catch (InterruptedException e) {
			// Interrupted before recording starts: the run ends without notifying the service.
			return;
		}
		
		AudioLoopback.getInstance().startRecording();
		
		long recvTime = 0;
		int bufferCount = 0; // number of input buffers used for primary measurement
		int pos = 0,
			silenceCount = 0,
			waitTime,
			totalOffset = 0; // accumulated sample offset

		while (running & !stopRequested) {																
			switch (state) {
			case PLAY_INITIATOR:
				// One second is allowed per attempt to capture this device's own signal.
				waitTime = 1000; 

				AudioLoopback.getInstance().prepareSignal(0);
				
				CaptureInfo captureInfo = new CaptureInfo();
				boolean captured = captureBlock(0, audioInput, captureInfo, waitTime, 0);
				int matchedBlocks = captureInfo.getLength();
				bufferCount = captureInfo.getStart();
				recvTime = captureInfo.getTimestamp();
				totalOffset += bufferCount * blockSize;
				
				// Runs even when the capture failed, so the first attempt always sets the record
				// offset.
				if (attemptCount == 0) {
					/* preserve recordOffset in samples, for first use */
					AudioLoopback.getInstance().setRecordOffset(matchedBlocks * blockSize, 
							bufferCount * blockSize, recvTime);								
				}
				
				// A failed capture retries the whole initiator step.
				if (!captured) {
					state = SessionState.PLAY_INITIATOR;
					attemptCount++;
					break;
				}
				
				// read the rest of the signal after the matched blocks
				int sigLen = LordedexNative.getInstance().getSignalLength(0);
				int silLen = sigLen - matchedBlocks*blockSize + 5*blockSize/2;
				
				AudioLoopback.getInstance().readRecord(audioInput, 2*matchedBlocks*blockSize, 2*silLen);
				pos = silLen + matchedBlocks*blockSize;
				
				if (LordedexNative.getInstance().detect(0, offset, true, audioInput, pos*2)) {
					syncResult = new SyncResult(-1);
					
					//setting base latency in samples
					int[] to = syncResult.getTimeOffsets();
					
					if (to[0] != -1) {
						tarPos = to[0];

					} else {
						tarPos = to[1];
					}
					
					if (syncResult.timeOffsets[0] != -1) {
						syncResult.timeOffsets[0] += totalOffset;
					}
					
					if (syncResult.timeOffsets[1] != -1) {
						syncResult.timeOffsets[1] += totalOffset;
					}
					
					AudioLoopback.getInstance().setLatencyBase(tarPos + totalOffset);
					
					ResultLog.logPair(true, LordedexNative.getInstance().getPeakPosition( true), 
							LordedexNative.getInstance().getPeakPosition(false), 1);
	
					ResultLog.logQuad(true, 
							LordedexNative.getInstance().getStartSample( true), LordedexNative.getInstance().getEndSample( true),
							LordedexNative.getInstance().getStartSample(false), LordedexNative.getInstance().getEndSample(false), 1);
	
					ResultLog.recordPrimary(true, 1, true, syncResult.timeOffsets[0]);
					ResultLog.recordPrimary(true, 1, false, syncResult.timeOffsets[1]);
					
					// Falls through into WAIT_RESPONDENTS in the same pass.
					state = SessionState.WAIT_RESPONDENTS;
				} else {	
					state = SessionState.PLAY_INITIATOR; 
					
					attemptCount++;
					totalOffset += pos;
					
					ResultLog.logSecondaryPair(true, LordedexNative.getInstance().getPeakPosition( true), 
							LordedexNative.getInstance().getPeakPosition(false), 1);
					
					break;
				}
			case WAIT_RESPONDENTS:
				// Discards frames up to one second after the detected signal, where respondent 1's
				// slot in runSequence begins. E.g. 48000 Hz, pos 6000, tarPos 1000: 48000 - 5000 =
				// 43000 frames.
				silenceCount = sampleRate * 1000/1000 - (pos-tarPos);
				playSilence(silenceCount);
				state = SessionState.PROCESS_RESPONDENTS;
				
			case PROCESS_RESPONDENTS: 
				totalOffset += pos + silenceCount;
				
				int max2len = sampleRate * 300/1000;
				long timestamp = AudioLoopback.getInstance().getSignalStart();

				// Each slot is read whether or not that respondent was already found, so later
				// slots keep their timing.
				for (index=1; index <= maxIndex; index++) {
					AudioLoopback.getInstance().readRecord(audioInput, 0, 2*max2len);	

					// detected persists across attempts, so each respondent is reported at most
					// once.
					if (!detected[index-1] && LordedexNative.getInstance().detect(index, offset, false, audioInput, 2*max2len)) {
						detected[index-1] = true;

						syncResults.set(index-1, new SyncResult(timestamp));
						
						// add the accumulated offset to valid (non -1) values
						if (syncResults.get(index-1).timeOffsets[0] != -1) {
							syncResults.get(index-1).timeOffsets[0] += totalOffset;
						}
						
						if (syncResults.get(index-1).timeOffsets[1] != -1) {
							syncResults.get(index-1).timeOffsets[1] += totalOffset;
						}
						
						final int index2 = index;
						// Final copies for the posted Runnable; sr1 is this attempt's initiator
						// result.
						final SyncResult sr1 = syncResult; 
						final SyncResult sr2 = syncResults.get(index-1);
						handler.post(new Runnable() {
							@Override
							public void run() {
								AudioLoopback.getInstance().notifyService(0, index2, sr1, sr2);
							}
						});
						
						ResultLog.logPair(true, LordedexNative.getInstance().getPeakPosition(true), 
								LordedexNative.getInstance().getPeakPosition(false), 2);
						
						ResultLog.logQuad(true,  
								LordedexNative.getInstance().getStartSample(true), LordedexNative.getInstance().getEndSample(true),
								LordedexNative.getInstance().getStartSample(false), LordedexNative.getInstance().getEndSample(false), 2);
						
						ResultLog.logFrame(true, LordedexNative.getInstance().getFrame());
						
						ResultLog.recordPrimary(true, 2, true, syncResults.get(index-1).timeOffsets[0]);
						
						ResultLog.recordPrimary(true, 2, false, syncResults.get(index-1).timeOffsets[1]);
						
						ResultLog.recordSecondary(true, 2, true, syncResults.get(index-1).lengths[0]);
						ResultLog.recordSecondary(true, 2, false, syncResults.get(index-1).lengths[1]);
					}
					
					// Advances one slot for every index, detected or not.
					totalOffset += max2len;
				} 	
			}

			// Runs after every pass, including a break from PLAY_INITIATOR; any respondent still
			// missing restarts the initiator step.
			running = false; // shut down thread after each round
			
			for (index=1; index <= maxIndex; index++) {
				if (!detected[index-1]) {
					state = SessionState.PLAY_INITIATOR; 
					attemptCount++;
					running = true;
					break;
				}
			}
			
			// Once attemptCount exceeds 2, each respondent still missing gets null results and the
			// loop ends.
			if (attemptCount > 2) {
				for (index=1; index <= maxIndex; index++) {
					if (!detected[index-1]) {
						final int index2 = index;
						handler.post(new Runnable() {
							@Override
							public void run() {
								AudioLoopback.getInstance().notifyService(0, index2, null, null);
							}
						});
					}
				}
				
				running = false; 
			}
		}
		
		AudioLoopback.getInstance().updateNotificationPeriod();
	}
	
	/**
	 * Blocks the caller until the worker finishes its current pass; an interrupt while joining is
	 * swallowed.
	 */
	public void stop() {
		stopRequested = true;
		
		try {
			thread.join();
		} catch (InterruptedException e) {}
	}

}
