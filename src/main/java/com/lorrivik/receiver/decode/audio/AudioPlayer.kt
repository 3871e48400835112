/*
 * Plays 16-bit stereo PCM frames through a streaming AudioTrack. start creates the track at the
 * configured sample rate. Unless syncThreadPlay is set, start also runs a render thread that takes
 * frames queued by postPacket; otherwise callers feed doPlay themselves. doPlay mutes or unmutes
 * by the trial flag and writes only while the queue is below a limit that depends on mirror mode.
 * stop ends the thread, empties the queue and releases the track.
 */
package com.lorrivik.receiver.decode.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.utils.Logger
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.abs

class AudioPlayer {
    companion object {
        private const val TAG = "AudioPlayer"
    }
    private val mChannel = AudioFormat.CHANNEL_OUT_STEREO
    private var sampleRate = 48000
    private val mAudioFormat = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Last volume set by setAudioVolume; starting at 0.8 means the first doPlay always sets the
     * track, to 0.0 or 1.0.
     */
    private var volume = 0.8

    private var mTrack : AudioTrack? = null
    private var renderThread : Thread? = null
    @Volatile
    private var isStopThread = false
    private val bufferQueue: LinkedBlockingQueue<PCMFrame> = LinkedBlockingQueue()
    
    private fun startRenderThread() {
        // Only one render thread at a time; the thread clears this field itself when it ends.
        if (renderThread != null) {
            Logger.w(TAG, "startRenderThread ignored")
            return
        }
        renderThread = Thread{
            Logger.d(TAG, "renderThread enter")
            while (!isStopThread) {
                // Outside mirror mode an empty queue is polled every 300 ms, and each wait ends
                // early when a frame arrives or stop is set.
                if (!SessionMgr.isCurMirrorMode && bufferQueue.size == 0) {
                    var i = 5
                    while (!isStopThread && i > 0 && bufferQueue.isEmpty()) {
                        Thread.sleep(300) // 最多等待1.5s看是否有包进来
                        i--
                    }
                } else {
                    // In mirror mode, or once frames are queued, frames are played one by one;
                    // take cannot block here because this thread is the only consumer.
                    if (!bufferQueue.isEmpty()) {
                        doPlay(bufferQueue.take())
                    } else {
                        Thread.sleep(50)
                    }
                }
            }
            Logger.d(TAG, "renderThread exit")
            renderThread = null
        }
        renderThread!!.start()
    }

    fun start(audioConfig: AudioConfig) {
        isStopThread = false
        sampleRate = audioConfig.sampleRate
        // The buffer is the platform minimum for these settings, so it stays small and write
        // blocks until the track has room.
        mTrack = AudioTrack(
            AudioManager.STREAM_MUSIC,
            sampleRate,
            mChannel,
            mAudioFormat,
            AudioTrack.getMinBufferSize(sampleRate, mChannel, mAudioFormat),
            AudioTrack.MODE_STREAM
        )
        mTrack?.play()
        // Without a render thread, frames reach doPlay on the decoder's thread.
        if (!audioConfig.syncThreadPlay)
            startRenderThread()
    }

    fun postPacket(pcmFrame: PCMFrame) {
        Logger.d(TAG, "postPacket size=${pcmFrame.data.size}")
        bufferQueue.put(pcmFrame)
    }
    
    fun setTrackVolume(volume:Float) {
        Logger.d(TAG, "setTrackVolume = $volume")
        // This does not update the volume field. After setTrackVolume(0.3) with volume at 1.0, the
        // track stays at 0.3 until the trial flag changes the target.
        mTrack?.setVolume(volume)
    } 
    
    private fun setAudioVolume(volume: Double) {
        // The 0.01 threshold makes repeated calls with the same target do nothing, so the track
        // changes only when the target changes.
        if (abs(this.volume - volume) > 0.01) {
            this.volume = volume
            Logger.d(TAG, "setAudioVolume = $volume")
            mTrack!!.setVolume(volume.toFloat())
        }
    }

    /// 播放一帧PCM数据
    fun doPlay(pcmFrame: PCMFrame) {
        // 试用期结束后静音
        if (SessionMgr.isTrialTimeUp.get()) {
            setAudioVolume(0.0)
        } else {
            setAudioVolume(1.0)
        }

        // With 80 or more frames waiting in mirror mode, or 500 otherwise, this frame is skipped
        // and never written.
        val maxQueue = if (SessionMgr.isCurMirrorMode) 80 else 500
        // 镜像时设置低一点尽量用即时数据
        if (bufferQueue.size < maxQueue) {
            if (mTrack != null) {
                Logger.d(TAG,"AudioPlayer doPlay bufferSize=${pcmFrame.data.size} packetLeft=${bufferQueue.size} delay=${System.currentTimeMillis() - pcmFrame.postTime} thread:${Thread.currentThread().id}")
                try {
                    // Blocks until the whole frame fits in the track's buffer.
                    mTrack?.write(pcmFrame.data, 0, pcmFrame.data.size)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
        }
    }
    fun stop() {
        isStopThread = true
        // The render thread has ended before start may run again, and no frame is left for it.
        renderThread?.join()
        // Frames still queued are thrown away and are not played after a restart.
        bufferQueue.clear()
        // Skipped when no track exists, so stop before start only sets the flag and clears the
        // queue.
        mTrack?.run {
            flush()
            stop()
            release()
            mTrack = null
        }
    }
}
