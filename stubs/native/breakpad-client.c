/*
 * Stand-in for libbreakpad-client, the native crash-dump writer, which is not part of this
 * project. nativeInit only logs the dump folder through com.lorrivik.receiver.utils.LoggerCpp;
 * no signal handler is installed and no dump is written.
 */
#include <jni.h>
#include <stdio.h>
#include "loggercpp.h"

JNIEXPORT void JNICALL Java_com_smart_devtools_BreakpadNativeLib_nativeInit(JNIEnv *env, jobject self, jstring path) {
    char msg[1200];
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(msg, sizeof msg, "nativeInit dump path: %s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    loggerCppInfo(env, "breakpad", msg);
}
