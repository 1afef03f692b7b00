package com.lordedex.audio;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.SystemClock;

import com.lordedex.jni.LordedexNative;
import com.lordedex.screen.Screen;
import com.lordedex.service.LordedexService;
import com.lordedex.utilities.FileReader;
import com.lordedex.utilities.FileWriter;
import com.google.firebase.crash.FirebaseCrash;

import java.util.ArrayList;

/**
 * Singleton class. Provides low-level audio operations for a specific request
 *
 * APIs:
 * 	applyDefaultConfig():	setup (default) test params
 *	startPlayback():		schedule request execution in an existing test session
 *	completeRequest():		notify of request completion, and supply test results
 *	shutdown():				clean up
 */
public class AudioLoopback {

	/* audio test results */
	private  static final int TEST_NONE= 5;
	private  static final int TEST_PASS = 0;
	private  static final int TEST_BADSIGNAL = 1;
	private  static final int TEST_WEAKSIGNAL = 2;
	private  static final int TEST_ERROR = 3;
	private  static final int TEST_BADCLOCK = 4;
	
	/* starting point of time of the whole measured session, in microseconds */
	private long playStartTime = -1;	
	
	/* max latency in micro-seconds */
	private long maxLatency = 200000;

	/* request type */
	private int requestType	= -1;

	/* label */
	private String label	= null;

	/* time */
	private long time		= 0;

	/* start/stop flag */
	private boolean started	= false;
	
	/* input (true) or output (false) */
	private boolean isInput	= false;

	/* index of measurement that is running, (by default -1) */
	private int index		= -1;

	/* current ongoing tests */
	private ArrayList<PendingRequest> pendingRequests	= new ArrayList<PendingRequest>();

	/* schedule of ongoing test */
	private TestRun schedule = null;

	/* test parameters */
	private MeasurementParams currentConfig = null;
	private ArrayList<MeasurementParams> configs = new ArrayList<MeasurementParams>();

	/* default test parameters used to find playback offset */
	private final static MeasurementParams defaultConfig =
			new MeasurementParams(
					16384, 
					22000, 
					14000, 
					100, 
					5, 
					5,
					0,
					0);

	/* alternative test parameters used to find playback offset */
	private final static MeasurementParams alternateConfig =
			new MeasurementParams(
					16384, 
					22000, 
					14000, 
					100, 
					5, 
					5,
					1,
					0);

	/* number of samples written to the audio track */
	private long playedSamples = 0;

	/* whether or not the current signal is ready for playback */
	private boolean signalReady = false;
	
	/* playback position of signal (on played sample time scale) in units of
	 * number of samples since playback head commissioned */
	private long signalStart = -1;
	
	/* signal for playback - valid only when signalReady is true */
	private short[] signalBuffer = null;

	/* whether or not the wav file is ready for splice onto playback */
	private boolean insertReady = false;
	
	/* playback position of wav file (on played sample time scale) in units of
	 * number of samples since playback head commissioned */
	private long insertStart = -1;
	
	/* number of captured samples */
	private long recordedSamples = 0;

	/* readiness of the recorder */
	private boolean recordingActive = false;

	/* point at which to start recording recorded samples (on recorded sample time scale) */
	private long recordMark = -1;

	/* lag offset time in units of number of samples */
	private long lagOffset = 0;

	/* codec feeder */
	private CodecFeeder sink = null;
	
	/* set to true once fetch() has been requested from the block source */
	private boolean fetchRequested = false;

	/* playback audio worker */
	private PlaybackWorker playbackWorker = null;

	/* previous lag series */
	private long[] lagHistory = new long[5];
	private long lagEstimate = -1;

	/* playback head position counter and associated timestamp */
	private int readOffset;
	private long lastHeadPosition;
	private long headWraps;

	/* index in lagHistory */
	private int ringIndex;
		
	/* number of samples in lagHistory */
	private int sampleCount;

	/* number of stable readings */
	private int lagCount;
	private int stableCount;

	private long averageLag = -1;

	/* timestamps of last playback head delay sampling and lag update */
	private long lastDelayCheck = 0;
	private long lastLagCheck = 0;
	
	private int pendingStart;
	private int pendingLength;

	/* energy level */
	private static int energyLevel;

	private int pendingCount;

	/* block sizes */
	private static int recorderBlockSize;
	private static int cameraBlockSize;
	private static int playBlockSize;
	private int captureBlockSize;
	private int blockSize;

	private int bufferSize; 
	private int sampleRate;
	private int inputSource;
	private boolean stereo;

	/* buffer of silence */
	private static short[] silence;

	/* sync window */
	private static int syncWindow;
	private final static int CAM_START_LATENCY = 500;//500ms

	private long spareMark = -1;
	private long[] spareHistory = new long[5];
	private int spareCount = 0;

	/* recording offset from signal playback time (in micro-seconds) */
	private long recordOffset = -1;
	
	/* base latency */
	private long latencyBase = -1;
	
	/* recorded audio file */
	private static final String recordingDir =  
			Environment.getExternalStorageDirectory().getPath() + "/Recorder";
	
	/* file writer */
	private static FileWriter writer;

	/* audio track */
	private AudioTrack audioTrack = null;

