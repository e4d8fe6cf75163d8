/*
 * Stand-in for the native game library "welnoria" (the Cocos2d-x game itself is not part of this
 * project). It implements the MyPlatform natives that the Java side calls, around one in-memory
 * table of strings:
 * - a native with arguments stores them under its own name, as text joined with "|" (numbers in
 *   decimal, booleans as true/false, a null string as ""), and prints one line;
 * - a native without arguments stores how often it was called ("1", "2", ...);
 * - a getter answers what the table holds under its name (null, or 0, when nothing is there);
 * - pfSetCommonDataString writes any key (a null value removes it), pfGetCommonDataString reads it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct Entry {
    char *key;
    char *value;
    struct Entry *next;
} Entry;

static Entry *table = NULL;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static Entry **find(const char *key) {
    Entry **e = &table;
    while (*e != NULL && strcmp((*e)->key, key) != 0) {
        e = &(*e)->next;
    }
    return e;
}

static void put(const char *key, const char *value) {
    pthread_mutex_lock(&lock);
    Entry **e = find(key);
    if (*e != NULL) {
        Entry *old = *e;
        *e = old->next;
        free(old->key);
        free(old->value);
        free(old);
    }
    if (value != NULL) {
        Entry *n = malloc(sizeof(Entry));
        n->key = strdup(key);
        n->value = strdup(value);
        n->next = table;
        table = n;
    }
    pthread_mutex_unlock(&lock);
}

/* A copy of the value stored under key, or NULL; the caller frees it. */
static char *get(const char *key) {
    pthread_mutex_lock(&lock);
    Entry **e = find(key);
    char *value = *e != NULL ? strdup((*e)->value) : NULL;
    pthread_mutex_unlock(&lock);
    return value;
}

static void store(const char *name, const char *args) {
    put(name, args);
    printf("[welnoria] %s(%s)\n", name, args);
    fflush(stdout);
}

static void count(const char *name) {
    char *old = get(name);
    char text[24];
    snprintf(text, sizeof text, "%d", (old != NULL ? atoi(old) : 0) + 1);
    free(old);
    store(name, text);
}

/* A malloc'd copy of a Java string, "" for null. */
static char *text(JNIEnv *env, jstring s) {
    if (s == NULL) {
        return strdup("");
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jstring answer(JNIEnv *env, const char *key) {
    char *value = get(key);
    jstring result = value != NULL ? (*env)->NewStringUTF(env, value) : NULL;
    free(value);
    return result;
}

static long long number(const char *key) {
    char *value = get(key);
    long long result = value != NULL ? atoll(value) : 0;
    free(value);
    return result;
}

/* Stores the joined arguments; parts are "" for a null string. */
static void storeJoined(const char *name, int n, char **parts) {
    size_t size = 1;
    int i;
    for (i = 0; i < n; i++) {
        size += strlen(parts[i]) + 1;
    }
    char *joined = calloc(size, 1);
    for (i = 0; i < n; i++) {
        if (i > 0) {
            strcat(joined, "|");
        }
        strcat(joined, parts[i]);
        free(parts[i]);
    }
    store(name, joined);
    free(joined);
}

#define FN(name) JNIEXPORT void JNICALL Java_com_welnoria_fire_MyPlatform_##name
#define GET(type, name) JNIEXPORT type JNICALL Java_com_welnoria_fire_MyPlatform_##name(JNIEnv *env, jclass c)
#define NO_ARGS(name) FN(name)(JNIEnv *env, jclass c) { count(#name); }
#define ONE_STRING(name) FN(name)(JNIEnv *env, jclass c, jstring a) { char *p[] = {text(env, a)}; storeJoined(#name, 1, p); }
#define ONE_INT(name) FN(name)(JNIEnv *env, jclass c, jint a) { char s[24]; snprintf(s, sizeof s, "%d", (int) a); store(#name, s); }
#define STRING_GETTER(name) GET(jstring, name) { return answer(env, #name); }
#define INT_GETTER(name) GET(jint, name) { return (jint) number(#name); }

NO_ARGS(pfLogout)
NO_ARGS(pfVideoFinish)
NO_ARGS(pfExit)
NO_ARGS(pfSetLoginExpired)
NO_ARGS(pfOpenPolicyPanel)

ONE_STRING(pfSetExtWritePath)
ONE_STRING(pfPayResponse)
ONE_STRING(pfSendCommonUIEvent)
ONE_STRING(pfNoticeVoicePlayOver)
ONE_STRING(pfSetDeviceId)
ONE_STRING(pfSetPhoneInfo)
ONE_STRING(pfSetAndroidId)
ONE_STRING(pfSetNetworkIp)
ONE_STRING(pfSetTimeZone)
ONE_STRING(pfSetPackageName)
ONE_STRING(pfHandleMessageUnzipMapPathName)
ONE_STRING(pfSendPicPath)

ONE_INT(pfSetChannelId)
ONE_INT(pfSetPlatformId)
ONE_INT(pfHandleMessageUnZipProgress)
ONE_INT(pfHandleMessageUnZipFinish)

STRING_GETTER(pfGetPid)
STRING_GETTER(pfGetPayId)
STRING_GETTER(pfGetUMOrderID)
STRING_GETTER(pfGetUrl)
STRING_GETTER(pfGetPatchFileName)
STRING_GETTER(pfGetChatMsg)
STRING_GETTER(pfGetChatTargetData)

INT_GETTER(pfGetAid)
INT_GETTER(pfGetServerID)

FN(pfLoginRequest)(JNIEnv *env, jclass c, jstring uid, jstring userId, jstring token, jint loginType) {
    char type[24];
    snprintf(type, sizeof type, "%d", (int) loginType);
    char *p[] = {text(env, uid), text(env, userId), text(env, token), strdup(type)};
    storeJoined("pfLoginRequest", 4, p);
}

FN(pfsetsound)(JNIEnv *env, jclass c, jboolean playSound) {
    store("pfsetsound", playSound ? "true" : "false");
}

FN(pfPostSound)(JNIEnv *env, jclass c, jstring name, jstring path) {
    char *p[] = {text(env, name), text(env, path)};
    storeJoined("pfPostSound", 2, p);
}

FN(pfSetCommonDataString)(JNIEnv *env, jclass c, jstring key, jstring value) {
    char *k = text(env, key);
    char *v = value != NULL ? text(env, value) : NULL;
    put(k, v);
    printf("[welnoria] pfSetCommonDataString(%s, %s)\n", k, v != NULL ? v : "null");
    fflush(stdout);
    free(k);
    free(v);
}

JNIEXPORT jstring JNICALL Java_com_welnoria_fire_MyPlatform_pfGetCommonDataString(JNIEnv *env, jclass c, jstring key) {
    char *k = text(env, key);
    jstring result = answer(env, k);
    free(k);
    return result;
}
