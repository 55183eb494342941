/*
 * Stand-in for the SDK's native core, libgorillagraph, and the sign-in service behind it, which
 * can't be had here. It is not the real core: it keeps one session for the process in memory,
 * signs in anonymously, by name while the network is up, and offline with a cached user's
 * password, and finds UI bundles below the directory named by GORILLAGRAPH_BUNDLES.
 */
#include <jni.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_USERS 32
#define FIELD 256

typedef struct {
	char name[FIELD];
	char password[FIELD];
	char id[16];
} CachedUser;

/* Session codes as GorillaGraph.sessionStatus() maps them: 0 Pending, 1 Offline, 2 Online, 3 Anonymous. */
static int sessionStatus = 0;
static char sessionKey[32] = "";
static char sessionId[32] = "";
static int sessionCount = 0;
/* Recorded by getJSONInitData for the sign-ins after it. */
static int hasNetwork = 1;
static CachedUser users[MAX_USERS];
static int userCount = 0;

static unsigned hashName(const char *s) {
	unsigned h = 2166136261u;
	while(*s)
		h = (h ^ (unsigned char)*s++) * 16777619u;
	return h;
}

static void newSession(const char *name, int status) {
	sessionCount++;
	sessionStatus = status;
	snprintf(sessionKey, sizeof sessionKey, "%08x%08x", hashName(name), sessionCount * 2654435761u);
	snprintf(sessionId, sizeof sessionId, "%d", sessionCount);
}

static CachedUser *findUser(const char *name) {
	for(int i = 0; i < userCount; i++)
		if(strcmp(users[i].name, name) == 0)
			return &users[i];
	return NULL;
}

/* The call's state, a status code in GorillaGraphAsynchCall.getStatus()'s terms, lives in mNativeAsynch. */
static jfieldID asynchField(JNIEnv *env, jobject call) {
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, call), "mNativeAsynch", "J");
}

static int *asynchState(JNIEnv *env, jobject call) {
	return (int *)(intptr_t)(*env)->GetLongField(env, call, asynchField(env, call));
}

JNIEXPORT void JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraphAsynchCall_nativeInit(JNIEnv *env, jobject self) {
	int *state = malloc(sizeof(int));
	*state = 3;
	(*env)->SetLongField(env, self, asynchField(env, self), (jlong)(intptr_t)state);
}

JNIEXPORT void JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraphAsynchCall_nativeDestroy(JNIEnv *env, jobject self) {
	free(asynchState(env, self));
	(*env)->SetLongField(env, self, asynchField(env, self), 0);
}

JNIEXPORT jint JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraphAsynchCall_nativeGetStatus(JNIEnv *env, jobject self) {
	int *state = asynchState(env, self);
	return state ? *state : 0;
}

/* Call codes: 2 Success, -1 Failure, -2 ConnectFail. */
JNIEXPORT jboolean JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraph_signInEx(JNIEnv *env, jobject self,
		jstring jname, jstring jpassword, jobject call, jboolean persist, jboolean sendInitJSON) {
	int *state = asynchState(env, call);
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	const char *password = (*env)->GetStringUTFChars(env, jpassword, NULL);
	CachedUser *cached = findUser(name);
	int result = 2;
	*state = 1;
	if(!*name && !*password)
		newSession("", 3);
	else if(!*password)
		result = -1;
	else if(hasNetwork) {
		newSession(name, 2);
		if(persist && !cached && userCount < MAX_USERS) {
			cached = &users[userCount];
			snprintf(cached->id, sizeof cached->id, "u%08x", hashName(name));
			snprintf(cached->name, FIELD, "%s", name);
			userCount++;
		}
		if(persist && cached)
			snprintf(cached->password, FIELD, "%s", password);
	} else if(!cached)
		result = -2;
	else if(strcmp(cached->password, password) != 0)
		result = -1;
	else
		newSession(name, 1);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	(*env)->ReleaseStringUTFChars(env, jpassword, password);
	*state = result;
	jmethodID complete = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, call), "onAsynchComplete", "()V");
	(*env)->CallVoidMethod(env, call, complete);
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraph_signOut(JNIEnv *env, jobject self) {
	sessionStatus = 0;
	sessionKey[0] = sessionId[0] = '\0';
}

