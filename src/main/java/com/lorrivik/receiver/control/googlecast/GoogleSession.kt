/*
 * Connects a Cast receiver session to decoding and to the app's plugin layer. A Flutter method
 * call starts the server; native code then drives the public event methods. Mirror events create,
 * reconfigure, feed and stop a DecodeSession. Cast and media events are passed to the plugin's
 * Google receiver, tagged with this session's id. Mirroring relies on call order: onMirrorLaunch
 * must run before codec info, surfaces or packets have any effect. Media loads are sorted into
 * images and other media, and only non-images get metadata parsing.
 */
package com.lorrivik.receiver.control.googlecast

import android.media.MediaFormat
import android.view.Surface

import com.lorrivik.receiver.ReceiverPlugin
import com.lorrivik.receiver.control.Session
import com.lorrivik.receiver.decode.DecodeSession
import com.lorrivik.receiver.decode.audio.AudioConfig
import com.lorrivik.receiver.decode.video.VideoConfig
import com.lorrivik.receiver.utils.Logger
import com.lorrivik.receiver.utils.MediaMetaUtil
import com.rennerix.framework.media.MediaType
import com.google.gson.Gson
import com.google.gson.JsonObject

import io.flutter.plugin.common.MethodCall

import java.io.IOException
import java.util.Locale

class GoogleSession(sessionId: Int) : Session(sessionId) {

    companion object {
        /**
         * This is read inside the companion object, so it holds the companion class's name and is
         * used as the log tag.
         */
        val TAG: String = javaClass.name

        /**
         * Entries keep the leading dot and are lowercase, matching what getFileExtension returns
         * after lowercasing.
         */
        val imgExtSet: Set<String> = setOf(
            ".jpeg",
            ".jpg",
            ".png",
            ".gif",
            ".bmp",
            ".tiff",
            ".webp",
            ".wbmp",
            ".svg",
            ".ico",
            ".heic",
            ".heif",
            ".raw"
        )
    }

    /**
     * This is null until the first onMirrorLaunch, so decode calls before then do nothing.
     * onMirrorStop stops the session but leaves this reference set.
     */
    private var decodeSession: DecodeSession? = null


    override fun name() = TAG
    override fun startServer(call: MethodCall) {
        // A missing argument becomes "" or 0, so the private startServer rejects it rather than
        // failing here.
        val ip = call.argument<String>("ip") ?: ""
        val deviceName = call.argument<String>("deviceName") ?: ""
        val modelName = call.argument<String>("modelName") ?: ""
        val uuid = call.argument<String>("uuid") ?: ""
        val port = call.argument<Int>("port") ?: 0

        startServer(ip, deviceName, modelName, uuid, port)
    }

    private fun startServer(
        ip: String,
        friendlyName: String,
        modelName: String,
        uuid: String,
        port: Int
    ) {
        Logger.d(
            TAG,
            "startServer: $ip name:$friendlyName / $modelName, uuid:$uuid, port: $port"
        )
        // All five values are required. A port of 0 or less is rejected. On rejection the method
        // only logs, and the native server is not started.
        if (ip.isEmpty() || friendlyName.isEmpty() || modelName.isEmpty() || uuid.isEmpty() || port <= 0) {
            Logger.d(TAG, "startServer: invalid params")
            return
        }
        startNative(ip, friendlyName, modelName, uuid, port)
    }

    override fun stopServer() {
        stopNative()
    }

