/*
 * Stand-in for the game's native engine, libWW2.so, which is not part of this project.
 * It implements every native method of com.evriren.AMTRoot that the Java code calls: each call is
 * recorded as one text line, "name(arg, arg, ...)", and answered with a default. What the real
 * engine reads from its game data comes from Java system properties, read at each call:
 *   ww2.engine.init=false              init answers false (default true)
 *   ww2.engine.adServiceParams.<n>     getAdServiceParams(n), e.g. "appKey|unit" (default "")
 *   ww2.engine.tapjoyParams            getTapjoyParams() (default "")
 *   ww2.engine.runInBg                 multiplayerNeedRunInBg() in seconds (default 0)
 * com.evriren.stub.EngineStandIn.takeReceived() hands back the recorded lines and clears them.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *log_buf = NULL;
static size_t log_len = 0, log_cap = 0;

/* The line being built by the current call; one call at a time holds the lock. */
static void put(const char *s, size_t n) {
    if (log_len + n + 1 > log_cap) {
        log_cap = (log_len + n + 1) * 2;
        log_buf = realloc(log_buf, log_cap);
    }
    memcpy(log_buf + log_len, s, n);
    log_len += n;
    log_buf[log_len] = 0;
}
static void putf(const char *fmt, ...) {
    char tmp[128];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    put(tmp, n < (int)sizeof tmp ? (size_t)n : sizeof tmp - 1);
}
static void sep(int i) { if (i) put(", ", 2); }