JNIEXPORT jint JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraph_nativeSessionStatus(JNIEnv *env, jobject self) {
	return sessionStatus;
}

JNIEXPORT jstring JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraph_nativeSessionKey(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, sessionKey);
}

JNIEXPORT jstring JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraph_nativeSessionId(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, sessionId);
}

JNIEXPORT jobjectArray JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraph_getCachedUsers(JNIEnv *env, jobject self) {
	jclass userClass = (*env)->FindClass(env, "com/TalvaVik/GorillaGraph/GorillaGraphUser");
	jmethodID init = (*env)->GetMethodID(env, userClass, "<init>",
			"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
	jobjectArray result = (*env)->NewObjectArray(env, userCount, userClass, NULL);
	for(int i = 0; i < userCount; i++) {
		jstring name = (*env)->NewStringUTF(env, users[i].name);
		jobject user = (*env)->NewObject(env, userClass, init, (*env)->NewStringUTF(env, users[i].id), name, name,
				(*env)->NewStringUTF(env, ""));
		(*env)->SetObjectArrayElement(env, result, i, user);
	}
	return result;
}

/* Appends s as a JSON string, quoted and escaped. */
static char *appendJsonString(char *out, const char *s) {
	*out++ = '"';
	for(; *s; s++) {
		if(*s == '"' || *s == '\\') {
			*out++ = '\\';
			*out++ = *s;
		} else if((unsigned char)*s < 0x20)
			out += sprintf(out, "\\u%04x", *s);
		else
			*out++ = *s;
	}
	*out++ = '"';
	*out = '\0';
	return out;
}

/* The stand-in has no chat service: chatCount is not used. */
JNIEXPORT jstring JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraph_getJSONInitData(JNIEnv *env, jobject self,
		jint chatCount, jboolean hasNetworkConnection) {
	hasNetwork = hasNetworkConnection;
	char *json = malloc(256 + userCount * 16 * FIELD), *out = json;
	out += sprintf(out, "{\"sessionStatus\":%d,\"sessionKey\":", sessionStatus);
	out = appendJsonString(out, sessionKey);
	out += sprintf(out, ",\"sessionId\":");
	out = appendJsonString(out, sessionId);
	out += sprintf(out, ",\"hasNetworkConnection\":%s,\"cachedUsers\":[", hasNetwork ? "true" : "false");
	for(int i = 0; i < userCount; i++) {
		out += sprintf(out, "%s{\"userId\":\"%s\",\"userName\":", i ? "," : "", users[i].id);
		out = appendJsonString(out, users[i].name);
		out += sprintf(out, ",\"displayName\":");
		out = appendJsonString(out, users[i].name);
		out += sprintf(out, ",\"pictureUrl\":\"\"}");
	}
	sprintf(out, "]}");
	jstring result = (*env)->NewStringUTF(env, json);
	free(json);
	return result;
}

/* The absolute directory <GORILLAGRAPH_BUNDLES>/<type> when it holds bundle.html, else "". */
JNIEXPORT jstring JNICALL Java_com_TalvaVik_GorillaGraph_GorillaGraph_nativeBundlePath(JNIEnv *env, jobject self, jstring jtype) {
	const char *root = getenv("GORILLAGRAPH_BUNDLES");
	const char *type = (*env)->GetStringUTFChars(env, jtype, NULL);
	char dir[PATH_MAX], page[PATH_MAX + 16], real[PATH_MAX] = "";
	snprintf(dir, sizeof dir, "%s/%s", root ? root : "", type);
	snprintf(page, sizeof page, "%s/bundle.html", dir);
	if(!root || access(page, R_OK) != 0 || !realpath(dir, real))
		real[0] = '\0';
	(*env)->ReleaseStringUTFChars(env, jtype, type);
	return (*env)->NewStringUTF(env, real);
}