    override fun attachSurface(surface: Surface, width: Int, height: Int) {
        Logger.d(TAG, "attachSurface $this")
        // A surface that arrives before any mirror launch is not stored anywhere, so it is lost.
        decodeSession?.updateSurface(surface, width, height)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun onMirrorLaunch() {
        Logger.d(TAG, "onMirrorLaunch $this")
        // Any earlier decoder is stopped before it is replaced, so at most one session is held at
        // a time.
        decodeSession?.stop()
        val session = DecodeSession()
        decodeSession = session
        // The session starts with AVC video and AAC audio at 48000. onCodecInfo can later pass
        // other formats through updateFormat.
        session.start(
            VideoConfig(MediaFormat.MIMETYPE_VIDEO_AVC, false),
            AudioConfig(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, false, false)
        )

        // The plugin is told only after the decoder has started. If the plugin instance or its
        // Google receiver is null, the notice is skipped.
        ReceiverPlugin.instance()?.googleReceiver?.onGoogleMirrorLaunch(sessionId)
    }

    @Throws(InterruptedException::class)
    fun onMirrorStop() {
        Logger.d(TAG, "onMirrorStop $this")
        decodeSession?.stop()

        ReceiverPlugin.instance()?.googleReceiver?.onGoogleMirrorStop(sessionId)
    }

    @Throws(IOException::class, InterruptedException::class)
    fun onCodecInfo(videoCodec: String, audioCodec: String, width: Int, height: Int) {
        Logger.d(
            TAG,
            "onCodecInfo $videoCodec $audioCodec w,h: $width,$height"
        )
        // Codec names are mapped exactly. For example, "hevc" or "H264" becomes "".
        decodeSession?.updateFormat(videoCodec.toMimeType(), audioCodec.toMimeType())
        // The size is reported under the label "cast" even when no decode session exists.
        ReceiverPlugin.instance()?.onUpdateVideoSize(sessionId, width, height, "cast")
    }

    fun onVideoPacket(data: ByteArray, pts: Long, isConfig: Boolean) {
        decodeSession?.onVideoPacket(data, pts, isConfig)
    }

    @Throws(InterruptedException::class)
    fun onAudioPacket(data: ByteArray, pts: Long) {
        decodeSession?.onAudioPacket(data, pts)
    }

    fun onCastReceiverLaunch() {
        ReceiverPlugin.instance()?.googleReceiver?.onGoogleCastReceiverLaunch(sessionId)
    }

    fun onCastReceiverStop() {
        Logger.d(TAG, "onCastReceiverStop @")
        ReceiverPlugin.instance()?.googleReceiver?.onGoogleCastReceiverStop(sessionId)
    }

    fun onCastReceiverVolume(volume: Double) {
        ReceiverPlugin.instance()?.googleReceiver
            ?.onGoogleCastReceiverVolume(sessionId, volume)
    }

    fun onCastReceiverMute(mute: Boolean) {
        ReceiverPlugin.instance()?.googleReceiver
            ?.onGoogleCastReceiverMute(sessionId, mute)
    }

    private fun getFileExtension(fileName: String): String {
        var ext = ""
        val i = fileName.lastIndexOf('.')
        if (i > 0 && i < fileName.length - 1) {
            ext = fileName.substring(i)
        }
        return ext
    }

    fun onCastMediaItemLoad(url: String, contentType: String): Boolean {
        // Any query part is left out, so "a.png?w=1" gives ".png".
        val extName = getFileExtension(url.substringBefore('?')).lowercase(Locale.ROOT)
        // Either test is enough. A URL ending in ".JPG" counts as an image even if the content
        // type is not an image type.
        val isImage = MediaType.isImageMimeType(contentType) || imgExtSet.contains(extName)
        ReceiverPlugin.instance()?.googleReceiver?.onGoogleCastMediaItemLoad(
            sessionId,
            url,
            contentType,
            isImage
        )
        // try to parse media meta data
        if (!isImage) {
            // The callback gets artist before album but passes them on as album then artist. The
            // duration value is not forwarded.
            MediaMetaUtil.parse(url) { title: String, artist: String, album: String, duration: String, cover: ByteArray? ->
                ReceiverPlugin.instance()?.googleReceiver?.onGoogleMediaMetaData(
                    sessionId,
                    url,
                    title,
                    album,
                    artist,
                    cover
                )
            }
        }
        // This returns true on every path, whatever the classification.
        return true
    }

    fun onCastStop() {
        Logger.d(TAG, "onCastStop")
        ReceiverPlugin.instance()?.googleReceiver?.onGoogleCastStop(sessionId)
    }

    fun onCastPlay() {
        ReceiverPlugin.instance()?.googleReceiver?.onGoogleCastPlay(sessionId)
    }

    fun onCastPause() {
        ReceiverPlugin.instance()?.googleReceiver?.onGoogleCastPause(sessionId)
    }

    fun onCastSeek(pos: Double) {
        ReceiverPlugin.instance()?.googleReceiver?.onGoogleCastSeek(sessionId, pos)
    }

    fun onCastMediaVolume(volume: Double) {
        ReceiverPlugin.instance()?.googleReceiver
            ?.onGoogleCastMediaVolume(sessionId, volume)
    }

    fun onCastMediaMute(mute: Boolean) {
        ReceiverPlugin.instance()?.googleReceiver
            ?.onGoogleCastMediaMute(sessionId, mute)
    }

    /**
     * Pulls title and subtitle from a JSON object and reports them. Other keys are ignored. Any
     * parse failure or non-object input is logged and caught, so no report is sent.
     */
    fun onRetrieveVideoMetaInfo(jsonInfoStr: String) {
        try {
            var title = ""
            var subtitle = ""
            val gson = Gson()
            val jsonObj = gson.fromJson(
                jsonInfoStr,
                JsonObject::class.java
            )
            for (entry in jsonObj.entrySet()) {
                val name = entry.key
                val value = entry.value
                // Only plain values are read; a nested object or null counts as empty.
                val realValue = if (value.isJsonPrimitive) value.asString else ""
                // An empty string is treated like a non-primitive value, so it never overwrites an
                // earlier value and is only logged.
                if (realValue.isNotEmpty()) {
                    if (name == "title") {
                        title = realValue
                    } else if(name == "subtitle") {
                        subtitle = realValue
                    }
                } else {
                    Logger.d(TAG, "ignore value: $value")
                }
            }
            Logger.d(TAG, "onRetrieveVideoMetaInfo title:$title subtitle:$subtitle")
            ReceiverPlugin.instance()?.googleReceiver
                ?.onRetrieveVideoMetaInfo(sessionId, title, subtitle)
        } catch (e: Exception) {
            Logger.w(TAG, "onRetrieveVideoMetaInfo exception: $e")
            e.printStackTrace()
        }
    }

    /**
     * Matching is exact and case-sensitive. Any name outside these four gives "".
     */
    private fun String.toMimeType(): String {
        return when (this) {
            "h264" -> MediaFormat.MIMETYPE_VIDEO_AVC
            "vp8" -> MediaFormat.MIMETYPE_VIDEO_VP8
            "aac" -> MediaFormat.MIMETYPE_AUDIO_AAC
            "opus" -> MediaFormat.MIMETYPE_AUDIO_OPUS
            else -> ""
        }
    }

    /**
     * This is declared external, so its body comes from a native library and a call fails if that
     * library is not loaded.
     */
    private external fun startNative(
        ipAddress: String,
        friendlyName: String,
        modelName: String,
        uid: String,
        port: Int
    )

    private external fun stopNative()
    external fun stopCastNative()
    external fun stopMirrorNative()
    external fun updateVolumeNative(volume: Double, mute: Boolean)
    /**
     * The accepted state strings are defined by the native side.
     */
    external fun updateMediaStateNative(state: String)
    external fun updateMediaPositionNative(position: Double, duration: Double)

}
