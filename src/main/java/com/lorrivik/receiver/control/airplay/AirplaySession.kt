/*
 * Connects a native AirPlay receiver to the app. Native code reports session events and media
 * packets through the callback methods, which feed one DecodeSession and pass state changes to the
 * plugin's airplay receiver, keyed by sessionId. startServer reads its arguments from a Flutter
 * method call and starts the native server, and stopServer stops it along with the DACP search.
 * onSetup creates a fresh decoder and marks the session valid, and onTearDown stops that decoder
 * and clears the flag. Packets that arrive before the first setup go to no decoder, and packets
 * after teardown go to a stopped one.
 */
package com.lorrivik.receiver.control.airplay

import android.media.MediaFormat
import android.view.Surface
import com.lorrivik.receiver.ReceiverPlugin
import com.lorrivik.receiver.control.Session
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.decode.DecodeSession
import com.lorrivik.receiver.decode.audio.AudioConfig
import com.lorrivik.receiver.decode.video.VideoConfig
import com.lorrivik.receiver.utils.Logger
import io.flutter.plugin.common.MethodCall

class AirplaySession(sessionId: Int) : Session(sessionId) {

    companion object {
        private val TAG = AirplaySession::class.java.name
    }

    override fun name(): String {
        return TAG
    }

    private external fun start(
        raopPort: Int,
        maxVideoWidth: Int,
        maxVideoHeight: Int,
        maxFps: Int,
        name: String,
        macAddress: String
    )
    private external fun stop()
    external fun addDacpInfo(ip: String, port: Int)
    private external fun getMusicControlAddrInfoNative(): String

    /**
     * Null until the first onSetup and replaced on each later one, so packet and surface calls
     * made before setup are silently ignored.
     */
    private var decodeSession: DecodeSession? = null
    /**
     * Time of the last bad-network notice that was forwarded, in epoch milliseconds, read and
     * updated only by onBadNetwork.
     */
    private var lastBadTipTime = 0L

    /**
     * True from onSetup until onTearDown, which lets onRaopNtpExit tell whether a teardown is
     * still needed.
     */
    private var valid = false

    @Suppress("unused")
    fun onVideoPacket(data: ByteArray, pts: Long, isConfig: Boolean) {
        decodeSession?.onVideoPacket(data, pts, isConfig)
    }

    @Suppress("unused")
    fun onAudioPacket(data: ByteArray, pts: Long) {
        decodeSession?.onAudioPacket(data, pts)
    }

    @Suppress("unused")
    fun onVideoSizeChanged(width: Int, height: Int) {
        Logger.d(TAG, "onVideoSizeChanged $width, $height")
        ReceiverPlugin.instance()?.airplayReceiver?.callOnVideoSizeChanged(sessionId, width, height)
    }

    @Suppress("unused")
    fun onAudioVolume(vol: Float) {
        Logger.d(TAG, "onAudioVolume $vol")
    }

    @Suppress("unused")
    fun onAudioProgress(progress: Int, total: Int) {
        Logger.d(TAG, "onAudioProgress progress/total: $progress, $total")
        ReceiverPlugin.instance()?.airplayReceiver?.callOnAudioProgress(sessionId, progress, total)
    }

    @Suppress("unused")
    fun onAudioSetCover(dataArray: ByteArray?) {
        Logger.d(TAG, "onAudioSetCover dataArray.size=${dataArray?.size}")
        ReceiverPlugin.instance()?.airplayReceiver?.callOnAudioSetCover(sessionId, dataArray)
    }

    @Suppress("unused")
    fun onAudioMetadata(artist: String, title: String, album: String, isPlaying: Boolean) {
        ReceiverPlugin.instance()?.airplayReceiver?.callOnAudioMetadata(sessionId, artist, title, album, isPlaying)
    }

    @Suppress("unused")
    fun onNegotiationStart() {
        Logger.d(TAG, "onNegotiationStart")
        ReceiverPlugin.instance()?.airplayReceiver?.callOnNegotiationStart(sessionId)
    }

    @Suppress("unused")
    fun onSetup(deviceName: String, deviceModel: String, remoteIp: String, activeRemote: String) {
        Logger.d(TAG, "onSetup $deviceName, $deviceModel")
        valid = true
        // Stops any decoder left from an earlier setup before replacing it, so that two decoders
        // never run at once.
        decodeSession?.stop()
        decodeSession = DecodeSession()
        // Video is always expected as AVC, and audio as AAC at 48000 Hz.
        decodeSession?.start(
            VideoConfig(MediaFormat.MIMETYPE_VIDEO_AVC, false),
            AudioConfig(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, true, false)
        )
        // Starts the DACP lookup for this session, which onTearDown and stopServer stop again.
        DNSSDController.searchDacp(sessionId)
        ReceiverPlugin.instance()?.airplayReceiver?.callOnSetup(sessionId, deviceName, deviceModel, remoteIp, activeRemote)
    }

