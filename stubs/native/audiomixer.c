/*
 * Stand-in for the native media engine "audiomixer" that FlyRtmpPublisher2 and
 * MultiFileAudioMixer bind to: the codecs, the RTMP client, file saving and the two-file mixer.
 * It encodes nothing. Each publisher handle writes what it is sent as packets (a type byte,
 * a 32-bit little-endian payload length, the payload) to its file while saving, and, unless
 * muted, to a plain TCP connection to host:port in place of RTMP (its first line is
 * "app/stream"). Packet types: 'A' PCM audio; 'V' width, height (32 bits each) and the Y, Cb, Cr
 * planes; 'R' width, height, rotation, mirror byte and RGBA pixels; 'H' sps length, sps, pps
 * length, pps; 'C' time in ms (64 bits), key-frame byte and a compressed frame.
 * The mixer adds the 16-bit samples of a second file (a WAV file's data chunk, or raw PCM) into
 * the audio packets of such a recording and copies the other packets as they are.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define SLOTS 64
#define PUB(name) Java_com_lorvalio_ysmplayer_recorder_FlyRtmpPublisher2_##name
#define MIX(name) Java_com_lorvalio_ysmplayer_MultiFileAudioMixer_##name

enum { PUBLISHER_DISCONNECT = 0, PUBLISHER_CONNECT = 1, PUBLISHER_ERROR = 4 };

typedef struct {
	int used;
	jobject obj;
	int sampleRate, channels, width, height, frameRate, keyInterval, audioBitrate, quality;
	int muteAudio, muteVideo, audioOnly, hardware;
	FILE *file;
	int paused;
	int fd, connected; /* connected is swapped atomically: the reader thread races the caller */
	pthread_t reader;
	unsigned char *rest; /* a packet that went out in part, and how much of it has */
	unsigned restSize, restSent;
	long long videoStart, windowStart, windowFrames, windowBytes;
	int fps;
	double bandwidth;
} Publisher;

typedef struct {
	int used, forceSoftware, stop;
} Mixer;

static Publisher pubs[SLOTS];
static Mixer mixers[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
	vm = jvm;
	return JNI_VERSION_1_6;
}

static Publisher *pub(jint id) {
	return id >= 0 && id < SLOTS && pubs[id].used ? &pubs[id] : NULL;
}

static long long nowUs(void) {
	struct timeval tv;
	gettimeofday(&tv, NULL);
	return tv.tv_sec * 1000000LL + tv.tv_usec;
}

static void put32(unsigned char *b, unsigned v) {
	b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24;
}

static unsigned get32(const unsigned char *b) {
	return b[0] | b[1] << 8 | b[2] << 16 | (unsigned) b[3] << 24;
}

/* Calls the Java instance's publisherEventCallback(evt, param). */
static void event(JNIEnv *env, jobject obj, int evt, int param) {
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, "publisherEventCallback", "(II)V");
	if (m)
		(*env)->CallVoidMethod(env, obj, m, evt, param);
	(*env)->DeleteLocalRef(env, c);
}

/* Reads what the server sends until it hangs up, then reports the disconnect unless the caller
 * already did. */
static void *readServer(void *arg) {
	Publisher *p = arg;
	JNIEnv *env;
	char buf[256];
	while (recv(p->fd, buf, sizeof buf, 0) > 0)
		;
	if (__atomic_exchange_n(&p->connected, 0, __ATOMIC_SEQ_CST)
			&& (*vm)->AttachCurrentThread(vm, (void **) &env, NULL) == 0) {
		event(env, p->obj, PUBLISHER_DISCONNECT, 0);
		(*env)->ExceptionClear(env);
		(*vm)->DetachCurrentThread(vm);
	}
	return NULL;
}

