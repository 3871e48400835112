/*
 * Part of the native stand-ins (receiver.c, breakpad-client.c): writes one info line through
 * com.lorrivik.receiver.utils.LoggerCpp.log, as the native libraries log.
 */
#include <jni.h>

static void loggerCppInfo(JNIEnv *env, const char *tag, const char *msg) {
    jclass cls = (*env)->FindClass(env, "com/lorrivik/receiver/utils/LoggerCpp");
    if (cls == NULL) return;
    jmethodID log = (*env)->GetStaticMethodID(env, cls, "log",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, log, (*env)->NewStringUTF(env, "i"),
            (*env)->NewStringUTF(env, tag), (*env)->NewStringUTF(env, msg));
}
