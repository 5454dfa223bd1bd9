/*
 * Stand-in for the Airplay native libraries (crypto, mDNS, armv5, armv6) that
 * com.telvalia.V.Airplay.AirplayVideo and AirplayAudio load. Every native method of both classes
 * lives here, built into libmDNS.so, which both classes load; the build makes libcrypto.so,
 * libarmv5.so and libarmv6.so empty.
 *
 * It publishes nothing over mDNS, plays no audio and does no pairing or encryption. It listens on
 * one TCP port (system property airplay.port, default 7000) while either receiver is started, and
 * turns the requests of a sender into the Java callbacks of the registered object:
 *   HTTP  POST /play (text body "Content-Location: <url>")  onPlayVideo
 *         POST /scrub?position=<sec>                        onSeek
 *         GET  /scrub                                       "duration: D\nposition: P" from
 *                                                           onGetDuration and onGetPostion
 *         POST /rate?value=<0|1>                            onPausePlay(true for 0)
 *         POST /volume?volume=<0..1>                        onSetVolume
 *         PUT  /photo (body: the image)                     onPlayPhoto
 *         POST /stop                                        onStop, or onStopPhoto after a photo
 *   RTSP  RECORD                                            onStartPlay
 *         TEARDOWN                                          onStopPlay
 *         SET_PARAMETER application/x-dmap-tagged           onSetMetadata
 *         SET_PARAMETER image/jpeg                          onSetAudioCover
 *         SET_PARAMETER text/parameters "progress: s/c/e"   onSetProgress (seconds at 44.1 kHz)
 *         anything else (OPTIONS, ANNOUNCE, SETUP, FLUSH, "volume: x", ...) is answered 200 OK.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <unistd.h>
#include <netinet/in.h>
#include <sys/socket.h>

enum { VIDEO, AUDIO };

/* A registered AirplayVideo or AirplayAudio: the WeakReference that init() got, which every
 * callback is handed back, and the object itself, held weakly too. */
static struct peer {
	jobject weak;
	jweak self;
	int started;
} peers[2];

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int lsock = -1;
static pthread_t lthread;
static int photo; /* the last thing the sender showed is a photo, so /stop closes it */

/* Calls the callback name of the started receiver k with a[0] = its WeakReference; the return
 * type is read from sig. Zero when the receiver is not started or its object is gone. */
static jvalue call(JNIEnv *env, int k, const char *name, const char *sig, jvalue *a)
{
	jvalue r = { 0 };
	jobject o = NULL;
	pthread_mutex_lock(&lock);
	if (peers[k].started) {
		o = (*env)->NewLocalRef(env, peers[k].self);
		a[0].l = peers[k].weak;
	}
	if (o) {
		jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
		pthread_mutex_unlock(&lock);
		if (strchr(sig, ')')[1] == 'D')
			r.d = (*env)->CallDoubleMethodA(env, o, m, a);
		else
			r.i = (*env)->CallIntMethodA(env, o, m, a);
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	} else {
		pthread_mutex_unlock(&lock);
	}
	return r;
}

/* The value of "name: value" at a line start in t (headers or a text/parameters body). */
static int field(const char *t, const char *name, char *out, size_t size)
{
	size_t n = strlen(name);
	for (; t; t = strchr(t, '\n'), t = t ? t + 1 : NULL) {
		if (!strncasecmp(t, name, n) && t[n] == ':') {
			t += n + 1 + strspn(t + n + 1, " \t");
			snprintf(out, size, "%.*s", (int)strcspn(t, "\r\n"), t);
			return 1;
		}
	}
	return 0;
}

/* The value of name=value in the query of uri, as a number. */
static double param(const char *uri, const char *name)
{
	size_t n = strlen(name);
	for (const char *p = strchr(uri, '?'); p; p = strchr(p + 1, '&'))
		if (!strncmp(p + 1, name, n) && p[n + 1] == '=')
			return atof(p + n + 2);
	return 0;
}

