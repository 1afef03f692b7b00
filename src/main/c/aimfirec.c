/*
 * aimfirec: the native side of com.lordedex.jni.LordedexNative.
 *
 * It makes the chirps that the phones play to agree on one instant, and finds
 * them again in interleaved stereo recordings.
 *
 * - setParams stores chirp number "order": magnitude, a linear sweep between
 *   the two frequencies over durationMs, faded in and out over wuLenMs and
 *   cdLenMs. An even order sweeps startFreq to endFreq, an odd order sweeps
 *   back from endFreq to startFreq. The app gives chirps 0 (the initiator's)
 *   and 1 (the respondent's) the same frequencies; sweeping them in opposite
 *   directions is what tells them apart, since a falling and a rising sweep
 *   hardly correlate. backoff and scale are taken and not used (the app
 *   passes 0 and 0.0), as are detect's offset and own-signal flag.
 * - matchBlock follows a recording block by block and answers, once a whole
 *   chirp has arrived, the index of the block in which it began (-1 before).
 * - detect searches a recorded buffer in both channels and keeps what the
 *   getters report.
 *
 * Both searches are matched filters: the normalized cross-correlation
 * |sum x*s| / sqrt(sum x*x * sum s*s) of the recording x with the chirp s,
 * which is 1 for a clean copy at any loudness and stays near 0 for noise and
 * for the other chirp. A chirp counts as found from THRESHOLD up.
 *
 * The Java natives are synchronized, so one call runs at a time. release()
 * frees the chirps and the history; the sample rate stays, so setParams works
 * again after it.
 */
#include <jni.h>
#include <limits.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SIGNALS 8
#define THRESHOLD 0.3
#define TRACE 64	/* values in each short[] trace */

struct signal {
	short *samples;	/* the chirp, mono */
	double *unit;	/* the chirp scaled to energy 1 */
	int length;	/* in frames */
};

static struct signal signals[MAX_SIGNALS];
static int sampleRate, stereo;

/* matchBlock's state: the latest frames of each channel, from block firstBlock on */
static double *history[2];
static int historyFrames, historyCapacity, firstBlock, lastBlock = -1;

/* what the last detect found in each channel: 0 is the first, 1 the second */
static int position[2] = {-1, -1}, length[2], firstStart[2] = {-1, -1}, lastStart[2] = {-1, -1};
static int peakSample[2] = {-1, -1}, shift = INT_MAX;
static short correlationTrace[2][TRACE], startTrace[2][TRACE], endTrace[2][TRACE], frame[2 * TRACE];
static int correlationCount[2], startCount[2], endCount[2], frameCount;

#define CHANNEL(first) ((first) ? 0 : 1)
#define FUNCTION(name) JNICALL Java_com_lordedex_jni_LordedexNative_##name

static struct signal *findSignal(int index)
{
	if (index < 0 || index >= MAX_SIGNALS || signals[index].length == 0)
		return NULL;
	return &signals[index];
}

/* normalized correlation of s with x at lags from..to-1; energy[k] is the sum of x*x before frame k */
static void correlate(const struct signal *s, const double *x, const double *energy, int from, int to, double *out)
{
	for (int lag = from; lag < to; lag++) {
		double windowEnergy = energy[lag + s->length] - energy[lag];
		double sum[4] = {0.0, 0.0, 0.0, 0.0};	/* four sums, so the additions need not wait on each other */
		int k = 0;
		for (; k + 4 <= s->length; k += 4) {
			sum[0] += s->unit[k] * x[lag + k];
			sum[1] += s->unit[k + 1] * x[lag + k + 1];
			sum[2] += s->unit[k + 2] * x[lag + k + 2];
			sum[3] += s->unit[k + 3] * x[lag + k + 3];
		}
		for (; k < s->length; k++)
			sum[0] += s->unit[k] * x[lag + k];
		double dot = sum[0] + sum[1] + sum[2] + sum[3];
		out[lag] = windowEnergy > 0.0 ? fabs(dot) / sqrt(windowEnergy) : 0.0;
	}
}

static void sumEnergy(const double *x, int frames, double *energy)
{
	energy[0] = 0.0;
	for (int k = 0; k < frames; k++)
		energy[k + 1] = energy[k] + x[k] * x[k];
}

static jshortArray toJava(JNIEnv *env, const short *values, int count)
{
	jshortArray array = (*env)->NewShortArray(env, count);
	if (count > 0)
		(*env)->SetShortArrayRegion(env, array, 0, count, values);
	return array;
}

static int usableShorts(JNIEnv *env, jshortArray array, int lengthInShorts)
{
	int size = (*env)->GetArrayLength(env, array);
	return lengthInShorts < size ? lengthInShorts : size;
}

JNIEXPORT void FUNCTION(initialize)(JNIEnv *env, jobject self, jint captureBlockSize, jint blockSize, jint rate, jboolean isStereo)
{
	sampleRate = rate;
	stereo = isStereo;
	lastBlock = -1;
}