/* Closes the connection, if any; with report, tells PUBLISHER_DISCONNECT when it was still up. */
static void hangUp(JNIEnv *env, Publisher *p, int report) {
	int was;
	if (p->fd < 0)
		return;
	was = __atomic_exchange_n(&p->connected, 0, __ATOMIC_SEQ_CST);
	shutdown(p->fd, SHUT_RDWR);
	pthread_join(p->reader, NULL);
	pthread_mutex_lock(&lock);
	close(p->fd);
	p->fd = -1;
	free(p->rest);
	p->rest = NULL;
	pthread_mutex_unlock(&lock);
	if (was && report)
		event(env, p->obj, PUBLISHER_DISCONNECT, 0);
}

/* Starts a new frame/byte count each second; fps and bandwidth (kbit/s) are the last second's. */
static void roll(Publisher *p, long long now) {
	double s = (now - p->windowStart) / 1e6;
	if (s < 1)
		return;
	p->fps = s < 2 ? (int) (p->windowFrames / s + .5) : 0;
	p->bandwidth = s < 2 ? p->windowBytes * 8 / 1000.0 / s : 0;
	p->windowStart = now;
	p->windowFrames = p->windowBytes = 0;
}

static unsigned char *packet(int type, unsigned size) {
	unsigned char *b = malloc(5 + size);
	if (b) {
		b[0] = type;
		put32(b + 1, size);
	}
	return b;
}

/* Sends more of the packet that went out in part, and frees it once it has all gone. */
static void sendRest(Publisher *p) {
	ssize_t n = send(p->fd, p->rest + p->restSent, p->restSize - p->restSent, MSG_NOSIGNAL | MSG_DONTWAIT);
	if (n > 0 && (p->restSent += n) == p->restSize) {
		free(p->rest);
		p->rest = NULL;
	}
}

/* Saves and sends a packet made by packet(), then frees it. Called with the lock held. */
static void emit(Publisher *p, unsigned char *b, int video, int muted) {
	unsigned size = 5 + get32(b + 1);
	long long now = nowUs();
	if (video && !p->videoStart)
		p->videoStart = now;
	roll(p, now);
	p->windowFrames += video;
	p->windowBytes += size;
	if (p->file && !p->paused) {
		fwrite(b, 1, size, p->file);
		fflush(p->file);
	}
	/* live data is dropped, not queued, when the server does not keep up; a packet that went out
	 * in part is finished first, so each goes out whole or not at all */
	if (p->fd >= 0 && p->connected && !muted) {
		if (p->rest)
			sendRest(p);
		if (!p->rest) {
			ssize_t n = send(p->fd, b, size, MSG_NOSIGNAL | MSG_DONTWAIT);
			if (n > 0 && n < size) {
				p->rest = b;
				p->restSize = size;
				p->restSent = n;
				return;
			}
		}
	}
	free(b);
}

JNIEXPORT jint JNICALL PUB(n_1CreatePublisher)(JNIEnv *env, jobject thiz) {
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < SLOTS && pubs[i].used; i++)
		;
	if (i < SLOTS) {
		memset(&pubs[i], 0, sizeof pubs[i]);
		pubs[i].used = 1;
		pubs[i].obj = (*env)->NewGlobalRef(env, thiz);
		pubs[i].fd = -1;
		pubs[i].sampleRate = 11025;
		pubs[i].channels = 1;
	}
	pthread_mutex_unlock(&lock);
	return i < SLOTS ? i : -1;
}

JNIEXPORT jint JNICALL PUB(n_1DestroyPublisher)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p = pub(id);
	if (!p)
		return -1;
	hangUp(env, p, 1);
	pthread_mutex_lock(&lock);
	if (p->file)
		fclose(p->file);
	(*env)->DeleteGlobalRef(env, p->obj);
	p->used = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Connects on the calling thread and reports PUBLISHER_CONNECT, or PUBLISHER_ERROR (the errno)
 * only, since a connection that never came up is not disconnected; 0 means the request was taken. */