static int is(const char *uri, const char *path)
{
	size_t n = strlen(path);
	return !strncmp(uri, path, n) && (uri[n] == 0 || uri[n] == '?');
}

static jbyteArray bytes(JNIEnv *env, const char *p, int len)
{
	jbyteArray b = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, b, 0, len, (const jbyte *)p);
	return b;
}

/* Album, artist, genre and title from a DMAP listing item (mlit). */
static void dmap(JNIEnv *env, const unsigned char *p, int len)
{
	static const char *tags[4] = { "asal", "asar", "asgn", "minm" };
	char v[4][256] = { "", "", "", "" };
	jvalue a[5];
	for (int i = 0; i + 8 <= len;) {
		uint32_t n = (uint32_t)p[i + 4] << 24 | p[i + 5] << 16 | p[i + 6] << 8 | p[i + 7];
		if (n > (uint32_t)(len - i - 8))
			break;
		if (!memcmp(p + i, "mlit", 4)) {
			i += 8;
			continue;
		}
		for (int k = 0; k < 4; k++)
			if (!memcmp(p + i, tags[k], 4))
				snprintf(v[k], sizeof v[k], "%.*s", (int)n, p + i + 8);
		i += 8 + n;
	}
	for (int k = 0; k < 4; k++)
		a[k + 1].l = (*env)->NewStringUTF(env, v[k]);
	call(env, AUDIO, "onSetMetadata",
	     "(Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)I", a);
}

/* Handles one request; returns the status and may fill out (a text/parameters answer). */
static int handle(JNIEnv *env, const char *m, const char *uri, const char *proto, const char *head,
		  char *body, int len, char *out, size_t size)
{
	jvalue a[5] = { { 0 } };
	char v[2048];

	if (!strcmp(m, "POST") && is(uri, "/play")) {
		if (!field(body, "Content-Location", v, sizeof v))
			return 400;
		photo = 0;
		a[1].l = (*env)->NewStringUTF(env, v);
		call(env, VIDEO, "onPlayVideo", "(Ljava/lang/Object;Ljava/lang/String;)I", a);
	} else if (!strcmp(m, "POST") && is(uri, "/scrub")) {
		a[1].d = param(uri, "position");
		call(env, VIDEO, "onSeek", "(Ljava/lang/Object;D)I", a);
	} else if (!strcmp(m, "GET") && is(uri, "/scrub")) {
		double d = call(env, VIDEO, "onGetDuration", "(Ljava/lang/Object;)D", a).d;
		double p = call(env, VIDEO, "onGetPostion", "(Ljava/lang/Object;)D", a).d;
		snprintf(out, size, "duration: %f\nposition: %f\n", d, p);
	} else if (!strcmp(m, "POST") && is(uri, "/rate")) {
		a[1].z = param(uri, "value") == 0;
		call(env, VIDEO, "onPausePlay", "(Ljava/lang/Object;Z)I", a);
	} else if (!strcmp(m, "POST") && is(uri, "/volume")) {
		a[1].f = (float)param(uri, "volume");
		call(env, VIDEO, "onSetVolume", "(Ljava/lang/Object;F)I", a);
	} else if (!strcmp(m, "PUT") && is(uri, "/photo")) {
		a[1].l = bytes(env, body, len);
		call(env, VIDEO, "onPlayPhoto", "(Ljava/lang/Object;[B)I", a);
		photo = 1;
	} else if (!strcmp(m, "POST") && is(uri, "/stop")) {
		call(env, VIDEO, photo ? "onStopPhoto" : "onStop", "(Ljava/lang/Object;)I", a);
		photo = 0;
	} else if (!strcmp(m, "RECORD")) {
		call(env, AUDIO, "onStartPlay", "(Ljava/lang/Object;)I", a);
	} else if (!strcmp(m, "TEARDOWN")) {
		call(env, AUDIO, "onStopPlay", "(Ljava/lang/Object;)I", a);
	} else if (!strcmp(m, "SET_PARAMETER") && field(head, "Content-Type", v, sizeof v)) {
		if (!strcasecmp(v, "application/x-dmap-tagged")) {
			dmap(env, (unsigned char *)body, len);
		} else if (!strncasecmp(v, "image/", 6)) {
			a[1].l = bytes(env, body, len);
			call(env, AUDIO, "onSetAudioCover", "(Ljava/lang/Object;[B)I", a);
		} else if (field(body, "progress", v, sizeof v)) {
			unsigned long s = 0, c = 0, e = 0;
			sscanf(v, "%lu/%lu/%lu", &s, &c, &e);
			a[1].i = (jint)((c - s) / 44100);
			a[2].i = (jint)((e - s) / 44100);
			call(env, AUDIO, "onSetProgress", "(Ljava/lang/Object;II)I", a);
		}
	} else if (strncmp(proto, "RTSP/", 5)) {
		return 404;
	}
	return 200;
}