JNIEXPORT void FUNCTION(setParams)(JNIEnv *env, jobject self, jint magnitude, jint startFreq, jint endFreq,
		jint durationMs, jint wuLenMs, jint cdLenMs, jint order, jint backoff, jdouble scale)
{
	if (order < 0 || order >= MAX_SIGNALS)
		return;

	struct signal *s = &signals[order];
	int n = (int) ((long long) durationMs * sampleRate / 1000);
	int fadeIn = wuLenMs * sampleRate / 1000, fadeOut = cdLenMs * sampleRate / 1000;
	double from = order % 2 ? endFreq : startFreq, to = order % 2 ? startFreq : endFreq;
	double energy = 0.0;

	free(s->samples);
	free(s->unit);
	s->samples = malloc(sizeof(short) * (n > 0 ? n : 1));
	s->unit = malloc(sizeof(double) * (n > 0 ? n : 1));
	s->length = 0;

	for (int k = 0; k < n; k++) {
		double t = (double) k / sampleRate, duration = (double) n / sampleRate;
		double gain = 1.0;
		if (k < fadeIn)
			gain = (double) k / fadeIn;
		if (n - 1 - k < fadeOut)
			gain = fmin(gain, (double) (n - 1 - k) / fadeOut);
		s->samples[k] = (short) lround(magnitude * gain * sin(2.0 * M_PI * (from * t + (to - from) * t * t / (2.0 * duration))));
		energy += (double) s->samples[k] * s->samples[k];
	}
	if (energy > 0.0) {
		for (int k = 0; k < n; k++)
			s->unit[k] = s->samples[k] / sqrt(energy);
		s->length = n;
	}
}

JNIEXPORT jshortArray FUNCTION(getSignal)(JNIEnv *env, jobject self, jint index)
{
	struct signal *s = findSignal(index);
	return toJava(env, s ? s->samples : NULL, s ? s->length : 0);
}

JNIEXPORT jint FUNCTION(getSignalLength)(JNIEnv *env, jobject self, jint index)
{
	struct signal *s = findSignal(index);
	return s ? s->length : 0;
}

/*
 * Keeps the frames that windows ending in later blocks still need, adds this
 * block, and tries every lag whose window ends in it. The history starts anew
 * whenever a block does not follow the one before.
 */
JNIEXPORT jint FUNCTION(matchBlock)(JNIEnv *env, jobject self, jint index, jshortArray block, jint blockIndex, jint lengthInShorts)
{
	struct signal *s = findSignal(index);
	int frames = usableShorts(env, block, lengthInShorts) / 2, match = -1;

	if (s == NULL || frames <= 0)
		return -1;

	int needed = s->length + 2 * frames;
	if (blockIndex == 0 || blockIndex != lastBlock + 1 || needed > historyCapacity) {
		if (needed > historyCapacity) {
			for (int c = 0; c < 2; c++)
				history[c] = realloc(history[c], sizeof(double) * needed);
			historyCapacity = needed;
		}
		historyFrames = 0;
		firstBlock = blockIndex;
	}
	lastBlock = blockIndex;

	/* drop the oldest block while the windows ending at this block's first frame stay whole */
	while (historyFrames - frames >= s->length - 1) {
		for (int c = 0; c < 2; c++)
			memmove(history[c], history[c] + frames, sizeof(double) * (historyFrames - frames));
		historyFrames -= frames;
		firstBlock++;
	}

	jshort *data = (*env)->GetShortArrayElements(env, block, NULL);
	for (int k = 0; k < frames; k++) {
		history[0][historyFrames + k] = data[2 * k];
		history[1][historyFrames + k] = data[2 * k + 1];
	}
	(*env)->ReleaseShortArrayElements(env, block, data, JNI_ABORT);

	int from = historyFrames - s->length + 1 > 0 ? historyFrames - s->length + 1 : 0;
	historyFrames += frames;
	int count = historyFrames - s->length + 1;
	if (count <= from)
		return -1;

	double *energy = malloc(sizeof(double) * (historyFrames + 1));
	double *correlation = malloc(sizeof(double) * count);
	for (int c = 0; c < 2; c++) {
		sumEnergy(history[c], historyFrames, energy);
		correlate(s, history[c], energy, from, count, correlation);
		/* the earliest lag that matches, so that the chirps of both channels start in or after the block */
		for (int lag = from; lag < count; lag++) {
			if (correlation[lag] >= THRESHOLD) {
				if (match == -1 || firstBlock + lag / frames < match)
					match = firstBlock + lag / frames;
				break;
			}
		}
	}
	free(energy);
	free(correlation);
	return match;
}

static void copyChannel(const jshort *data, int c, int from, int count, int frames, short *out, int *outCount)
{
	*outCount = 0;
	for (int k = from < 0 ? 0 : from; k < from + count && k < frames; k++)
		out[(*outCount)++] = data[2 * k + c];
}