	/* audio record */
	private AudioRecord audioRecord = null;

	/* singleton support */
	private static final AudioLoopback instance = new AudioLoopback();

	/* lordedex service */
	private LordedexService service = null;

	/* audio test result */
	private int testResult = TEST_NONE;

	private BlockSource blockSource;

	private Object lock = new Object();

	/* block reader */
	public interface BlockSource {
		short[] getNextBlock(int shift, int padding);
		int getEndPos();
		void fetch();
	}

	/* a pending request */
	private class PendingRequest {
		int requestType;
		int requestIndex;
		Thread thread;
		public PendingRequest(int type, int index, Thread thd) {
			requestType = type;
			requestIndex = index;
			thread = thd;
		}
		public int getRequestType() {
			return requestType;
		}
		public int getRequestIndex() {
			return requestIndex;
		}
		public void cancel() {
			thread.interrupt();
		}
	}

	class AudioTestThread extends Thread {
		private Object lock;

		public AudioTestThread(Object lock) {
			this.lock = lock;
		}

		public void run() {
			// wait until the playback timing has stabilized
			synchronized(lock) {
				try {
					lock.wait();
				}
				catch(InterruptedException ex) {
					ex.printStackTrace();
				}
			}

			/* capture buffer */
			short[] capture = new short[captureBlockSize * 2];

			/* capture info */
			CaptureInfo cap = new CaptureInfo();

			/* start reading immediately */
			startRecording();

			// Each outcome sets testResult and then calls cleanup(), which releases the track, the
			// record and the native state.
			if (!startPlaybackTiming()) {
				FirebaseCrash.report(new Exception("audioTest: error getting audio track playback head position"));
				testResult = TEST_BADCLOCK;
				cleanup();
			} else {
				boolean ok = readSignalBlocks(capture, cap, 1000, 2/*skip #blocks*/);

				int matchedBlocks = cap.getLength();
				int firstBlock = cap.getStart();
				long time = cap.getTimestamp();

				int firstBlockOffset = blockSize * firstBlock;

				/* set record offset */
				setRecordOffset(blockSize * matchedBlocks, blockSize * firstBlock, time);

				if (!ok) {
					FirebaseCrash.report(new Exception("audioTest: didn't detect energy from self"));
					testResult = TEST_WEAKSIGNAL;
					cleanup();
				} else {
					int delay = LordedexNative.getInstance().getSignalLength(0) -
							blockSize * matchedBlocks + blockSize * 5/2;

					readRecord(capture, blockSize * matchedBlocks * 2, delay * 2);

					/* total offset so far */
					int totalOffset =  blockSize * matchedBlocks + delay;
					/* now validate our assumption */
					if (!LordedexNative.getInstance().detect(0, 0.0, true, capture, totalOffset * 2)) {
						/* what we detected is noise */
						FirebaseCrash.report(new Exception("audioTest: energy detected is not signal"));
						testResult = TEST_BADSIGNAL;
						cleanup();
					} else {
						SyncResult result = new SyncResult(-1L);
						int[] timeOffsets = result.getTimeOffsets();
						int timeOffset = timeOffsets[0] != -1 ?
								timeOffsets[0] : timeOffsets[1];
								if (result.timeOffsets[0] != -1) {
									result.timeOffsets[0] += firstBlockOffset;
								}
								if (result.timeOffsets[1] != -1) {
									result.timeOffsets[1] += firstBlockOffset;
								}

								/* set base latency */
								setLatencyBase(timeOffset + firstBlockOffset);

								/* set max latency */
								maxLatency = latencyBase - playStartTime;

								testResult = TEST_PASS;
								cleanup();
					}
				}
			}
		}
	}