static int readn(int c, char *p, int n)
{
	for (int r, got = 0; got < n; got += r)
		if ((r = recv(c, p + got, n - got, 0)) <= 0)
			return 0;
	return 1;
}

/* One connection: requests one after another until the sender closes it. */
static void *serve(void *arg)
{
	int c = (int)(intptr_t)arg;
	JNIEnv *env;
	char head[8192], m[32], uri[1024], proto[32], v[64], out[256];

	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL);
	for (;;) {
		int n = 0;
		while (n < (int)sizeof head - 1 && (n < 4 || memcmp(head + n - 4, "\r\n\r\n", 4)))
			if (recv(c, head + n++, 1, 0) != 1)
				goto done;
		head[n] = 0;
		if (sscanf(head, "%31s %1023s %31s", m, uri, proto) != 3)
			break;
		int len = field(head, "Content-Length", v, sizeof v) ? atoi(v) : 0;
		char *body = len >= 0 ? malloc(len + 1) : NULL;
		if (!body)
			break;
		if (field(head, "Expect", v, sizeof v))
			send(c, "HTTP/1.1 100 Continue\r\n\r\n", 25, MSG_NOSIGNAL);
		if (!readn(c, body, len)) {
			free(body);
			break;
		}
		body[len] = 0;
		out[0] = 0;
		(*env)->PushLocalFrame(env, 16);
		int code = handle(env, m, uri, proto, head, body, len, out, sizeof out);
		(*env)->PopLocalFrame(env, NULL);
		free(body);
		char cseq[80] = "", reply[1024];
		if (field(head, "CSeq", v, sizeof v))
			snprintf(cseq, sizeof cseq, "CSeq: %s\r\n", v);
		n = snprintf(reply, sizeof reply, "%s %d %s\r\n%s%s%sContent-Length: %zu\r\n\r\n%s", proto, code,
			     code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request", cseq,
			     !strcmp(m, "OPTIONS") ? "Public: ANNOUNCE, SETUP, RECORD, PAUSE, FLUSH, TEARDOWN, "
						     "OPTIONS, GET_PARAMETER, SET_PARAMETER\r\n" : "",
			     out[0] ? "Content-Type: text/parameters\r\n" : "", strlen(out), out);
		send(c, reply, n, MSG_NOSIGNAL);
	}
done:
	close(c);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void *accept_loop(void *arg)
{
	for (int c; (c = accept(lsock, NULL, NULL)) >= 0;) {
		pthread_t t;
		pthread_create(&t, NULL, serve, (void *)(intptr_t)c);
		pthread_detach(t);
	}
	return NULL;
}