JNIEXPORT jboolean FUNCTION(detect)(JNIEnv *env, jobject self, jint index, jdouble offset, jboolean own, jshortArray buffer, jint lengthInShorts)
{
	struct signal *s = findSignal(index);
	int frames = usableShorts(env, buffer, lengthInShorts) / 2;

	for (int c = 0; c < 2; c++) {
		position[c] = firstStart[c] = lastStart[c] = peakSample[c] = -1;
		length[c] = correlationCount[c] = startCount[c] = endCount[c] = 0;
	}
	shift = INT_MAX;
	frameCount = 0;

	if (s == NULL || frames < s->length)
		return JNI_FALSE;

	int count = frames - s->length + 1;
	double *x = malloc(sizeof(double) * frames), *energy = malloc(sizeof(double) * (frames + 1));
	double *correlation = malloc(sizeof(double) * count);
	jshort *data = (*env)->GetShortArrayElements(env, buffer, NULL);

	for (int c = 0; c < 2; c++) {
		int best = 0;

		for (int k = 0; k < frames; k++)
			x[k] = data[2 * k + c];
		sumEnergy(x, frames, energy);
		correlate(s, x, energy, 0, count, correlation);
		for (int lag = 0; lag < count; lag++) {
			if (correlation[lag] > correlation[best])
				best = lag;
			if (correlation[lag] >= THRESHOLD) {
				if (firstStart[c] == -1)
					firstStart[c] = lag;
				lastStart[c] = lag;
			}
		}

		/* the correlation around the best lag, kept even when it is too weak */
		int from = best - TRACE / 2 > 0 ? best - TRACE / 2 : 0;
		for (int lag = from; lag < count && lag < from + TRACE; lag++)
			correlationTrace[c][correlationCount[c]++] = (short) lround(correlation[lag] * SHRT_MAX);

		if (correlation[best] < THRESHOLD)
			continue;

		position[c] = best;
		length[c] = s->length;
		peakSample[c] = best;
		for (int k = best; k < best + s->length; k++) {
			if (fabs(x[k]) > fabs(x[peakSample[c]]))
				peakSample[c] = k;
		}
		copyChannel(data, c, best, TRACE, frames, startTrace[c], &startCount[c]);
		copyChannel(data, c, best + s->length - TRACE, TRACE, frames, endTrace[c], &endCount[c]);
		if (frameCount == 0) {
			frameCount = (frames - best < TRACE ? frames - best : TRACE) * 2;
			memcpy(frame, data + 2 * best, sizeof(short) * frameCount);
		}
	}

	(*env)->ReleaseShortArrayElements(env, buffer, data, JNI_ABORT);
	free(x);
	free(energy);
	free(correlation);

	if (stereo && position[0] != -1 && position[1] != -1)
		shift = position[0] - position[1];
	return position[0] != -1 || position[1] != -1;
}

/* first: the frame where the chirp starts; otherwise its length in frames */
JNIEXPORT jint FUNCTION(getSpan)(JNIEnv *env, jobject self, jboolean channel, jboolean first)
{
	return first ? position[CHANNEL(channel)] : length[CHANNEL(channel)];
}

/* the first or the last lag whose correlation reached THRESHOLD */
JNIEXPORT jint FUNCTION(getStartPosition)(JNIEnv *env, jobject self, jboolean channel, jboolean first)
{
	return first ? firstStart[CHANNEL(channel)] : lastStart[CHANNEL(channel)];
}

/* the frame of the loudest sample of the chirp */
JNIEXPORT jint FUNCTION(getPeakSample)(JNIEnv *env, jobject self, jboolean channel)
{
	return peakSample[CHANNEL(channel)];
}

/* the first channel's position less the second's; Integer.MAX_VALUE unless both have the chirp in a stereo recording */
JNIEXPORT jint FUNCTION(getShift)(JNIEnv *env, jobject self)
{
	return shift;
}

/* the correlation around its best lag, 32767 for a perfect match */
JNIEXPORT jshortArray FUNCTION(getPeakPosition)(JNIEnv *env, jobject self, jboolean channel)
{
	return toJava(env, correlationTrace[CHANNEL(channel)], correlationCount[CHANNEL(channel)]);
}

/* the recorded samples at the chirp's start */
JNIEXPORT jshortArray FUNCTION(getStartSample)(JNIEnv *env, jobject self, jboolean channel)
{
	return toJava(env, startTrace[CHANNEL(channel)], startCount[CHANNEL(channel)]);
}

/* the recorded samples at the chirp's end */
JNIEXPORT jshortArray FUNCTION(getEndSample)(JNIEnv *env, jobject self, jboolean channel)
{
	return toJava(env, endTrace[CHANNEL(channel)], endCount[CHANNEL(channel)]);
}

/* the interleaved frames from the first chirp found */
JNIEXPORT jshortArray FUNCTION(getFrame)(JNIEnv *env, jobject self)
{
	return toJava(env, frame, frameCount);
}

JNIEXPORT void FUNCTION(release)(JNIEnv *env, jobject self)
{
	for (int i = 0; i < MAX_SIGNALS; i++) {
		free(signals[i].samples);
		free(signals[i].unit);
		signals[i].samples = NULL;
		signals[i].unit = NULL;
		signals[i].length = 0;
	}
	for (int c = 0; c < 2; c++) {
		free(history[c]);
		history[c] = NULL;
	}
	historyFrames = historyCapacity = 0;
	lastBlock = -1;
}