JNIEXPORT jint JNICALL PUB(n_1ConnectToServer)(JNIEnv *env, jobject thiz, jint id, jstring host, jint port,
		jstring app, jstring stream) {
	Publisher *p = pub(id);
	struct addrinfo hints, *ai;
	struct timeval timeout = { 5, 0 };
	char service[16], line[512];
	const char *h, *a, *s;
	int fd = -1, err;
	if (!p || !host || !app || !stream)
		return -1;
	/* a new connection replaces a live one without a disconnect */
	hangUp(env, p, 0);
	memset(&hints, 0, sizeof hints);
	hints.ai_socktype = SOCK_STREAM;
	snprintf(service, sizeof service, "%d", port);
	h = (*env)->GetStringUTFChars(env, host, NULL);
	err = getaddrinfo(h, service, &hints, &ai);
	(*env)->ReleaseStringUTFChars(env, host, h);
	if (err == 0) {
		fd = socket(ai->ai_family, SOCK_STREAM, 0);
		setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &timeout, sizeof timeout);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
			err = errno;
			close(fd);
			fd = -1;
		}
		freeaddrinfo(ai);
	}
	if (fd < 0) {
		event(env, thiz, PUBLISHER_ERROR, err);
		return 0;
	}
	a = (*env)->GetStringUTFChars(env, app, NULL);
	s = (*env)->GetStringUTFChars(env, stream, NULL);
	snprintf(line, sizeof line, "%s/%s\n", a, s);
	(*env)->ReleaseStringUTFChars(env, app, a);
	(*env)->ReleaseStringUTFChars(env, stream, s);
	send(fd, line, strlen(line), MSG_NOSIGNAL);
	pthread_mutex_lock(&lock);
	p->fd = fd;
	p->connected = 1;
	pthread_mutex_unlock(&lock);
	event(env, thiz, PUBLISHER_CONNECT, 0);
	pthread_create(&p->reader, NULL, readServer, p);
	return 0;
}

JNIEXPORT void JNICALL PUB(n_1DisConnectFromServer)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p = pub(id);
	if (p)
		hangUp(env, p, 1);
}

JNIEXPORT jint JNICALL PUB(n_1InitAudioCodec)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p = pub(id);
	return p && p->sampleRate > 0 && p->channels > 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL PUB(n_1InitVideoCodec)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p = pub(id);
	return p && (p->audioOnly || (p->width > 0 && p->height > 0)) ? 0 : -1;
}

JNIEXPORT void JNICALL PUB(n_1UninitCodecs)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p;
	pthread_mutex_lock(&lock);
	if ((p = pub(id)))
		p->videoStart = p->windowStart = p->windowFrames = p->windowBytes = p->fps = p->bandwidth = 0;
	pthread_mutex_unlock(&lock);
}

