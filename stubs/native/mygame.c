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

/* Ad bridges: each callback is recorded with its app id. */
#define AD(cls, name) Java_jp_tjkapp_adfurikun_##cls##_cocos2dx_Adfurikun##name
#define BANNER(name) AD(banner, BannerActivityBridge_##name)
#define RECT(name) AD(rectangle, RectangleActivityBridge_##name)
#define NATIVEAD(name) AD(nativead, NativeAdActivityBridge_##name)
#define INTER(name) AD(interstitial, InterstitialActivityBridge_##name)
#define APPOPEN(name) AD(appopenad, AppOpenAdActivityBridge_##name)
JNIEXPORT void JNICALL BANNER(onBannerLoadFinish)(JNIEnv *env, jclass c, jstring id) { record(env, "onBannerLoadFinish", id); }
JNIEXPORT void JNICALL BANNER(onBannerLoadError)(JNIEnv *env, jclass c, jstring id, jint code, jstring msg, jobjectArray errors) { record(env, "onBannerLoadError", id); }
JNIEXPORT void JNICALL BANNER(onBannerClicked)(JNIEnv *env, jclass c, jstring id) { record(env, "onBannerClicked", id); }
JNIEXPORT void JNICALL BANNER(onBannerPlayStart)(JNIEnv *env, jclass c, jstring id) { record(env, "onBannerPlayStart", id); }
JNIEXPORT void JNICALL BANNER(onBannerPlayFinish)(JNIEnv *env, jclass c, jstring id, jboolean canceled) { record(env, "onBannerPlayFinish", id); }
JNIEXPORT void JNICALL BANNER(onBannerPlayFail)(JNIEnv *env, jclass c, jstring id, jint code, jstring msg, jobjectArray errors) { record(env, "onBannerPlayFail", id); }
JNIEXPORT void JNICALL RECT(onRectangleLoadFinish)(JNIEnv *env, jclass c, jstring id) { record(env, "onRectangleLoadFinish", id); }
JNIEXPORT void JNICALL RECT(onRectangleLoadError)(JNIEnv *env, jclass c, jstring id, jint code, jstring msg, jobjectArray errors) { record(env, "onRectangleLoadError", id); }
JNIEXPORT void JNICALL RECT(onRectangleClicked)(JNIEnv *env, jclass c, jstring id) { record(env, "onRectangleClicked", id); }
JNIEXPORT void JNICALL RECT(onRectanglePlayStart)(JNIEnv *env, jclass c, jstring id) { record(env, "onRectanglePlayStart", id); }
JNIEXPORT void JNICALL RECT(onRectanglePlayFinish)(JNIEnv *env, jclass c, jstring id, jboolean midStream) { record(env, "onRectanglePlayFinish", id); }
JNIEXPORT void JNICALL RECT(onRectanglePlayFail)(JNIEnv *env, jclass c, jstring id, jint code, jstring msg, jobjectArray errors) { record(env, "onRectanglePlayFail", id); }
JNIEXPORT void JNICALL NATIVEAD(onNativeAdLoadFinish)(JNIEnv *env, jclass c, jstring id) { record(env, "onNativeAdLoadFinish", id); }
JNIEXPORT void JNICALL NATIVEAD(onNativeAdLoadError)(JNIEnv *env, jclass c, jstring id, jint code, jstring msg, jobjectArray errors) { record(env, "onNativeAdLoadError", id); }
JNIEXPORT void JNICALL NATIVEAD(onNativeAdClicked)(JNIEnv *env, jclass c, jstring id) { record(env, "onNativeAdClicked", id); }
JNIEXPORT void JNICALL NATIVEAD(onNativeAdPlayStart)(JNIEnv *env, jclass c, jstring id) { record(env, "onNativeAdPlayStart", id); }
JNIEXPORT void JNICALL NATIVEAD(onNativeAdPlayFinish)(JNIEnv *env, jclass c, jstring id, jboolean complete) { record(env, "onNativeAdPlayFinish", id); }
JNIEXPORT void JNICALL NATIVEAD(onNativeAdPlayFail)(JNIEnv *env, jclass c, jstring id, jint code, jstring msg, jobjectArray errors) { record(env, "onNativeAdPlayFail", id); }
JNIEXPORT void JNICALL INTER(onPrepareSuccess)(JNIEnv *env, jclass c, jstring id, jboolean prepared) { record(env, "onInterPrepareSuccess", id); }
JNIEXPORT void JNICALL INTER(onPrepareFailure)(JNIEnv *env, jclass c, jstring id, jint code, jstring msg, jobjectArray errors) { record(env, "onInterPrepareFailure", id); }
JNIEXPORT void JNICALL INTER(onStartPlaying)(JNIEnv *env, jclass c, jstring id, jstring movie) { record(env, "onInterStartPlaying", id); }
JNIEXPORT void JNICALL INTER(onFinishedPlaying)(JNIEnv *env, jclass c, jstring id, jstring movie) { record(env, "onInterFinishedPlaying", id); }
JNIEXPORT void JNICALL INTER(onFailedPlaying)(JNIEnv *env, jclass c, jstring id, jstring movie, jint code, jstring msg, jobjectArray errors) { record(env, "onInterFailedPlaying", id); }
JNIEXPORT void JNICALL INTER(onAdClose)(JNIEnv *env, jclass c, jstring id, jstring movie) { record(env, "onInterAdClose", id); }
JNIEXPORT void JNICALL APPOPEN(onPrepareSuccess)(JNIEnv *env, jclass c, jstring id) { record(env, "onAppOpenPrepareSuccess", id); }
JNIEXPORT void JNICALL APPOPEN(onPrepareFailure)(JNIEnv *env, jclass c, jstring id, jint code, jstring msg, jobjectArray errors) { record(env, "onAppOpenPrepareFailure", id); }
JNIEXPORT void JNICALL APPOPEN(onStartPlaying)(JNIEnv *env, jclass c, jstring id, jstring adId) { record(env, "onAppOpenStartPlaying", id); }
JNIEXPORT void JNICALL APPOPEN(onFailedPlaying)(JNIEnv *env, jclass c, jstring id, jstring adId, jint code, jstring msg, jobjectArray errors) { record(env, "onAppOpenFailedPlaying", id); }
JNIEXPORT void JNICALL APPOPEN(onAdClose)(JNIEnv *env, jclass c, jstring id, jstring adId) { record(env, "onAppOpenAdClose", id); }