static void put_jstring(JNIEnv *env, jstring s) {
    if (s == NULL) { put("null", 4); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    put(c, strlen(c));
    (*env)->ReleaseStringUTFChars(env, s, c);
}
/* Bytes as text; bytes outside printable ASCII as \xNN. n < 0 takes the whole array. */
static void put_bytes(JNIEnv *env, jbyteArray a, jint n) {
    if (a == NULL) { put("null", 4); return; }
    jsize len = (*env)->GetArrayLength(env, a);
    if (n < 0 || n > len) n = len;
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    for (jint i = 0; i < n; i++) {
        unsigned char c = (unsigned char)b[i];
        if (c >= 32 && c < 127 && c != '\\') put((const char *)&c, 1); else putf("\\x%02x", c);
    }
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}
static void put_strings(JNIEnv *env, jobjectArray a) {
    if (a == NULL) { put("null", 4); return; }
    put("[", 1);
    for (jsize i = 0; i < (*env)->GetArrayLength(env, a); i++) {
        sep(i);
        jobject s = (*env)->GetObjectArrayElement(env, a, i);
        put_jstring(env, (jstring)s);
        (*env)->DeleteLocalRef(env, s);
    }
    put("]", 1);
}
static void put_byte_arrays(JNIEnv *env, jobjectArray a) {
    if (a == NULL) { put("null", 4); return; }
    put("[", 1);
    for (jsize i = 0; i < (*env)->GetArrayLength(env, a); i++) {
        sep(i);
        jobject b = (*env)->GetObjectArrayElement(env, a, i);
        put_bytes(env, (jbyteArray)b, -1);
        (*env)->DeleteLocalRef(env, b);
    }
    put("]", 1);
}
#define B(x) ((x) ? "true" : "false")
#define PUT_ARRAY(fn, jtype, ctype, get, rel, fmt, cast)                     \
    static void fn(JNIEnv *env, jtype a) {                                   \
        if (a == NULL) { put("null", 4); return; }                           \
        jsize n = (*env)->GetArrayLength(env, a);                            \
        ctype *v = (*env)->get(env, a, NULL);                                \
        put("[", 1);                                                         \
        for (jsize i = 0; i < n; i++) { sep(i); putf(fmt, cast(v[i])); }      \
        put("]", 1);                                                         \
        (*env)->rel(env, a, v, JNI_ABORT);                                   \
    }
PUT_ARRAY(put_ints, jintArray, jint, GetIntArrayElements, ReleaseIntArrayElements, "%d", (int))
PUT_ARRAY(put_floats, jfloatArray, jfloat, GetFloatArrayElements, ReleaseFloatArrayElements, "%g", (double))
PUT_ARRAY(put_doubles, jdoubleArray, jdouble, GetDoubleArrayElements, ReleaseDoubleArrayElements, "%g", (double))
PUT_ARRAY(put_bools, jbooleanArray, jboolean, GetBooleanArrayElements, ReleaseBooleanArrayElements, "%s", B)


static void begin(const char *name) { pthread_mutex_lock(&lock); put(name, strlen(name)); put("(", 1); }
static void end(void) { put(")\n", 2); pthread_mutex_unlock(&lock); }

/* System.getProperty(name), or NULL. */
static jstring property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    return (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
}
static jstring property_or_empty(JNIEnv *env, const char *name) {
    jstring v = property(env, name);
    return v != NULL ? v : (*env)->NewStringUTF(env, "");
}
static int property_equals(JNIEnv *env, const char *name, const char *value) {
    jstring v = property(env, name);
    if (v == NULL) return 0;
    const char *c = (*env)->GetStringUTFChars(env, v, NULL);
    int eq = strcmp(c, value) == 0;
    (*env)->ReleaseStringUTFChars(env, v, c);
    return eq;
}

#define F(name) JNICALL Java_com_evriren_AMTRoot_##name
#define S(x) put_jstring(env, x)

JNIEXPORT jstring JNICALL Java_com_evriren_stub_EngineStandIn_takeReceived(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, log_buf != NULL ? log_buf : "");
    log_len = 0;
    if (log_buf != NULL) log_buf[0] = 0;
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT void F(onAdReward)(JNIEnv *env, jclass c, jint service, jint reward, jlong data) {
    begin("onAdReward"); putf("%d, %d, %lld", service, reward, (long long)data); end();
}
JNIEXPORT void F(onAdPrepared)(JNIEnv *env, jclass c, jint service, jstring unit, jboolean ok, jlong data) {
    begin("onAdPrepared"); putf("%d, ", service); S(unit); putf(", %s, %lld", B(ok), (long long)data); end();
}
JNIEXPORT void F(onTrackingAttributionDataReceived)(JNIEnv *env, jclass c, jstring data, jlong cb) {
    begin("onTrackingAttributionDataReceived"); S(data); putf(", %lld", (long long)cb); end();
}
JNIEXPORT void F(onSurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h) {
    begin("onSurfaceChanged"); putf("%d, %d", w, h); end();
}
JNIEXPORT void F(onActivate)(JNIEnv *env, jclass c) { begin("onActivate"); end(); }
JNIEXPORT void F(onDeactivate)(JNIEnv *env, jclass c) { begin("onDeactivate"); end(); }
JNIEXPORT void F(shutdown)(JNIEnv *env, jclass c) { begin("shutdown"); end(); }
JNIEXPORT void F(onEnterBackground)(JNIEnv *env, jclass c) { begin("onEnterBackground"); end(); }
JNIEXPORT void F(onResumeForeground)(JNIEnv *env, jclass c) { begin("onResumeForeground"); end(); }
JNIEXPORT void F(onTextEntered)(JNIEnv *env, jclass c, jstring text, jlong cb, jboolean finished) {
    begin("onTextEntered"); S(text); putf(", %lld, %s", (long long)cb, B(finished)); end();
}
JNIEXPORT jboolean F(init)(JNIEnv *env, jclass c, jobject assets, jstring a, jstring b, jstring d, jstring e,
                           jstring f, jstring g, jstring h, jfloat scale, jint w, jint hgt) {
    begin("init");
    put(assets != NULL ? "assets" : "null", assets != NULL ? 6 : 4);
    jstring s[] = {a, b, d, e, f, g, h};
    for (int i = 0; i < 7; i++) { put(", ", 2); S(s[i]); }
    putf(", %g, %d, %d", (double)scale, w, hgt);
    end();
    return property_equals(env, "ww2.engine.init", "false") ? JNI_FALSE : JNI_TRUE;
}
JNIEXPORT void F(onInputEvent)(JNIEnv *env, jclass c, jfloatArray x, jint xc, jfloatArray y, jint yc, jint type) {
    begin("onInputEvent"); put_floats(env, x); putf(", %d, ", xc); put_floats(env, y); putf(", %d, %d", yc, type); end();
}
JNIEXPORT void F(onReceivePushNotification)(JNIEnv *env, jclass c, jstring payload) {
    begin("onReceivePushNotification"); S(payload); end();
}
JNIEXPORT void F(onReceiveLocalNotification)(JNIEnv *env, jclass c, jint id) {
    begin("onReceiveLocalNotification"); putf("%d", id); end();
}
JNIEXPORT void F(onBackBtnPressed)(JNIEnv *env, jclass c) { begin("onBackBtnPressed"); end(); }
JNIEXPORT void F(onGameCenterAchievementUpdated)(JNIEnv *env, jclass c, jboolean err, jstring id, jlong cb) {
    begin("onGameCenterAchievementUpdated"); putf("%s, ", B(err)); S(id); putf(", %lld", (long long)cb); end();
}
JNIEXPORT void F(onMessageBoxClosed)(JNIEnv *env, jclass c, jlong cb) {
    begin("onMessageBoxClosed"); putf("%lld", (long long)cb); end();
}
JNIEXPORT void F(onGameCenterSaveGameFinished)(JNIEnv *env, jclass c, jboolean err, jstring name, jlong cb) {
    begin("onGameCenterSaveGameFinished"); putf("%s, ", B(err)); S(name); putf(", %lld", (long long)cb); end();
}
JNIEXPORT void F(onGameCenterLoadGameFinished)(JNIEnv *env, jclass c, jbyteArray data, jstring name, jlong cb) {
    begin("onGameCenterLoadGameFinished"); put_bytes(env, data, -1); put(", ", 2); S(name); putf(", %lld", (long long)cb); end();
}
JNIEXPORT void F(onGameCenterLoggedInStatusChanged)(JNIEnv *env, jclass c, jboolean err, jboolean login, jlong cb) {
    begin("onGameCenterLoggedInStatusChanged"); putf("%s, %s, %lld", B(err), B(login), (long long)cb); end();
}
JNIEXPORT void F(onGameCenterLoadAchievementsComplete)(JNIEnv *env, jclass c, jboolean err, jobjectArray id,
        jobjectArray title, jobjectArray desc, jdoubleArray pct, jbooleanArray revealed, jbooleanArray earned, jlong cb) {
    begin("onGameCenterLoadAchievementsComplete"); putf("%s, ", B(err));
    put_strings(env, id); put(", ", 2); put_strings(env, title); put(", ", 2); put_strings(env, desc); put(", ", 2);
    put_doubles(env, pct); put(", ", 2); put_bools(env, revealed); put(", ", 2); put_bools(env, earned);
    putf(", %lld", (long long)cb); end();
}
JNIEXPORT void F(onRenderTextComplete)(JNIEnv *env, jclass c, jobject bitmap, jint bw, jint bh) {
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    jint w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    jint h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    begin("onRenderTextComplete"); putf("bitmap %dx%d, %d, %d", w, h, bw, bh); end();
}
JNIEXPORT void F(onRegisterPushNotification)(JNIEnv *env, jclass c, jboolean ok, jstring tokens, jlong cb) {
    begin("onRegisterPushNotification"); putf("%s, ", B(ok)); S(tokens); putf(", %lld", (long long)cb); end();
}
JNIEXPORT void F(onPurchaseFinish)(JNIEnv *env, jclass c, jobjectArray info, jintArray status, jobjectArray error,
        jobjectArray error_data, jobjectArray signature, jlong cb, jint code) {
    begin("onPurchaseFinish"); put_strings(env, info); put(", ", 2); put_ints(env, status); put(", ", 2);
    put_strings(env, error); put(", ", 2); put_byte_arrays(env, error_data); put(", ", 2); put_strings(env, signature);
    putf(", %lld, %d", (long long)cb, code); end();
}
JNIEXPORT void F(onPurchaseConsumed)(JNIEnv *env, jclass c, jstring id, jboolean ok, jstring sig, jlong cb, jint code) {
    begin("onPurchaseConsumed"); S(id); putf(", %s, ", B(ok)); S(sig); putf(", %lld, %d", (long long)cb, code); end();
}
JNIEXPORT void F(onPurchaseRequestProductInfoFinish)(JNIEnv *env, jclass c, jobjectArray pids, jobjectArray title,
        jobjectArray price, jbooleanArray ok, jlong cb) {
    begin("onPurchaseRequestProductInfoFinish"); put_strings(env, pids); put(", ", 2); put_strings(env, title);
    put(", ", 2); put_strings(env, price); put(", ", 2); put_bools(env, ok); putf(", %lld", (long long)cb); end();
}
JNIEXPORT void F(onTapjoyUpdateCurrency)(JNIEnv *env, jclass c) { begin("onTapjoyUpdateCurrency"); end(); }
JNIEXPORT void F(onTapjoySpendCurrency)(JNIEnv *env, jclass c, jlong amount, jint error) {
    begin("onTapjoySpendCurrency"); putf("%lld, %d", (long long)amount, error); end();
}
JNIEXPORT jstring F(getTapjoyParams)(JNIEnv *env, jclass c) {
    begin("getTapjoyParams"); end();
    return property_or_empty(env, "ww2.engine.tapjoyParams");
}
JNIEXPORT void F(onDownloadComplete)(JNIEnv *env, jclass c, jstring data, jlong cb, jbyteArray path, jint status) {
    begin("onDownloadComplete"); S(data); putf(", %lld, ", (long long)cb); put_bytes(env, path, -1); putf(", %d", status); end();
}
JNIEXPORT jboolean F(onDownloadProgress)(JNIEnv *env, jclass c, jstring data, jlong cb, jint loaded, jint total) {
    begin("onDownloadProgress"); S(data); putf(", %lld, %d, %d", (long long)cb, loaded, total); end();
    return JNI_TRUE;
}
JNIEXPORT jboolean F(onDownloadStreaming)(JNIEnv *env, jclass c, jstring data, jlong cb, jbyteArray buf, jint size) {
    begin("onDownloadStreaming"); S(data); putf(", %lld, ", (long long)cb); put_bytes(env, buf, size); putf(", %d", size); end();
    return JNI_TRUE;
}
JNIEXPORT void F(onSendComplete)(JNIEnv *env, jclass c, jbyteArray path, jint status, jlong cb) {
    begin("onSendComplete"); put_bytes(env, path, -1); putf(", %d, %lld", status, (long long)cb); end();
}
JNIEXPORT void F(onRequestDataSizeComplete)(JNIEnv *env, jclass c, jstring data, jlong cb, jint status) {
    begin("onRequestDataSizeComplete"); S(data); putf(", %lld, %d", (long long)cb, status); end();
}
JNIEXPORT void F(process)(JNIEnv *env, jclass c) { begin("process"); end(); }
JNIEXPORT jint F(multiplayerNeedRunInBg)(JNIEnv *env, jclass c) {
    begin("multiplayerNeedRunInBg"); end();
    jstring v = property(env, "ww2.engine.runInBg");
    if (v == NULL) return 0;
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    jint n = atoi(s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return n;
}
JNIEXPORT jstring F(getAdServiceParams)(JNIEnv *env, jclass c, jint service) {
    begin("getAdServiceParams"); putf("%d", service); end();
    char name[64];
    snprintf(name, sizeof name, "ww2.engine.adServiceParams.%d", service);
    return property_or_empty(env, name);
}
