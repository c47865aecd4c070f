/*
 * Stand-in for libgoplayer-jni, the native player engine behind com.sellania.player.IGoPlayer.
 * It decodes and renders nothing: setSource opens the source and sums a playlist's #EXTINF into
 * the duration, prepareAsync checks that the source and its segments can be read, and
 * start/pause/resume/seek move a clock that ends in one onCompletion from the engine's own thread.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define MEDIA_ERROR_UNKNOWN 1
#define MEDIA_ERROR_IO (-1004)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static JavaVM *jvm = NULL;
static char source[4096] = "";
static int duration = 0;      /* ms */
static int position = 0;      /* ms, at the last change of the clock */
static long long since = 0;   /* ms when the clock last started, 0 while it stands */
static int completed = 0;
static jobject comListener = NULL;
static pthread_t clockThread;
static int clockRunning = 0;

static long long now_ms(void) {
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int current_position(void) {
	long long pos = position;
	if (since != 0)
		pos += now_ms() - since;
	return (int)(pos > duration ? duration : pos);
}

/* Calls onCompletion once when the clock reaches the duration. */
static void *clock_run(void *arg) {
	JNIEnv *env = NULL;
	(*jvm)->AttachCurrentThread(jvm, (void **)&env, NULL);
	for (;;) {
		jobject listener = NULL;
		usleep(20 * 1000);
		pthread_mutex_lock(&lock);
		if (!clockRunning) {
			pthread_mutex_unlock(&lock);
			break;
		}
		if (since != 0 && !completed && current_position() >= duration) {
			position = duration;
			since = 0;
			completed = 1;
			if (comListener != NULL)
				listener = (*env)->NewGlobalRef(env, comListener);
		}
		pthread_mutex_unlock(&lock);
		if (listener != NULL) {
			jclass cls = (*env)->GetObjectClass(env, listener);
			jmethodID mid = (*env)->GetMethodID(env, cls, "onCompletion", "(Landroid/media/MediaPlayer;)V");
			(*env)->CallVoidMethod(env, listener, mid, NULL);
			(*env)->ExceptionClear(env);
			(*env)->DeleteGlobalRef(env, listener);
		}
	}
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* A segment path in a playlist is taken relative to the playlist's folder unless absolute. */
static int readable(const char *path) {
	char full[8192];
	const char *slash = strrchr(source, '/');
	if (path[0] == '/' || slash == NULL)
		return access(path, R_OK) == 0;
	snprintf(full, sizeof(full), "%.*s/%s", (int)(slash - source), source, path);
	return access(full, R_OK) == 0;
}

static int segments_readable(void) {
	char line[4096];
	int ok = 1;
	FILE *f = fopen(source, "r");
	if (f == NULL)
		return 0;
	while (ok && fgets(line, sizeof(line), f) != NULL) {
		line[strcspn(line, "\r\n")] = '\0';
		if (line[0] != '\0' && line[0] != '#')
			ok = readable(line);
	}
	fclose(f);
	return ok;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_init(JNIEnv *env, jclass cls, jobject context, jobject surface, jint mode) {
	(*env)->GetJavaVM(env, &jvm);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_reset(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	source[0] = '\0';
	duration = position = 0;
	since = 0;
	completed = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_uninit(JNIEnv *env, jclass cls) {
	int running;
	Java_com_sellania_player_IGoPlayer_reset(env, cls);
	pthread_mutex_lock(&lock);
	running = clockRunning;
	clockRunning = 0;
	if (comListener != NULL) {
		(*env)->DeleteGlobalRef(env, comListener);
		comListener = NULL;
	}
	pthread_mutex_unlock(&lock);
	if (running) {
		if (pthread_equal(pthread_self(), clockThread))
			pthread_detach(clockThread);
		else
			pthread_join(clockThread, NULL);
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_setSource(JNIEnv *env, jclass cls, jstring jpath) {
	char line[4096];
	double seconds = 0;
	const char *path;
	FILE *f;
	if (jpath == NULL)
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	f = fopen(path, "r");
	if (f == NULL) {
		(*env)->ReleaseStringUTFChars(env, jpath, path);
		return -1;
	}
	while (fgets(line, sizeof(line), f) != NULL) {
		if (strncmp(line, "#EXTINF:", 8) == 0)
			seconds += atof(line + 8);
	}
	fclose(f);
	pthread_mutex_lock(&lock);
	snprintf(source, sizeof(source), "%s", path);
	duration = (int)(seconds * 1000);
	position = 0;
	since = 0;
	completed = 0;
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_getSource(JNIEnv *env, jclass cls, jstring jpath) {
	const char *path;
	int res;
	if (jpath == NULL)
		return -1;
	path = (*env)->GetStringUTFChars(env, jpath, NULL);
	res = access(path, R_OK) == 0 ? 0 : -1;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return res;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_getDuration(JNIEnv *env, jclass cls) {
	return duration;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_getPosition(JNIEnv *env, jclass cls) {
	int pos;
	pthread_mutex_lock(&lock);
	pos = current_position();
	pthread_mutex_unlock(&lock);
	return pos;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_prepareAsync(JNIEnv *env, jclass cls, jobject preListener, jobject comList, jobject errListener) {
	jclass lcls;
	int ok;
	pthread_mutex_lock(&lock);
	ok = source[0] != '\0' && segments_readable();
	if (comListener != NULL)
		(*env)->DeleteGlobalRef(env, comListener);
	comListener = comList != NULL ? (*env)->NewGlobalRef(env, comList) : NULL;
	pthread_mutex_unlock(&lock);
	if (ok && preListener != NULL) {
		lcls = (*env)->GetObjectClass(env, preListener);
		(*env)->CallVoidMethod(env, preListener,
				(*env)->GetMethodID(env, lcls, "onPrepared", "(Landroid/media/MediaPlayer;)V"), NULL);
	} else if (!ok && errListener != NULL) {
		lcls = (*env)->GetObjectClass(env, errListener);
		(*env)->CallBooleanMethod(env, errListener,
				(*env)->GetMethodID(env, lcls, "onError", "(Landroid/media/MediaPlayer;II)Z"),
				NULL, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
	}
	return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_seek(JNIEnv *env, jclass cls, jint step) {
	pthread_mutex_lock(&lock);
	position = step < 0 ? 0 : (step > duration ? duration : step);
	if (since != 0)
		since = now_ms();
	completed = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_start(JNIEnv *env, jclass cls) {
	int res = 0;
	pthread_mutex_lock(&lock);
	if (source[0] == '\0' || jvm == NULL) {
		res = -1;
	} else {
		if (since == 0)
			since = now_ms();
		if (!clockRunning && pthread_create(&clockThread, NULL, clock_run, NULL) == 0)
			clockRunning = 1;
	}
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_pause(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	position = current_position();
	since = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_resume(JNIEnv *env, jclass cls) {
	return Java_com_sellania_player_IGoPlayer_start(env, cls);
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_stop(JNIEnv *env, jclass cls) {
	pthread_mutex_lock(&lock);
	position = 0;
	since = 0;
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_onPrepared(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_onCompleted(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_IGoPlayer_onError(JNIEnv *env, jclass cls, jint what, jint extra) {
	return 0;
}