/* A 'V' packet of the three planes scaled (nearest pixel) from sw x sh to dw x dh. */
static void video(JNIEnv *env, jint id, jbyteArray y, jbyteArray cb, jbyteArray cr, int sw, int sh, int dw, int dh) {
	jbyteArray arrays[3] = { y, cb, cr };
	unsigned char *b, *out;
	Publisher *p;
	int i, r, c;
	if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0 || !y || !cb || !cr
			|| (*env)->GetArrayLength(env, y) < sw * sh
			|| (*env)->GetArrayLength(env, cb) < (sw / 2) * (sh / 2)
			|| (*env)->GetArrayLength(env, cr) < (sw / 2) * (sh / 2))
		return;
	pthread_mutex_lock(&lock);
	if ((p = pub(id)) && !p->audioOnly && (b = packet('V', 8 + dw * dh + 2 * (dw / 2) * (dh / 2)))) {
		put32(b + 5, dw);
		put32(b + 9, dh);
		out = b + 13;
		for (i = 0; i < 3; i++) {
			int w = i ? sw / 2 : sw, h = i ? sh / 2 : sh, ow = i ? dw / 2 : dw, oh = i ? dh / 2 : dh;
			jbyte *src = (*env)->GetByteArrayElements(env, arrays[i], NULL);
			for (r = 0; r < oh; r++)
				for (c = 0; c < ow; c++)
					*out++ = src[(r * h / oh) * w + c * w / ow];
			(*env)->ReleaseByteArrayElements(env, arrays[i], src, JNI_ABORT);
		}
		emit(p, b, 1, p->muteVideo);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PUB(n_1SendVideoData)(JNIEnv *env, jobject thiz, jint id, jbyteArray y, jbyteArray cb,
		jbyteArray cr, jint w, jint h) {
	video(env, id, y, cb, cr, w, h, w, h);
}

JNIEXPORT void JNICALL PUB(n_1SendVideoDataWithScale)(JNIEnv *env, jobject thiz, jint id, jbyteArray y,
		jbyteArray cb, jbyteArray cr, jint w, jint h, jint dw, jint dh) {
	video(env, id, y, cb, cr, w, h, dw, dh);
}

JNIEXPORT void JNICALL PUB(n_1SendVideoDataRGBA)(JNIEnv *env, jobject thiz, jint id, jbyteArray rgba, jint w,
		jint h, jint rotation, jboolean mirror) {
	unsigned char *b;
	Publisher *p;
	if (w <= 0 || h <= 0 || !rgba || (*env)->GetArrayLength(env, rgba) < w * h * 4)
		return;
	pthread_mutex_lock(&lock);
	if ((p = pub(id)) && !p->audioOnly && (b = packet('R', 13 + w * h * 4))) {
		put32(b + 5, w);
		put32(b + 9, h);
		put32(b + 13, rotation);
		b[17] = mirror;
		(*env)->GetByteArrayRegion(env, rgba, 0, w * h * 4, (jbyte *) b + 18);
		emit(p, b, 1, p->muteVideo);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PUB(n_1SendAudioData)(JNIEnv *env, jobject thiz, jint id, jbyteArray data, jint length) {
	unsigned char *b;
	Publisher *p;
	if (!data || length <= 0 || (*env)->GetArrayLength(env, data) < length)
		return;
	pthread_mutex_lock(&lock);
	if ((p = pub(id)) && (b = packet('A', length))) {
		(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) b + 5);
		emit(p, b, 0, p->muteAudio);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PUB(n_1SendCompressedVideoData)(JNIEnv *env, jobject thiz, jint id, jbyteArray data,
		jint size, jlong time, jboolean key) {
	unsigned char *b;
	Publisher *p;
	if (!data || size <= 0 || (*env)->GetArrayLength(env, data) < size)
		return;
	pthread_mutex_lock(&lock);
	if ((p = pub(id)) && !p->audioOnly && (b = packet('C', 9 + size))) {
		put32(b + 5, (unsigned) time);
		put32(b + 9, (unsigned) ((unsigned long long) time >> 32));
		b[13] = key;
		(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) b + 14);
		emit(p, b, 1, p->muteVideo);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL PUB(n_1SendH264VideoHead)(JNIEnv *env, jobject thiz, jint id, jbyteArray sps, jint spsLen,
		jbyteArray pps, jint ppsLen) {
	unsigned char *b;
	Publisher *p;
	if (!sps || !pps || spsLen < 0 || ppsLen < 0 || (*env)->GetArrayLength(env, sps) < spsLen
			|| (*env)->GetArrayLength(env, pps) < ppsLen)
		return;
	pthread_mutex_lock(&lock);
	if ((p = pub(id)) && (b = packet('H', 8 + spsLen + ppsLen))) {
		put32(b + 5, spsLen);
		(*env)->GetByteArrayRegion(env, sps, 0, spsLen, (jbyte *) b + 9);
		put32(b + 9 + spsLen, ppsLen);
		(*env)->GetByteArrayRegion(env, pps, 0, ppsLen, (jbyte *) b + 13 + spsLen);
		emit(p, b, 0, p->muteVideo);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL PUB(n_1StartSaveToFile)(JNIEnv *env, jobject thiz, jint id, jstring name) {
	Publisher *p;
	const char *path;
	int ok = 0;
	if (!name)
		return JNI_FALSE;
	path = (*env)->GetStringUTFChars(env, name, NULL);
	pthread_mutex_lock(&lock);
	if ((p = pub(id)) && !p->file) {
		p->file = fopen(path, "wb");
		p->paused = 0;
		ok = p->file != NULL;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, name, path);
	return ok;
}

JNIEXPORT jint JNICALL PUB(n_1StopSaveToFile)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p;
	int ret = -1;
	pthread_mutex_lock(&lock);
	if ((p = pub(id)) && p->file) {
		ret = fclose(p->file);
		p->file = NULL;
		p->paused = 0;
	}
	pthread_mutex_unlock(&lock);
	return ret;
}

JNIEXPORT jboolean JNICALL PUB(n_1IsSavingToFile)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p;
	int saving;
	pthread_mutex_lock(&lock);
	saving = (p = pub(id)) && p->file;
	pthread_mutex_unlock(&lock);
	return saving;
}

/* Pauses (paused = 1) or resumes (paused = 0) saving; false when not saving or already so. */
static jboolean setPaused(jint id, int paused) {
	Publisher *p;
	int ok;
	pthread_mutex_lock(&lock);
	if ((ok = (p = pub(id)) && p->file && p->paused != paused))
		p->paused = paused;
	pthread_mutex_unlock(&lock);
	return ok;
}

JNIEXPORT jboolean JNICALL PUB(n_1PauseSavingToFile)(JNIEnv *env, jobject thiz, jint id) {
	return setPaused(id, 1);
}

JNIEXPORT jboolean JNICALL PUB(n_1ResumeSavingToFile)(JNIEnv *env, jobject thiz, jint id) {
	return setPaused(id, 0);
}

/* The setters store into the handle; those that change nothing here are what an encoder would
 * read. */
#define SETTER(name, field, type) \
	JNIEXPORT void JNICALL PUB(name)(JNIEnv *env, jobject thiz, jint id, type value) { \
		Publisher *p; \
		pthread_mutex_lock(&lock); \
		if ((p = pub(id))) \
			p->field = value; \
		pthread_mutex_unlock(&lock); \
	}
SETTER(n_1MuteAudio, muteAudio, jboolean)
SETTER(n_1MuteVideo, muteVideo, jboolean)
SETTER(n_1SetAudioOnly, audioOnly, jboolean)
SETTER(n_1SetHardwareEncoding, hardware, jboolean)
SETTER(n_1SetVideoQuality, quality, jint)
SETTER(n_1SetAudioBitrate, audioBitrate, jint)

JNIEXPORT void JNICALL PUB(n_1SetCodecInfo)(JNIEnv *env, jobject thiz, jint id, jint sampleRate, jint channels,
		jint width, jint height, jint frameRate, jint keyInterval) {
	Publisher *p;
	pthread_mutex_lock(&lock);
	if ((p = pub(id))) {
		p->sampleRate = sampleRate;
		p->channels = channels;
		p->width = width;
		p->height = height;
		p->frameRate = frameRate;
		p->keyInterval = keyInterval;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL PUB(n_1GetFps)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p;
	int fps = 0;
	pthread_mutex_lock(&lock);
	if ((p = pub(id))) {
		roll(p, nowUs());
		fps = p->fps;
	}
	pthread_mutex_unlock(&lock);
	return fps;
}

JNIEXPORT jdouble JNICALL PUB(n_1GetBandwidth)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p;
	double bw = 0;
	pthread_mutex_lock(&lock);
	if ((p = pub(id))) {
		roll(p, nowUs());
		bw = p->bandwidth;
	}
	pthread_mutex_unlock(&lock);
	return bw;
}

/* Wall-clock microseconds of the first video data since the codecs were set up; 0 before. */
JNIEXPORT jlong JNICALL PUB(n_1GetVideoStartTime)(JNIEnv *env, jobject thiz, jint id) {
	Publisher *p;
	long long start = 0;
	pthread_mutex_lock(&lock);
	if ((p = pub(id)))
		start = p->videoStart;
	pthread_mutex_unlock(&lock);
	return start;
}

static Mixer *mixer(jint id) {
	return id >= 0 && id < SLOTS && mixers[id].used ? &mixers[id] : NULL;
}

JNIEXPORT jint JNICALL MIX(n_1CreateMixer)(JNIEnv *env, jobject thiz) {
	int i;
	pthread_mutex_lock(&lock);
	for (i = 0; i < SLOTS && mixers[i].used; i++)
		;
	if (i < SLOTS)
		mixers[i] = (Mixer) { 1, 0, 0 };
	pthread_mutex_unlock(&lock);
	return i < SLOTS ? i : -1;
}

JNIEXPORT void JNICALL MIX(n_1DestroyMixer)(JNIEnv *env, jobject thiz, jint id) {
	Mixer *m = mixer(id);
	if (m)
		m->used = 0;
}

/* Stored only: the stand-in writes PCM whichever encoder is asked for. */
JNIEXPORT void JNICALL MIX(n_1SetForceSoftwareEncoder)(JNIEnv *env, jobject thiz, jint id, jboolean force) {
	Mixer *m = mixer(id);
	if (m)
		m->forceSoftware = force;
}

/* Makes a running n_MixFiles of this mixer give up. */
JNIEXPORT void JNICALL MIX(n_1StopMixer)(JNIEnv *env, jobject thiz, jint id) {
	Mixer *m = mixer(id);
	if (m)
		m->stop = 1;
}

/* Skips a WAV header up to its data chunk; other files are taken as raw PCM from the start. */
static void skipHeader(FILE *f) {
	unsigned char h[12];
	if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
		while (fread(h, 1, 8, f) == 8 && memcmp(h, "data", 4))
			fseek(f, get32(h + 4) + (get32(h + 4) & 1), SEEK_CUR);
	} else {
		fseek(f, 0, SEEK_SET);
	}
}

/* Writes dst from the recording a with the samples of b added into its audio packets (clipped
 * to 16 bits); 0 on success, -1 when a file can't be opened, -2 when stopped, -3 on a short or
 * failed read or write. dst is removed on failure. */
JNIEXPORT jint JNICALL MIX(n_1MixFiles)(JNIEnv *env, jobject thiz, jint id, jstring a, jstring b, jstring dst) {
	const char *pa, *pb, *pd;
	FILE *fa, *fb, *fo = NULL;
	unsigned char h[5], *buf, bs[2];
	unsigned len, i;
	int ret = 0, s;
	Mixer *m = mixer(id);
	if (!m || !a || !b || !dst)
		return -1;
	m->stop = 0;
	pa = (*env)->GetStringUTFChars(env, a, NULL);
	pb = (*env)->GetStringUTFChars(env, b, NULL);
	pd = (*env)->GetStringUTFChars(env, dst, NULL);
	fa = fopen(pa, "rb");
	fb = fopen(pb, "rb");
	if (fa && fb)
		fo = fopen(pd, "wb");
	if (!fo) {
		ret = -1;
	} else {
		skipHeader(fb);
		while (ret == 0 && fread(h, 1, 5, fa) == 5) {
			len = get32(h + 1);
			buf = NULL;
			if (m->stop)
				ret = -2;
			else if (!(buf = malloc(len ? len : 1)) || fread(buf, 1, len, fa) != len)
				ret = -3;
			if (ret == 0 && h[0] == 'A') {
				for (i = 0; i + 1 < len && fread(bs, 1, 2, fb) == 2; i += 2) {
					s = (short) (buf[i] | buf[i + 1] << 8) + (short) (bs[0] | bs[1] << 8);
					s = s > 32767 ? 32767 : s < -32768 ? -32768 : s;
					buf[i] = s;
					buf[i + 1] = s >> 8;
				}
			}
			if (ret == 0 && (fwrite(h, 1, 5, fo) != 5 || fwrite(buf, 1, len, fo) != len))
				ret = -3;
			free(buf);
		}
		if (fclose(fo) != 0 && ret == 0)
			ret = -3;
		if (ret != 0)
			remove(pd);
	}
	if (fa)
		fclose(fa);
	if (fb)
		fclose(fb);
	(*env)->ReleaseStringUTFChars(env, a, pa);
	(*env)->ReleaseStringUTFChars(env, b, pb);
	(*env)->ReleaseStringUTFChars(env, dst, pd);
	m->stop = 0;
	return ret;
}
