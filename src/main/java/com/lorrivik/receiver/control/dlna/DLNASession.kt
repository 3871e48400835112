/*
 * Connects a native DLNA renderer to the Flutter plugin: startServer and stopServer drive the
 * native server, and the native side calls back into the private handle* methods, which forward
 * each command to the plugin's dlnaReceiver with this session's id. Status flows the other way:
 * the app pushes transport state, position, duration and volume in through the update* methods,
 * and the native side reads them back through the private get* methods. Until those updates
 * arrive, the getters return the field defaults.
 */
package com.lorrivik.receiver.control.dlna

import com.lorrivik.receiver.ReceiverPlugin
import com.lorrivik.receiver.control.Session
import com.lorrivik.receiver.utils.Logger
import com.lorrivik.receiver.utils.MediaMetaUtil
import io.flutter.plugin.common.MethodCall

class DLNASession(sessionId: Int): Session(sessionId) {
    companion object {
        /**
         * Inside the companion object, this::class is the companion's own class, so TAG and name()
         * both return that JVM class name.
         */
        private val TAG = this::class.java.name
    }

    private external fun startNative(uuid: String, friendlyName: String, port: Int)
    private external fun stopNative()

    @Deprecated("no use")
    private external fun updateTransportStateNative(state: String)

    private var position: Int = 0
    private var duration: Int = 0
    /**
     * Volume starts at 80 and mute at false, and getVolume and getMute report these until
     * updateVolume or handleSetVolume changes them.
     */
    private var volume: Int = 80
    private var mute: Boolean = false

    override fun name() = TAG

    private var transportState: String = ""

    override fun startServer(call: MethodCall) {
        val name = call.argument<String>("friendlyName") ?: ""
        val uuid = call.argument<String>("uuid") ?: ""
        // Missing arguments fall back to "" or 0, so a call without a port is rejected below and
        // the native server is not started.
        val port = call.argument<Int>("port") ?: 0
        Logger.d(TAG, "startServer: name:${name}, uuid:$uuid, port:$port")
        if (port > 0) {
            this.startNative(uuid, name, port)
        } else {
            Logger.e(TAG, "startServer: invalid port $port")
        }
    }

    override fun stopServer() {
        this.stopNative()
    }

    fun updateMediaState(state: String) {
        transportState = state
    }

    fun updateMediaPosition(position: Int, duration: Int) {
        this.position = position
        this.duration = duration
    }

    fun updateVolume(volume: Int, mute: Boolean) {
        this.volume = volume
        this.mute = mute
    }

    /**
     * Works out the media type and the title and description by plain string search on the
     * metadata, then notifies the receiver.
     */
    private fun handleUri(uri: String, metaData: String, isNext: Boolean) {
        var name = ""
        var desc = ""
        val isVideo = metaData.contains("object.item.videoItem")
        val isAudio = metaData.contains("object.item.audioItem")
        val isImage = metaData.contains("object.item.imageItem")
        // When the metadata names several classes, the first match in the order image, audio,
        // video wins.
        val mediaType = if (isImage) "image" else if (isAudio) "audio" else if (isVideo) "video" else "unknown"
        try {
            // "<dc:title>" is 10 characters long, so the +10 skips the tag. For
            // "<dc:title>Song</dc:title>" the range is 10 to 14, which gives "Song". If either tag
            // is missing, indexOf returns -1, substring throws, and name stays "".
            name = metaData.substring(metaData.indexOf("<dc:title>")+10, metaData.indexOf("</dc:title>"))
            // The description is only tried after the title was found, because this try sits
            // inside the title's try. The +16 skips "<dc:description>".
            try {
                if (metaData.contains("<dc:description>")) {
                    desc = metaData.substring(metaData.indexOf("<dc:description>")+16, metaData.indexOf("</dc:description>"))
                }
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            }
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }

        Logger.d(TAG, "dlna: name-> $name | metaData-> $metaData")
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaItemLoad(this.sessionId, uri, name, desc, mediaType, metaData, isNext)

        // Extra metadata is parsed only for the current item and never for images. The result
        // arrives through the callback, and its duration is not forwarded.
        if (!isNext && !isImage) {
            MediaMetaUtil.parse(uri) { metaTitle, metaArtist, metaAlbum, metaDuration, metaImage ->
                ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaMetaData(this.sessionId,
                    uri, metaTitle, metaAlbum, metaArtist, metaImage)
            }
        }
    }

    // ============ called by native ============
    private fun handleSetUri(uri: String, metaData: String): Int {
        Logger.d(TAG, "handleSetUri currentURI=$uri currentURIMetaData=$metaData")
        this.handleUri(uri, metaData, false)
        return 0
    }

    private fun handleNextUri(uri: String, metaData: String): Int {
        Logger.d(TAG, "handleNextUri uri=$uri MetaData=$metaData")
        this.handleUri(uri, metaData, true)
        return 0
    }

    private fun handleStop(): Int {
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaStop(this.sessionId)
        return 0
    }

    private fun handlePlay(speed: Int): Int {
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaPlay(this.sessionId)
        return 0
    }

    private fun handlePause(): Int {
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaPause(this.sessionId)
        return 0
    }

    // seek in seconds
    private fun handleSeek(seconds: Int): Int {
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaSeek(this.sessionId, seconds)
        return 0
    }

    private fun handleNext(): Int {
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaSwitch(this.sessionId, "next")
        return 0
    }

    private fun handlePrevious(): Int {
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaSwitch(this.sessionId, "prev")
        return 0
    }

    private fun handleSetVolume(volume: Int): Int {
        // The new volume is stored so getVolume reports it, and mute is always sent as false here.
        this.volume = volume
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaVolume(this.sessionId, volume, false)
        return 0
    }

    private fun handleSetMute(mute: Boolean): Int {
        // The mute flag is only forwarded and is not stored, so getMute keeps returning the value
        // last given to updateVolume.
        ReceiverPlugin.instance()?.dlnaReceiver?.onDlnaMediaVolume(this.sessionId, this.volume, mute)
        return 0
    }

    private fun getPlayPosition(): Int {
        return position
    }

    private fun getDuration(): Int {
        return duration
    }

    private fun getTransportState(): String {
        return transportState
    }

    private fun getVolume(): Int {
        return volume
    }

    private fun getMute(): Boolean {
        return mute
    }

    private fun handleRecord(): Int {
        return 0
    }
}