	/* periodic notification listener */
	AudioTrack.OnPlaybackPositionUpdateListener playbackListener = 
			new AudioTrack.OnPlaybackPositionUpdateListener() {

		public void onMarkerReached(AudioTrack track) {

		}

		public void onPeriodicNotification(AudioTrack track) {
			if (audioTrack == null) {
				return;
			}

			// Signal and insert are not expected to be ready at once. If both are, the signal
			// branch below takes precedence.
			if (signalReady && insertReady) {
				FirebaseCrash.report(new Exception("onPeriodicNotification: currReqSignalReady and currReqInsertReday both true!"));
			}

			long currHeadPosition;
			try {
				currHeadPosition = readPlaybackPosition();
				if (currHeadPosition == -1) {
					return;
				}
			} catch (IllegalStateException e) {
				return;
			}

			/* calculate latency from playback head delay time */
			if (lagEstimate == -1) {/* still not stabilized */
				updateTiming(currHeadPosition);
			} else {/* keep updating, after it initially stabilizes*/
				updateLagEstimate(currHeadPosition);
			}

			if (playedSamples <= currHeadPosition 
					&& audioTrack != null 
					&& audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
			}

			/* now write stuff to audio track */
			if (signalReady) {
				/* write silence until playback has reached signalStart */
				short[] buffer = new short[playBlockSize];

				// The signal overlaps this block when playedSamples lies in (signalStart -
				// playBlockSize, signalStart + signal length). Outside that window the zero-filled
				// buffer is written as silence.
				if (playedSamples > signalStart - playBlockSize && 
						playedSamples < signalStart + signalBuffer.length) {
					if (playedSamples <= signalStart) {
						// Example: playBlockSize 1000, signalStart 2500, playedSamples 2000.
						// offset is 500, so buffer[500..999] receives signal[0..499].
						int offset = (int) (signalStart - playedSamples);
						for (int k = offset; k < Math.min(playBlockSize, signalBuffer.length + offset); k++) {
							buffer[k] = signalBuffer[k - offset];
						}

						/* whole signal written, update signal flag */
						if (signalBuffer.length + offset <= playBlockSize) {
							signalReady = false;
						}
					} else {
						// Example: signalStart 2500, playedSamples 3000, signal length 1200.
						// available is 700, so buffer[0..699] receives signal[500..1199] and the
						// signal flag clears.
						int available = (int) (signalStart + signalBuffer.length - playedSamples);
						for (int k = 0; k < Math.min(available, playBlockSize); k++) {
							buffer[k] = signalBuffer[(int) (playedSamples - signalStart) + k];
						}

						/* whole signal written, update signal flag */
						if (available <= playBlockSize) {
							signalReady = false;
						}
					}
				}

				writeAudio(buffer, 0, playBlockSize);
			} else if (insertReady) {
				short[] buffer = null;

				// The insert window mirrors the signal window above, with the block source's end
				// position as the length.
				if (playedSamples > insertStart - playBlockSize 
						&& playedSamples < insertStart + blockSource.getEndPos()) {	
					if (playedSamples <= insertStart) {
						/* write silence for as many as <offset> samples */
						int offset = (int) (insertStart - playedSamples);

						// The first insert block is padded with offset samples of silence, so the
						// inserted audio starts exactly at insertStart.
						buffer = blockSource.getNextBlock(0, offset/*samples*/);

						updateServiceFlag(true);

					} else {
						/* just read playBlockSize samples from the block source */
						int shift = (int) (playedSamples - insertStart);

						buffer = blockSource.getNextBlock(shift, 0 /*padding*/);

						/* finished reading the block source, update insert flags */
						if (playedSamples + playBlockSize >= insertStart + blockSource.getEndPos()) {
							updateServiceFlag(false);

							insertReady = false;
						}
					}
				} else {
					/* time in ms before insertion happens */
					int messageLead = (int) ((insertStart - playedSamples) * 1000 / sampleRate);

					if (!fetchRequested && messageLead < 500) {	
						fetchRequested = true;

						/* async operation */
						blockSource.fetch();
					}

					/* send silence for now */
					buffer = silence;
				}

				writeAudio(buffer, 0, playBlockSize);

			} else {
				/* outside of media presentation window, just write silence */
				writeAudio(silence, 0, playBlockSize);
			}
		}
	};

	/**
	 * Reads one block from the audio record and passes it on to the
	 * recorder or the codec feeder
	 */
	Runnable recordRunnable =  new Runnable() {
		public void run() {
			int readSize = 0;

			if (requestType == Screen.RECORDER.getCode()) {
				// A recorder block is 2 * sampleRate shorts, which is one second of stereo frames.
				// That matches the one-second notification period set in
				// updateNotificationPeriod().
				readSize = AudioLoopback.recorderBlockSize;
			} else if (requestType == Screen.CAMERA.getCode() || 
					requestType == Screen.CAMCORDER.getCode()) {
				// A camera block is sampleRate shorts, which is half a second of stereo frames.
				// That matches the half-second notification period.
				readSize = AudioLoopback.cameraBlockSize;
			}

			short[] buffer = new short[readSize];
			readRecord(buffer, 0, buffer.length);
			if (recordingActive) {
				if (requestType == Screen.RECORDER.getCode()) {
					processRecordedBlock(buffer);
				} else if (requestType == Screen.CAMERA.getCode() || 
						requestType == Screen.CAMCORDER.getCode()) {
					
					/* 
					 * delta = time of recorded samples
					 *          - CAM_START_LATENCY
					 *          - recordOffset
					 */
					long delta = samplesToMicros(recordedSamples) - 
							CAM_START_LATENCY * 1000 - recordOffset;
					
					sink.writeSamples(buffer, delta);
				}
			}
		}
	};
	
	AudioRecord.OnRecordPositionUpdateListener recordListener =  new AudioRecord.OnRecordPositionUpdateListener() {
		public void onMarkerReached(AudioRecord recorder) {
			// Nothing here
		}
		public void onPeriodicNotification(AudioRecord recorder) {
			// Each notification reads on a new thread at maximum priority, so the blocking read
			// does not run on the listener's thread.
			Thread t = new Thread(recordRunnable);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
	};

	private AudioLoopback() {

	}

	private boolean initAudioTrack() {
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, 
				AudioFormat.CHANNEL_OUT_MONO, //4
				AudioFormat.ENCODING_PCM_16BIT);//2


		/* minBufferSize bytes as 16 bit samples */
		playBlockSize = minBufferSize / 2;
		silence = new short[playBlockSize];

		releaseTrack();

		// The track buffer holds 4 * minBufferSize bytes, which is four playBlockSize blocks. The
		// four silent blocks written before play() fill it exactly.
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
				sampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, 
				minBufferSize * 4,
				AudioTrack.MODE_STREAM);

