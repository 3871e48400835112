/*
 * Stand-in for libreceiver, the native AirPlay, Google Cast and DLNA protocol servers, which are
 * not part of this project. It has one JNI function for each external fun of GoogleSession,
 * AirplaySession and DLNASession: each logs its name and arguments through
 * com.lorrivik.receiver.utils.LoggerCpp.log("i", ...) on the calling thread. No server is started.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include "loggercpp.h"


static char dacpIp[256];
static int dacpPort;
static int hasDacp;

static void logLine(JNIEnv *env, const char *msg) {
    loggerCppInfo(env, "receiver-native", msg);
}

/* Copies a Java string into buf, "" for null. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}


static void logText(JNIEnv *env, const char *name, jstring s) {
    char a[1024], msg[1200];
    snprintf(msg, sizeof msg, "%s %s", name, str(env, s, a, sizeof a));
    logLine(env, msg);
}

/* ---- GoogleSession ---- */
JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_googlecast_GoogleSession_startNative(
        JNIEnv *env, jobject self, jstring ip, jstring name, jstring model, jstring uid, jint port) {
    char a[256], b[256], c[256], d[256], msg[1200];
    snprintf(msg, sizeof msg, "google startNative %s %s %s %s %d", str(env, ip, a, sizeof a),
             str(env, name, b, sizeof b), str(env, model, c, sizeof c), str(env, uid, d, sizeof d), port);
    logLine(env, msg);
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_googlecast_GoogleSession_stopNative(JNIEnv *env, jobject self) {
    logLine(env, "google stopNative");
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_googlecast_GoogleSession_stopCastNative(JNIEnv *env, jobject self) {
    logLine(env, "google stopCastNative");
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_googlecast_GoogleSession_stopMirrorNative(JNIEnv *env, jobject self) {
    logLine(env, "google stopMirrorNative");
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_googlecast_GoogleSession_updateVolumeNative(
        JNIEnv *env, jobject self, jdouble volume, jboolean mute) {
    char msg[128];
    snprintf(msg, sizeof msg, "google updateVolumeNative %g %s", volume, mute ? "true" : "false");
    logLine(env, msg);
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_googlecast_GoogleSession_updateMediaStateNative(
        JNIEnv *env, jobject self, jstring state) {
    logText(env, "google updateMediaStateNative", state);
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_googlecast_GoogleSession_updateMediaPositionNative(
        JNIEnv *env, jobject self, jdouble position, jdouble duration) {
    char msg[128];
    snprintf(msg, sizeof msg, "google updateMediaPositionNative %g %g", position, duration);
    logLine(env, msg);
}

/* ---- AirplaySession ---- */
JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_airplay_AirplaySession_start(
        JNIEnv *env, jobject self, jint raopPort, jint maxWidth, jint maxHeight, jint maxFps,
        jstring name, jstring mac) {
    char a[256], b[256], msg[800];
    snprintf(msg, sizeof msg, "airplay start %d %d %d %d %s %s", raopPort, maxWidth, maxHeight, maxFps,
             str(env, name, a, sizeof a), str(env, mac, b, sizeof b));
    logLine(env, msg);
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_airplay_AirplaySession_stop(JNIEnv *env, jobject self) {
    logLine(env, "airplay stop");
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_airplay_AirplaySession_addDacpInfo(
        JNIEnv *env, jobject self, jstring ip, jint port) {
    char msg[400];
    str(env, ip, dacpIp, sizeof dacpIp);
    dacpPort = port;
    hasDacp = 1;
    snprintf(msg, sizeof msg, "airplay addDacpInfo %s %d", dacpIp, port);
    logLine(env, msg);
}

/* The last DACP address as two lines, ip then port, or "" before any. */
JNIEXPORT jstring JNICALL Java_com_lorrivik_receiver_control_airplay_AirplaySession_getMusicControlAddrInfoNative(
        JNIEnv *env, jobject self) {
    char info[300] = "";
    logLine(env, "airplay getMusicControlAddrInfoNative");
    if (hasDacp) snprintf(info, sizeof info, "%s\n%d", dacpIp, dacpPort);
    return (*env)->NewStringUTF(env, info);
}

/* ---- DLNASession ---- */
JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_dlna_DLNASession_startNative(
        JNIEnv *env, jobject self, jstring uuid, jstring name, jint port) {
    char a[256], b[256], msg[600];
    snprintf(msg, sizeof msg, "dlna startNative %s %s %d", str(env, uuid, a, sizeof a),
             str(env, name, b, sizeof b), port);
    logLine(env, msg);
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_dlna_DLNASession_stopNative(JNIEnv *env, jobject self) {
    logLine(env, "dlna stopNative");
}

JNIEXPORT void JNICALL Java_com_lorrivik_receiver_control_dlna_DLNASession_updateTransportStateNative(
        JNIEnv *env, jobject self, jstring state) {
    logText(env, "dlna updateTransportStateNative", state);
}
