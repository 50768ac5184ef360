/*
 * Stand-in for the AR engine's native side (the engine is not rebuilt): the two native methods of
 * cn.garretix.engine.CameraDeviceUtil print what they receive on System.out.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_cn_garretix_engine_CameraDeviceUtil_onPermissionCallback(
        JNIEnv *env, jclass cls, jlong ptr, jint result, jstring message) {
    const char *chars = message ? (*env)->GetStringUTFChars(env, message, NULL) : NULL;
    char line[512];
    snprintf(line, sizeof line, "garretix: permission ptr=%lld result=%d message=%s",
             (long long) ptr, (int) result, chars ? chars : "(null)");
    if (chars) (*env)->ReleaseStringUTFChars(env, message, chars);
    say(env, line);
}

JNIEXPORT void JNICALL Java_cn_garretix_engine_CameraDeviceUtil_00024InputFrameHandler_nativeInvoke(
        JNIEnv *env, jclass cls, jlong ptr, jobject frame) {
    char line[128];
    snprintf(line, sizeof line, "garretix: frame ptr=%lld frame=%s", (long long) ptr, frame ? "present" : "null");
    say(env, line);
}