		if (AudioTrack.STATE_INITIALIZED != audioTrack.getState()) {
			FirebaseCrash.report(new Exception("createAudioTrack: failed to create audioTrack"));
			return false;
		}

		/* set playback position listener */
		audioTrack.setPlaybackPositionUpdateListener(playbackListener);
		return true;
	}

	private void stopPending() {
		if (playbackWorker != null) {
			playbackWorker.stop();
		}
	}

	private boolean resetAndInit() {
		//number of samples sent to audiotrack (on audiotrack playback head time scale)
		playedSamples = 0;
		//number of samples read from audiorecord (on audiorecord time scale)
		recordedSamples = 0;

		signalReady = false;
		signalStart = -1;

		insertReady = false;
		insertStart = -1;

		recordingActive = false;
		recordMark = -1;
		lagOffset = 0;

		fetchRequested = false;
		lastHeadPosition = 0;
		headWraps = 0;
		ringIndex = -1;
		sampleCount = 0;
		lagCount = 0; 
		stableCount = 0;

		lastDelayCheck = 0;
		lastLagCheck = 0;
		lagEstimate = -1;
		averageLag = -1;

		pendingStart = -1;
		pendingLength = 0;
		pendingCount = 0;

		spareMark = -1;
		spareCount = 0;

		recordOffset = -1;

		latencyBase = -1;

		playbackWorker = null;

		// The track is created first. Because && short-circuits, no AudioRecord is created when
		// the track fails.
		return initAudioTrack() && initAudioRecord();
	}

	private boolean initAudioRecord() {
		boolean ok = false;

		/* required buffer size in bytes */
		int reqBufferSize = AudioRecord.getMinBufferSize(
				getSampleRate(), 
				AudioFormat.CHANNEL_IN_STEREO, 
				AudioFormat.ENCODING_PCM_16BIT);

		if (reqBufferSize == AudioRecord.ERROR_BAD_VALUE) {
			FirebaseCrash.report(new Exception("createAudioRec: Error creating AudioRecorder, recording parameters not supported by device!!! STOP"));
		} else {
			/*
			 * create audioRecord
			 */
			cameraBlockSize = sampleRate * 1 * 1000 / 1000;
			recorderBlockSize = sampleRate * 2 * 1000 / 1000;
			syncWindow = sampleRate * 10;

			releaseRecord();
			// These locals shadow the fields of the same name and hold the same values.
			int inputSource = getInputSource();
			int sampleRate = getSampleRate();
			int bufferSize = getBufferSize();
			audioRecord = new AudioRecord(
					inputSource, 
					sampleRate,
					AudioFormat.CHANNEL_IN_STEREO, 
					AudioFormat.ENCODING_PCM_16BIT, 
					bufferSize);

			if (AudioRecord.STATE_INITIALIZED != audioRecord.getState()) {
				FirebaseCrash.report(new Exception("createAudioRec: failed to create AudioRecord"));
			} else {
				/* periodically called to read recorded data */
				audioRecord.setRecordPositionUpdateListener(recordListener);

				ok = true;
			}
		}

		return ok;
	}

	/* clean up */
	private void cleanup() {
		started = false;

		clearConfig();

		LordedexNative.getInstance().release();

		releaseTrack();

		releaseRecord();
	}

	/* set required playback start time */
	private boolean startPlaybackTiming() {
		/* first, maximize volume */
		AudioEnvironment.maximizeVolume();

		/* get signal */
		signalBuffer = LordedexNative.getInstance().getSignal(0);

		/* get current play back head position */
		long currHeadPosition;
		try {
			currHeadPosition = readPlaybackPosition();/* samples time scale */
		} catch (IllegalStateException e) {
			return false;
		}

		/* current time on the time scale of SystemClock.elapsedRealtimeNanos/1000 */
		long currTime = SystemClock.elapsedRealtimeNanos() / 1000;

		/* get actual playback time (microseconds) of signal */
		playStartTime = toMicros(playedSamples - currHeadPosition) + currTime;

		signalStart = playedSamples;	

		signalReady = true;
		return true;
	}
	
	private long readPlaybackPosition() {
		long val;

		if (audioTrack == null) {
			val = -1;
		} else {
			// getPlaybackHeadPosition() returns a signed int, but the head position is an unsigned
			// 32-bit frame counter. Masking with 0xFFFFFFFFL keeps it non-negative once it passes
			// 2^31.
			long currentPosition = 0xFFFFFFFFL & audioTrack.getPlaybackHeadPosition();

			/* the 32 bit head position wrapped around */
			if (lastHeadPosition > currentPosition) {
				headWraps++;
			}

			lastHeadPosition = currentPosition;

			// Example: last reading 4294967000, new reading 200. headWraps becomes 1, so the value
			// returned is 200 + 4294967296 = 4294967496.
			val = lastHeadPosition + (headWraps << 32);
		}

		return val;
	}

	/** 
	 * Get singleton instance of AudioLoopback
	 */
	public static AudioLoopback getInstance() {
		return instance;
	}

	private void updateServiceFlag(boolean enabled) {
		service.broadcastAutoStart(enabled);
	}

	/* called for each recorded block while recording is active */
	private void processRecordedBlock(short[] buffer) {
		if (recordedSamples > recordMark) {
			// recordedSamples has already been advanced by the read, so this block covers frames
			// [recordedSamples - recorderBlockSize / 2, recordedSamples). This branch is taken
			// when recordMark falls inside it.
			if (recordMark >= recordedSamples - recorderBlockSize / 2) {
				/* left boundary */
				int start = (int) (recordMark - recordedSamples + recorderBlockSize / 2);
				short[] shifted = new short[recorderBlockSize / 2 - start];

				/* copy data over, note we only take every two samples (mono) */
				for (int i = start; i < recorderBlockSize / 2; i++) {
					// Even indices are the first channel of each interleaved stereo frame.
					shifted[i - start] = buffer[i * 2];//note factor of 2
				}

				sendBlock(shifted, false/*eof*/);

				notifyServiceRecording(true);
			} else if (recordedSamples > recordMark + syncWindow && 
					recordedSamples < recordMark + syncWindow + recorderBlockSize / 2) {
				/* right boundary */
				recordingActive = false;

				// Example: recordMark 60000, syncWindow 480000, recordedSamples 560000. Recording
				// ran 20000 frames past the window, so end is 48000 - 20000 = 28000 frames.
				int end = recorderBlockSize / 2 - 
						(int) (recordedSamples - (recordMark + syncWindow));
				short[] shifted = new short[end];

				/* copy data over, note we only take every two samples (mono) */
				for (int i = 0; i < end; i++) {
					shifted[i] = buffer[i * 2];//note factor of 2
				}

				/* send remaining stuff in buffer to file */
				energyLevel = 0;

				sendBlock(shifted, true/*eof*/);

				notifyServiceRecording(false);

				openReader();
			} else {
				/* somewhere in the middle */
				short[] buf2write = new short[recorderBlockSize / 2];

				/* copy data over, note we only take every two samples (mono) */
				for (int i = 0; i < recorderBlockSize / 2; i++) {
					buf2write[i] = buffer[i * 2];//note factor of 2
				}

				/* 
				 * average absolute amplitude over every 100th sample of the mono block
				 */
				int div = (recorderBlockSize / 2) / 100;
				energyLevel = 0;

				for (int j = 0; j < div; j++) {
					energyLevel += Math.abs(buf2write[j * 100]);
				}

				energyLevel /= div;

				sendBlock(buf2write, false/*eof*/);
			}
		}
	}

	/* send block samples and eof flag to writer */
	private void sendBlock(short[] buffer, boolean eof) {
		Message msg = writer.getHandler().obtainMessage();

		Bundle bundle = new Bundle();
		bundle.putBoolean("endOfFile", eof);
		bundle.putShortArray("data", buffer);

		msg.setData(bundle);

		writer.getHandler().sendMessage(msg);
	}
	
	/**
	 * Read blocks of audio data from the audio record until the signal is
	 * detected or the timeout expires, whichever comes first.
	 *  
	 * Publish information about consumed blocks
	 *  1. starting block index and recording start time
	 *  2. number of blocks
	 */
	private boolean readSignalBlocks(short[] combinedBuffer, CaptureInfo cap, 
			int timeoutPeriod, int blks2skip) {

		/* max blocks to be read before timeout */
		int blksCount = sampleRate * timeoutPeriod / 1000 / blockSize;

		if (blksCount >= 1) {
			// Each block is blockSize stereo frames, which is blockSize * 2 shorts.
			short[][] blocks = new short[blksCount][blockSize * 2];
			int readStart = -1;

			int i=0;
			for (; i<blksCount; i++) {
				readRecord(blocks[i], 0, blockSize*2);

				/* set start time as the initial recording time */
				if (i == 0) {
					cap.setTimestamp(SystemClock.elapsedRealtimeNanos() / 1000);
				}

				/* skip first few blocks */
				if (i >= blks2skip) {
					readStart = LordedexNative.getInstance().matchBlock(0, blocks[i], i, blockSize * 2);

					if (readStart != -1) {
						break;
					}
				}
			}

			if (readStart != -1) {
				/* signal detected */
				for (int j=readStart; j<=i; j++) {
					// Blocks readStart through i are laid end to end in combinedBuffer, starting
					// at offset 0.
					System.arraycopy(blocks[j], 0, combinedBuffer, 
							(j - readStart) * 2 * blockSize,
							blockSize * 2);
				}
				cap.setLength(i - readStart + 1);
				cap.setStart(readStart);
				return true;
			} else {
				/* signal not detected */
				cap.setLength(0);
				cap.setStart(i);
			}
		}

		return false;
	}

	private void notifyServiceRecording(boolean enabled) {
		service.broadcastCardMode(enabled);
	}

	private long toMicros(long head) {
		return samplesToMicros(head);
	}
	
	private synchronized void removePending(int requestType, int requestIndex) {
		for (PendingRequest request : pendingRequests) {
			if (request.getRequestType() == requestType &&
					request.getRequestIndex() == requestIndex) {
				request.cancel();
				// The break right after remove is what keeps the for-each loop from throwing
				// ConcurrentModificationException.
				pendingRequests.remove(request);
				break;
			}
		}
	}

	private void updateTiming(long currHeadPosition) {
		long currTime = SystemClock.elapsedRealtimeNanos() / 1000;
		/* only sample lag every 30 ms or more */
		if (currTime - lastDelayCheck >= 30 * 1000) {
			lastDelayCheck = currTime;

			// ringIndex starts at -1 after resetAndInit(), so the first reading lands in slot 0.
			ringIndex = (ringIndex + 1) % 5;

			long newLatency = toMicros(currHeadPosition) - currTime;

			/* add up new value */
			lagHistory[ringIndex] = newLatency;

			sampleCount += 1;

			/* we collected enough data, get average */			
			if (sampleCount >= 5) {
				long average = 0;

				/* average of the other 4 readings */
				for (int j=0; j<5; j++) {
					if (j != ringIndex) {
						average += lagHistory[j];
					}
				}

				average /= 4;

				/* we only calculate the delay when it stablizes */
				if (Math.abs(average - newLatency) < 15000) {	
					stableCount++;

					/* require more than 5 stable readings */
					if (stableCount > 5) {
						// Four times the mean of the other four, plus the new reading, divided by
						// five, is the mean of all five readings.
						lagEstimate = (average * 4 + newLatency) / 5;

						/*
						 * resume thread waiting for signal timing
						 */
						synchronized (lock) {
							// This wakes AudioTestThread, which waits on the same lock. Once
							// lagEstimate is set, onPeriodicNotification calls updateLagEstimate
							// instead, so this notify runs only once per reset.
							lock.notify();
						}
					}
				} else {
					stableCount = 0;
				}
			}
		}
	}

	private void updateLagEstimate(long currHeadPosition) {
		long currTime = SystemClock.elapsedRealtimeNanos() / 1000;

		/* only update lag every 30 ms or more */
		if (currTime - lastLagCheck >= 30 * 1000) {
			lastLagCheck = currTime;

			lagCount += 1;
			// This is a running mean. On the first update lagCount is 1, so the initial -1 in
			// averageLag is multiplied by zero and drops out.
			averageLag = (toMicros(currHeadPosition) - currTime + averageLag * (lagCount - 1)) / lagCount; 
		}
	}

	public int getFlags() {
		// Packs three values into one int: stereo in bit 0, inputSource in bits 1-3, sampleRate
		// times 16 above them. splitFlags() can only recover inputSource while it is 7 or less.
		// Example: 48000, 1, true gives 768003.
		return sampleRate * 16 + inputSource * 2 + (stereo ? 1 : 0);
	}

	public void updateNotificationPeriod() {
		if (audioRecord != null) {
			if (requestType == Screen.RECORDER.getCode()) {
				audioRecord.setPositionNotificationPeriod(sampleRate * 1 * 1000 / 1000);
			} else if (requestType == Screen.CAMERA.getCode() || 
					requestType == Screen.CAMCORDER.getCode()) {
				audioRecord.setPositionNotificationPeriod(sampleRate * 1 / 2 * 1000 / 1000);
			}
		}
	}

	/* read the record */	
	public int readRecord(short[] audioData, int offsetInShorts,
			int sizeInShorts) {
		
		int val;
		
		if (audioRecord == null) {
			val = -1;
		} else {
			val = audioRecord.read(audioData, offsetInShorts, sizeInShorts);	
			
			/* stereo: two shorts per sample */
			recordedSamples += (val / 2);
		}
		
		return val;
	}

	/** 
	 * Helper functions
	 */
	public long samplesToMicros(long samples) {
		// The multiplication comes first to keep sub-second precision. Example: 24000 samples at
		// 48000 Hz gives 500000 us.
		return 1000000 * samples / sampleRate;
	}
	
	public void prepareSignal(int index) {
		AudioEnvironment.maximizeVolume();

		/* get signal */
		signalBuffer = LordedexNative.getInstance().getSignal(index);	

		if (index == 0) {
			signalStart = playedSamples;
		} else {
			// For index >= 1 the signal is placed (index - 1) * 300 + 1095 ms after the latest lag
			// reading, shifted by latencyBase - maxLatency. Example: index 1 gives 1095 ms, index
			// 2 gives 1395 ms.
			signalStart = microsToSamples(
					lagHistory[ringIndex]
					+ ((index - 1) * 300 + 1000 + 95) * 1000
					+ latencyBase
					- maxLatency);
		}

		signalReady = true;
	}
	
	public synchronized void scheduleRequest(final int requestType, final int requestIndex) {
		/* check if already exists */
		for (PendingRequest request : pendingRequests) {
			if (request.getRequestType() == requestType &&
					request.getRequestIndex() == requestIndex) {
				// A request with the same type and index is scheduled only once.
				return;
			}
		}

		Runnable r = new Runnable() {
			public void run() {
				try {
					// After 10 seconds the request completes with result -1, unless it was
					// cancelled through removePending() or the session has stopped.
					Thread.sleep(10000);
				} catch (InterruptedException e) {
					return;
				}

				/* complete with failure if nothing happened so far */			
				if (started) {
					completeRequest(requestType, requestIndex, -1, null, null);
				}
			}
		};

		Thread thread = new Thread(r);
		thread.start();

		pendingRequests.add(new PendingRequest(requestType, requestIndex, thread));
	}
	
	public void completeRequest(int requestType, int requestIndex, int result, SyncResult sync0, SyncResult sync1) {
		/* ignore if we are not running the correct test or test index */
		if (schedule.isCurrent(requestType, requestIndex)) {

			removePending(requestType, requestIndex);

			if (schedule.addResult(requestType, requestIndex, result, sync0, sync1)) {
				/* done, notify service */
				boolean lastMeasurement = !isInput || 
						schedule.results.size() == configs.size();

								TestRun.SyncState test = schedule.getCurrentTest();

								service.onDemoReady(test, lastMeasurement);

								if (test.isFinished()) {
									test.clearSyncResults();
									test.clearTimestamps();
									test.clearOffsets();
									test.clearPeaks();
									test.clearSamples();
									test.clearFlags();
									test.clearState();
								}

			} else {
				/* failure - not enough results, try again */
				scheduleRequest(requestIndex, requestType);
			}
		}
	}

	public void setRecordOffset(int offset, int length, long time) {
		if (offset + length != recordedSamples) {
		}

		recordOffset = samplesToMicros(blockSize) - time;
	}

	public void notifyService(int type, int index, SyncResult r0, SyncResult r1) {
		service.onMeasurementResult(type, index, r0, r1);
	}

	public void setConfig(MeasurementParams config) {

		currentConfig = config;

		LordedexNative.getInstance().setParams(
				config.magnitude,				
				config.startFreq, 
				config.endFreq, 
				config.durationMs, 
				config.wuLenMs, 
				config.cdLenMs,
				config.order,
				config.backoff,
				0.0);
	}

	public void setTime(Long time) {
		this.time  = time;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void startSession(boolean input, int type) {
		started = true;
		isInput = input;
		requestType = type;

		if (isInput) {
			index = 0;
			schedule = new TestRun(index);/* Set up test schedule */
		}
	}

	public boolean init(LordedexService service) {
		boolean ok = false;

		/* Lordedex service */
		this.service = service;

		AudioEnvironment.init(this.service);

		captureBlockSize = 16384;

		blockSize = 1024;

		// 1024 * 512 = 524288 bytes for the AudioRecord buffer.
		bufferSize = blockSize * 512;

		/* now acquire audio settings */
		sampleRate = AudioEnvironment.getSampleRate();

		if (sampleRate != -1) {
			SharedPreferences prefs = this.service.getSharedPreferences(
					"LORDEDEX_SHARED_PREFS", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();

			/* saved audio settings take precedence over detected ones */
			inputSource = prefs.getInt("h", -1);
			stereo = prefs.getBoolean("i", false);

			if (inputSource == -1) {
				boolean assumeStereo = !this.service.getPackageName().contains("camarada");
				inputSource = AudioEnvironment.selectAudioSource(assumeStereo);
				stereo = assumeStereo ? AudioEnvironment.getStereoDetected() : false;

				if (inputSource == -1) {
					return ok;

				} else {
					/* save */
					editor.putInt("h", inputSource);
					editor.putBoolean("i", stereo);
					editor.commit();
				}
			}

			LordedexNative.getInstance().initialize(captureBlockSize, blockSize, sampleRate, stereo);

			// The self test runs only when the audio route is MODE_NORMAL.
			if (AudioEnvironment.getAudioRoute() == AudioManager.MODE_NORMAL) {
				runAudioTest();
			}

			ok = true;
		}

		return ok;
	}

	public long getLatency(int order, int timeOffset) {
		// Returns -1 until updateTiming has produced a stable lagEstimate.
		return lagEstimate != -1 ? 
				(isInput ? 
						samplesToMicros(schedule.getMeasurement(0, order).getStartSample() + timeOffset) - 
							lagEstimate : samplesToMicros(signalStart) - lagEstimate) : -1;
	}

	public long microsToSamples(long micro) {
		// Example: 200000 us at 48000 Hz gives 9600 samples.
		return sampleRate * micro / 1000000;
	}

	/* clear all configs */
	public void clearConfigs() {
		configs.clear();
	}

	public void shutdown() {
		stopPending();

		started = false;

		clearConfig();

		clearConfigs();

		LordedexNative.getInstance().release();

		releaseTrack();

		releaseRecord();

		/* clean up scheduled but pending requests */
		if (pendingRequests != null) {
			synchronized (this) {
				pendingRequests.clear();
			}
		}
	}

	public void setLatencyBase(int latency) {
		latencyBase = samplesToMicros(latency) - recordOffset;
	}

	public void addConfig(MeasurementParams config) {
		int ind = -1;
		for (int i=0; i<configs.size(); i++) {
			// Only one config is kept per order, and a later one replaces the earlier one.
			// Either way the native parameters follow the config just given.
			if (configs.get(i).order == config.order) {
				ind = i;
				break;
			}
		}

		if (ind == -1) {
			configs.add(config);
		} else {
			configs.set(ind, config);
		}

		LordedexNative.getInstance().setParams(
				config.magnitude, 				
				config.startFreq, 
				config.endFreq, 
				config.durationMs, 
				config.wuLenMs, 
				config.cdLenMs,
				config.order,
				config.backoff,
				0.0);
	}

	public synchronized void writeAudio(short[] data, final int offset, final int count) {
		if (audioTrack != null) {
			audioTrack.write(data, offset, count);

			// This counts samples handed to the track, not samples heard. The difference from the
			// head position is what is still queued.
			playedSamples += count;/* based on the amount of data sent to playback head */
		}
	}

	/**
	 * Get signal launch time (in microseconds)
	 */
	public long getSignalTime(int order, int offset) {
		long startTime = -1;
		// Returns -1 until setRecordOffset has run.
		if (recordOffset != -1) {
			int msgOffset = schedule.getMessageOffset(index, order);
			startTime = isInput ? 
					samplesToMicros(msgOffset + offset) - recordOffset : samplesToMicros(msgOffset) - recordOffset;
		}

		return startTime;
	}

	/**
	 * Release the audio track
	 */
	public void releaseTrack() {
		if (audioTrack != null) {
			audioTrack.release();
			audioTrack = null;
		}
	}

	/* set playback index */
	public void setIndex(int index) {
		this.index = index;
		// A new TestRun replaces the previous schedule and its results.
		schedule = new TestRun(index);
	}

	public void releaseAll() {
		releaseTrack();
		releaseRecord();
	}

	/**
	 * Release the audio record
	 */
	public void releaseRecord() {
		if (audioRecord != null) {
			// The field is cleared before release(), so readRecord() sees null rather than a
			// released record.
			AudioRecord tmp = audioRecord;
			audioRecord = null;
			tmp.release();
		}
	}

	public void startPlayback(final int requestType) {
		if (started) {
			if (!resetAndInit()) {
				FirebaseCrash.report(new Exception("newRequestStart: audioTrack/audioRec not initialized!"));
				return;
			}

			audioTrack.setPositionNotificationPeriod(playBlockSize);

			/* write 4 blocks of silence before starting playback */
			for (int i=0; i<4; i++) {
				writeAudio(silence, 0, playBlockSize);
			}

			audioTrack.play();

			playbackWorker = new PlaybackWorker(requestType);
		}
	}

	public long startRecording() {
		audioRecord.startRecording();

		// This returns milliseconds, while the timing fields in this class are in microseconds.
		return SystemClock.elapsedRealtimeNanos() / 1000000;//milliseconds
	}

	public void setBufferSize(int bufferSize) { 
		this.bufferSize = bufferSize;
	}

	/* set configuration */
	public void applyDefaultConfig() {
		setConfig(defaultConfig);
	}

	/**
	 * This is the inverse of getFlags(). Example: 768003 splits into {48000, 1, 1}.
	 */
	public int[] splitFlags(int flags) {
		return new int[]{
				flags / 16,/* sample rate */
				(flags & 0xF) / 2,/* input source */
				flags & 0x01};/* stereo */				
	}

	public void applyAlternateConfig() {
		addConfig(alternateConfig);
	}

	public void clearConfig() {
		currentConfig = null;
	}

	/* start audio test */
	public boolean runAudioTest() {
		boolean ok = false;

		started = true;

		applyDefaultConfig();

		if (!resetAndInit()) {
			FirebaseCrash.report(new Exception("audioTest: audioTrack/audioRec not initialized!"));
			testResult = TEST_ERROR;
		} else {
			audioTrack.setPositionNotificationPeriod(playBlockSize);

			/* write 4 blocks of silence before starting playback */
			for (int i=0; i<4; i++) {
				writeAudio(silence, 0, playBlockSize);
			}

			audioTrack.play();

			/*
			 * wait for playback to stabilize
			 */
			lock = new Object();
			Thread testThread = new AudioTestThread(lock);
			testThread.start();

			ok = true;
		}

		return ok;
	}

	public int getTestResult() {
		return testResult;
	}

	/** 
	 * Get signal start position (in played samples)
	 */
	public long getSignalStart() {
		return signalStart;
	}

	/* get num of configs */
	public int getConfigCount() {
		return configs.size();
	}

	/**
	 * Opens the recorded file as block source and schedules its insertion
	 */
	public void openReader() {
		blockSource = new FileReader(recordingDir + 
				(isInput ? "_i" : "_r"), playBlockSize);

		if (isInput) {
			// Insertion starts 8 + 13 = 21 seconds of samples after the reference point. Example
			// at 48000 Hz: 1008000 samples.
			insertStart = schedule.getMeasurement(0, readOffset).getStartSample() + lagOffset +
					8 * sampleRate * 1000 / 1000 + 13 * sampleRate;
		} else {
			insertStart = signalStart + 8 * sampleRate * 1000 / 1000 + 13 * sampleRate;
		}

		insertReady = true;
	}

	public Long getTime() {
		return time;
	}

	public boolean isInput() {
		return isInput;
	}

	/** 
	 * start/stop flag 
	 **/ 
	public boolean isRunning() {
		return started;
	}

	/** 
	 * Test index 
	 */
	public int getIndex() {
		return index;
	}

	/* get current parameters */
	public MeasurementParams getConfig() {
		return currentConfig;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getInputSource() {
		return inputSource;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public double getOffset() {
		return 0.0;
	}

	public int getCaptureBlockSize() {
		return captureBlockSize;
	}

	public int getBlockSize() {
		return blockSize;
	}
	
}
