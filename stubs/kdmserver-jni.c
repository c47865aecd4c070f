/*
 * Stand-in for libkdmserver-jni, the in-process KDM server behind
 * com.sellania.player.kdm.KDMInterface. It lists titles from a folder (each regular file is one
 * title: its name, then its uuid on the first line and its duration in seconds on the second) and
 * reports a free player. It verifies no licence, so setToken and start always refuse, and as
 * nothing then plays, pause, resume and stop refuse too.
 */
#include <dirent.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define VERSION_MAJOR 1
#define VERSION_MINOR 2
#define VERSION_MICRO 3

#define ERR_LIB_NOT_FOUND 1001
#define ERR_LIB_READ_LIMITED 1002
#define KDM_MEDIA_PATH_INVALID 102
#define KDM_PLAY_PAUSE_FAIL 116
#define KDM_PLAY_RESUME_FAIL 117
#define KDM_PLAY_STOP_FAIL 119
#define KDM_PLAY_LCE_INVALID 122
#define KDM_KEY_MISMATCH_KEY 124
#define STATE_FREE 3

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_kdmInit(JNIEnv *env, jclass cls, jstring jpath) {
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	int res = 0;
	if (access(path, F_OK) != 0)
		res = ERR_LIB_NOT_FOUND;
	else if (access(path, R_OK) != 0)
		res = ERR_LIB_READ_LIMITED;
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return res;
}

JNIEXPORT void JNICALL Java_com_sellania_player_kdm_KDMInterface_kdmUninit(JNIEnv *env, jclass cls) {
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_init(JNIEnv *env, jclass cls, jstring devid, jstring url) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_getVersion(JNIEnv *env, jclass cls) {
	return VERSION_MAJOR * 10000 + VERSION_MINOR * 100 + VERSION_MICRO;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_uninit(JNIEnv *env, jclass cls) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_getList(JNIEnv *env, jclass cls, jstring jpath) {
	jmethodID callback = (*env)->GetStaticMethodID(env, cls, "onMoviesCallback",
			"(Ljava/lang/String;Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;I)V");
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	DIR *dir = opendir(path);
	struct dirent *entry;
	if (dir == NULL) {
		(*env)->ReleaseStringUTFChars(env, jpath, path);
		return KDM_MEDIA_PATH_INVALID;
	}
	while ((entry = readdir(dir)) != NULL) {
		char file[8192], uuid[1024] = "", seconds[64] = "0";
		struct stat st;
		FILE *f;
		snprintf(file, sizeof(file), "%s/%s", path, entry->d_name);
		if (stat(file, &st) != 0 || !S_ISREG(st.st_mode) || (f = fopen(file, "r")) == NULL)
			continue;
		if (fgets(uuid, sizeof(uuid), f) != NULL)
			fgets(seconds, sizeof(seconds), f);
		fclose(f);
		uuid[strcspn(uuid, "\r\n")] = '\0';
		jstring name = (*env)->NewStringUTF(env, entry->d_name), juuid = (*env)->NewStringUTF(env, uuid);
		(*env)->CallStaticVoidMethod(env, cls, callback, name, juuid, atoi(seconds), 0, NULL, NULL, 0);
		(*env)->DeleteLocalRef(env, name);
		(*env)->DeleteLocalRef(env, juuid);
	}
	closedir(dir);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_getStatus(JNIEnv *env, jclass cls) {
	jmethodID callback = (*env)->GetStaticMethodID(env, cls, "onStatusCallback",
			"(Ljava/lang/String;Ljava/lang/String;IIILjava/lang/String;IZI)V");
	(*env)->CallStaticVoidMethod(env, cls, callback, NULL, NULL, 0, 0, 0, NULL, STATE_FREE, JNI_FALSE, 0);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_setCert(JNIEnv *env, jclass cls, jstring devid, jstring cert) {
	return 0;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_setToken(JNIEnv *env, jclass cls, jstring token, jstring uuid) {
	return KDM_KEY_MISMATCH_KEY;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_start(JNIEnv *env, jclass cls, jstring uuid, jboolean resume, jint type) {
	return KDM_PLAY_LCE_INVALID;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_stop(JNIEnv *env, jclass cls) {
	return KDM_PLAY_STOP_FAIL;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_pause(JNIEnv *env, jclass cls) {
	return KDM_PLAY_PAUSE_FAIL;
}

JNIEXPORT jint JNICALL Java_com_sellania_player_kdm_KDMInterface_resume(JNIEnv *env, jclass cls) {
	return KDM_PLAY_RESUME_FAIL;
}
