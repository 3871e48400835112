/*
 * Passes the receiver's session calls on to one video decoder and one audio decoder, both created
 * with the session. Start and stop act on video first and then audio. Each packet goes to the
 * decoder of its kind. Surface changes reach only video and volume reaches only audio.
 */
package com.lorrivik.receiver.decode

import android.view.Surface
import com.lorrivik.receiver.decode.audio.AudioConfig
import com.lorrivik.receiver.decode.audio.AudioDecoder
import com.lorrivik.receiver.decode.video.VideoConfig
import com.lorrivik.receiver.decode.video.VideoDecoder
import com.lorrivik.receiver.utils.Logger

class DecodeSession {

    private val videoDecoder = VideoDecoder()
    private val audioDecoder = AudioDecoder()
    
    fun start(videoConfig: VideoConfig, audioConfig: AudioConfig) {
        videoDecoder.start(videoConfig)
        audioDecoder.start(audioConfig)
    }
    fun stop() {
        videoDecoder.stop()
        audioDecoder.stop()
    }
    fun onVideoPacket(data: ByteArray, pts: Long, isConfig: Boolean) {
        videoDecoder.postData(data, pts, isConfig)
    }
    fun onAudioPacket(data: ByteArray, pts: Long) {
        audioDecoder.postData(data, pts)
    }
    fun updateSurface(surface: Surface, width: Int, height: Int) {
        Logger.d("DecodeSession", "updateSurface $width $height")
        videoDecoder.updateSurface(surface, width, height)
    }
    fun detachSurface() {
        videoDecoder.detachSurface()
    }
    /**
     * An empty codec string leaves the audio side untouched, because its updateFormat returns
     * early on empty input.
     */
    fun updateFormat(videoCodec: String, audioCodec: String) {
        videoDecoder.updateFormat(videoCodec)
        audioDecoder.updateFormat(audioCodec)
    }
    fun setTrackVolume(volume: Float) {
        audioDecoder.setTrackVolume(volume)
    }
}