    @Suppress("unused")
    fun onSetupMirror() {
        Logger.d(TAG, "onSetupMirror")
        // A single mode flag shared through SessionMgr, which onSetupAudioCast sets back to false.
        SessionMgr.isCurMirrorMode = true
        ReceiverPlugin.instance()?.airplayReceiver?.callOnSetupMirror(sessionId)
    }

    @Suppress("unused")
    fun onSetupAudioCast() {
        Logger.d(TAG, "onSetupAudioCast")
        SessionMgr.isCurMirrorMode = false
        ReceiverPlugin.instance()?.airplayReceiver?.callOnSetupAudioCast(sessionId)
    }

    @Suppress("unused")
    fun onConnectionDestroy() {
        Logger.d(TAG, "onConnectionDestroy")
        ReceiverPlugin.instance()?.airplayReceiver?.callOnConnectionDestroy(sessionId)
    }

    @Suppress("unused")
    fun onTearDownAudio() {
        Logger.d(TAG, "onTearDownAudio")
        ReceiverPlugin.instance()?.airplayReceiver?.callOnTearDownAudio(sessionId)
    }

    @Suppress("unused")
    fun onTearDown() {
        Logger.d(TAG, "onTearDown")
        valid = false
        decodeSession?.stop()
        DNSSDController.stopSearchDacp()
        ReceiverPlugin.instance()?.airplayReceiver?.callOnTearDown(sessionId)
    }

    @Suppress("unused")
    fun onRaopNtpExit() {
        Logger.d(TAG, "onRaopNtpExit")
        // Tears down only a session that is still valid, so an NTP exit that comes after
        // onTearDown does not stop the decoder and notify the plugin a second time.
        if (valid) {
            onTearDown()
        }
    }

    @Suppress("unused")
    fun onBadNetwork() {
        Logger.d(TAG, "onBadNetwork")
        // 限流处理
        val curTime = System.currentTimeMillis()
        // Rate limit where a notice is forwarded only if more than 200 ms have passed since the
        // last forwarded one. For calls at 1000, 1150 and 1250 ms, the first and third are
        // forwarded and the second is dropped. Dropped calls do not move the timestamp.
        if (curTime - lastBadTipTime > 200) {
            lastBadTipTime = curTime
            ReceiverPlugin.instance()?.airplayReceiver?.callOnBadNetwork(sessionId)
        } else {
            Logger.d(TAG, "ignore badNetwork")
        }
    }

    private fun startServer(
        raopPort: Int,
        maxVideoWidth: Int,
        maxVideoHeight: Int,
        maxFps: Int,
        name: String,
        macAddress: String
    ) {
        Logger.d(TAG, "startServer port:$raopPort")
        start(raopPort, maxVideoWidth, maxVideoHeight, maxFps, name, macAddress)
    }

    override fun startServer(call: MethodCall) {
        // A missing argument becomes 0 or the empty string rather than an error, and is passed on
        // to native code unchanged.
        val raopPort = call.argument<Int>("raopPort") ?: 0
        val maxVideoWidth = call.argument<Int>("maxVideoWidth") ?: 0
        val maxVideoHeight = call.argument<Int>("maxVideoHeight") ?: 0
        val maxFps = call.argument<Int>("maxFps") ?: 0
        val name = call.argument<String>("name") ?: ""
        val macAddress = call.argument<String>("macAddress") ?: ""
        startServer(raopPort, maxVideoWidth, maxVideoHeight, maxFps, name, macAddress)
    }

    override fun stopServer() {
        Logger.d(TAG, "stopServer")
        stop()
        DNSSDController.stopSearchDacp()
    }

    override fun attachSurface(surface: Surface, width: Int, height: Int) {
        decodeSession?.updateSurface(surface, width, height)
    }

    override fun detachSurface() {
        decodeSession?.detachSurface()
    }

    /**
     * Turns the newline-separated native string into a map keyed by each line's index as a string.
     * For example, "a\nb\n" gives {"0": "a", "1": "b"}, and an empty result gives an empty map.
     */
    fun getMusicControlAddrInfo(): Map<String, Any> {
        val result = getMusicControlAddrInfoNative()
        Logger.d(TAG, "getMusicControlAddrInfo result:$result")
        val labels = HashMap<String, Any>()
        if (result.isEmpty()) {
            return labels
        }
        // dropLastWhile removes only the trailing empty pieces left by a final newline, so empty
        // lines in the middle are kept and still get an index.
        val lines = result.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
        for ((index, line) in lines.withIndex()) {
            labels["" + index] = line
        }
        return labels
    }

}