static jint init(JNIEnv *env, jobject thiz, jobject weak, int k)
{
	(*env)->GetJavaVM(env, &vm);
	pthread_mutex_lock(&lock);
	peers[k].weak = (*env)->NewGlobalRef(env, weak);
	peers[k].self = (*env)->NewWeakGlobalRef(env, thiz);
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Marks receiver k started and opens the port if the other receiver has not. */
static jint start(JNIEnv *env, jstring name, jstring devId, int k)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jstring p = (*env)->CallStaticObjectMethod(env, sys,
		(*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;"),
		(*env)->NewStringUTF(env, "airplay.port"), (*env)->NewStringUTF(env, "7000"));
	const char *ps = (*env)->GetStringUTFChars(env, p, NULL);
	const char *ns = (*env)->GetStringUTFChars(env, name, NULL);
	const char *ds = (*env)->GetStringUTFChars(env, devId, NULL);
	int port = atoi(ps), ret = 0;

	pthread_mutex_lock(&lock);
	if (lsock < 0) {
		struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(port) };
		int one = 1;
		lsock = socket(AF_INET, SOCK_STREAM, 0);
		setsockopt(lsock, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
		if (bind(lsock, (struct sockaddr *)&a, sizeof a) || listen(lsock, 8)) {
			close(lsock);
			lsock = -1;
		} else {
			pthread_create(&lthread, NULL, accept_loop, NULL);
		}
	}
	if (lsock >= 0)
		peers[k].started = 1;
	else
		ret = -1;
	pthread_mutex_unlock(&lock);
	fprintf(stderr, "airplay stand-in: %s receiver \"%s\" (%s) %s port %d\n", k == VIDEO ? "video" : "audio",
		ns, ds, ret ? "cannot listen on" : "listening on", port);
	(*env)->ReleaseStringUTFChars(env, p, ps);
	(*env)->ReleaseStringUTFChars(env, name, ns);
	(*env)->ReleaseStringUTFChars(env, devId, ds);
	return ret;
}

/* Marks receiver k stopped and closes the port once neither is started; init's references stay,
 * so start may be called again. */
static jint release(int k)
{
	pthread_mutex_lock(&lock);
	peers[k].started = 0;
	if (lsock >= 0 && !peers[VIDEO].started && !peers[AUDIO].started) {
		shutdown(lsock, SHUT_RDWR);
		pthread_join(lthread, NULL);
		close(lsock);
		lsock = -1;
	}
	pthread_mutex_unlock(&lock);
	return 0;
}

#define V(name) Java_com_telvalia_V_Airplay_AirplayVideo_##name
#define A(name) Java_com_telvalia_V_Airplay_AirplayAudio_##name

JNIEXPORT jint JNICALL V(init)(JNIEnv *env, jobject thiz, jobject weak) { return init(env, thiz, weak, VIDEO); }
JNIEXPORT jint JNICALL V(start)(JNIEnv *env, jobject thiz, jstring n, jstring d) { return start(env, n, d, VIDEO); }
JNIEXPORT jint JNICALL V(release)(JNIEnv *env, jobject thiz) { return release(VIDEO); }
/* The sender is not told about state changes (there is no event channel back to it). */
JNIEXPORT jint JNICALL V(stop)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL V(sendStateEvent)(JNIEnv *env, jobject thiz, jint state) { return 0; }
JNIEXPORT jint JNICALL V(pausePlay)(JNIEnv *env, jobject thiz, jboolean state) { return 0; }
JNIEXPORT jint JNICALL V(bufferStart)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL V(bufferEnd)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jbyteArray JNICALL V(getKey01)(JNIEnv *env, jclass cls) { return (*env)->NewByteArray(env, 0); }

JNIEXPORT jint JNICALL A(init)(JNIEnv *env, jobject thiz, jobject weak) { return init(env, thiz, weak, AUDIO); }
JNIEXPORT jint JNICALL A(start)(JNIEnv *env, jobject thiz, jstring n, jstring d) { return start(env, n, d, AUDIO); }
JNIEXPORT jint JNICALL A(release)(JNIEnv *env, jobject thiz) { return release(AUDIO); }
/* No audio is played here, so there is nothing to pause or resume. */
JNIEXPORT jint JNICALL A(pause)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL A(resume)(JNIEnv *env, jobject thiz) { return 0; }
