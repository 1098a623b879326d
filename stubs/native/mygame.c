/*
 * Stand-in for the native game library libMyGame.so (Cocos2d-x engine and game code in C++),
 * which this machine lacks. It gives the Java layer's native methods plain bodies: each call is
 * recorded by name with its first string argument, and the answers are plain (a surface is bound,
 * a frame is rendered, OS composite mode is declined). org.cocos2dx.lib.NativeRecord.calls() reads
 * the record back.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>

#define RECORD_SIZE 65536
static char record_buf[RECORD_SIZE];
static size_t record_len = 0;
static pthread_mutex_t record_lock = PTHREAD_MUTEX_INITIALIZER;
static int frames = 0;

static void record(JNIEnv *env, const char *name, jstring arg) {
    const char *s = arg ? (*env)->GetStringUTFChars(env, arg, NULL) : NULL;
    pthread_mutex_lock(&record_lock);
    size_t need = strlen(name) + (s ? strlen(s) + 1 : 0) + 1;
    if (record_len + need < RECORD_SIZE) {
        memcpy(record_buf + record_len, name, strlen(name));
        record_len += strlen(name);
        if (s) {
            record_buf[record_len++] = ' ';
            memcpy(record_buf + record_len, s, strlen(s));
            record_len += strlen(s);
        }
        record_buf[record_len++] = '\n';
    }
    pthread_mutex_unlock(&record_lock);
    if (s) (*env)->ReleaseStringUTFChars(env, arg, s);
}

JNIEXPORT jstring JNICALL Java_org_cocos2dx_lib_NativeRecord_calls(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&record_lock);
    record_buf[record_len] = '\0';
    jstring out = (*env)->NewStringUTF(env, record_buf);
    pthread_mutex_unlock(&record_lock);
    return out;
}

/* Engine view */
#define VIEW(name) Java_org_cocos2dx_lib_Cocos2dxBgfxView_##name
JNIEXPORT jboolean JNICALL VIEW(nativeInitWithSurface)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jint sw, jint sh, jint fold, jobject surface) {
    record(env, "nativeInitWithSurface", NULL);
    return surface != NULL && sw > 0 && sh > 0;
}
JNIEXPORT jboolean JNICALL VIEW(nativeOnSurfaceRecreated)(JNIEnv *env, jclass c, jint x, jint y, jint w, jint h, jint sw, jint sh, jint fold, jobject surface) {
    record(env, "nativeOnSurfaceRecreated", NULL);
    return surface != NULL && sw > 0 && sh > 0;
}
JNIEXPORT void JNICALL VIEW(nativeOnSurfaceDestroyed)(JNIEnv *env, jclass c, jboolean exitRender) {
    record(env, exitRender ? "nativeOnSurfaceDestroyed exit" : "nativeOnSurfaceDestroyed", NULL);
}
JNIEXPORT void JNICALL VIEW(nativeCancelAllTouches)(JNIEnv *env, jclass c) {
    record(env, "nativeCancelAllTouches", NULL);
}
JNIEXPORT jboolean JNICALL VIEW(nativeRender)(JNIEnv *env, jclass c) {
    /* Only the first frame is recorded, so the record does not fill at 60 frames a second. */
    if (frames++ == 0) record(env, "nativeRender", NULL);
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL VIEW(nativeRequestOsComposite)(JNIEnv *env, jclass c, jboolean enable) {
    record(env, "nativeRequestOsComposite", NULL);
    return JNI_FALSE;
}

/* Debug overlay */
#define TEST(name) Java_jp_co_oblato_monsterstrike_MSAndroidTest_##name
JNIEXPORT void JNICALL TEST(nativeCalledFromJS)(JNIEnv *env, jobject o, jlong id, jstring message) {
    record(env, "nativeCalledFromJS", message);
}
JNIEXPORT void JNICALL TEST(setJavaPhase)(JNIEnv *env, jobject o, jint n) {
    record(env, "setJavaPhase", NULL);
}
JNIEXPORT void JNICALL TEST(setJavaData)(JNIEnv *env, jobject o, jstring data) {
    record(env, "setJavaData", data);
}
JNIEXPORT void JNICALL TEST(setInvitateSelectedUserData)(JNIEnv *env, jobject o, jstring message, jstring json) {
    record(env, "setInvitateSelectedUserData", json);
}
JNIEXPORT void JNICALL TEST(cancelInvitateSelected)(JNIEnv *env, jobject o) {
    record(env, "cancelInvitateSelected", NULL);
}
