/*
 * Turns compressed audio packets into PCM with a MediaCodec and hands the frames to an
 * AudioPlayer. start builds the codec and a decode thread unless noDecoder is set, then starts the
 * player. Depending on noDecoder and syncThreadPlay, postData plays raw PCM directly, decodes on
 * the caller's thread, or queues packets for the decode thread. The thread removes the head packet
 * only after decode reports success, so a packet still waiting for an input buffer is tried again.
 * stop must join that thread before the codec is released.
 */
package com.lorrivik.receiver.decode.audio

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import com.lorrivik.receiver.utils.Logger
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingDeque

class AudioDecoder {
    companion object {
        private const val TAG = "AudioDecoder"
    }
    
    /**
     * Assigned only by initDecoder, so it is touched only when noDecoder is false, as the checks
     * in start and stop ensure.
     */
    private lateinit var decoder: MediaCodec
    /**
     * Volatile so the decode thread sees the write made by stop; decode also checks it to return
     * early.
     */
    @Volatile
    private var isStopThread = false
    private var decodeThread: Thread? = null
    /**
     * Filled by postData in queued mode and drained only by the decode thread; stop does not clear
     * it, so packets queued before a restart stay at its head.
     */
    private val audioPacketQueue: LinkedBlockingDeque<AudioPacket> = LinkedBlockingDeque()
    /**
     * Replaced by the object passed to start, so updateFormat later writes the new format into the
     * caller's own config.
     */
    private var audioConfig : AudioConfig = AudioConfig(MediaFormat.MIMETYPE_AUDIO_OPUS, 48000, false, false)
    
    private val player = AudioPlayer()

    /**
     * Always asks for two channels at the given rate with no output surface, and starts the codec
     * at once so input buffers can be dequeued right away.
     */
    private fun initDecoder(format: String, sampleRate: Int) {
        Logger.d(TAG, "audio initDecoder $format")
        decoder = MediaCodec.createDecoderByType(format).apply {
            val mediaFormat: MediaFormat =
                MediaFormat.createAudioFormat(format, sampleRate, 2)
            mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1)
            if (format == MediaFormat.MIMETYPE_AUDIO_AAC) {
                mediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                val csd0 = byteArrayOf()
                mediaFormat.setByteBuffer("", ByteBuffer.wrap(csd0))
            } else if (format == MediaFormat.MIMETYPE_AUDIO_OPUS) {
                val csd0 = byteArrayOf()
                mediaFormat.setByteBuffer("", ByteBuffer.wrap(csd0))
                val csd1 = byteArrayOf()
                mediaFormat.setByteBuffer("", ByteBuffer.wrap(csd1))
                val csd2 = byteArrayOf()
                mediaFormat.setByteBuffer("", ByteBuffer.wrap(csd2))
            }
            configure(mediaFormat, null, null, 0)
            start()
        }
    }
    
    private fun startDecodeThread() {
        decodeThread = Thread {
            while (!isStopThread) {
                // peek instead of take keeps the packet at the head until decode succeeds and
                // never blocks on an empty queue.
                val packet = audioPacketQueue.peek()
                val decodeOk =  
                    if (packet?.data != null && packet.data.isNotEmpty())
                        decode(packet)
                    else 
                        false
                if (decodeOk) {
                    // The check guards remove(), which throws on an empty deque.
                    if (!audioPacketQueue.isEmpty()) {
                        audioPacketQueue.remove()
                    }
                } else {
                    Thread.sleep(1)
                }
            }
        }
        decodeThread!!.start()
    }

    private fun decode(data: AudioPacket): Boolean {
        try {
            val now = System.currentTimeMillis()
            Logger.d(TAG, "decode size=${data.data.size} delay=${now - data.postTime} left=${audioPacketQueue.size}")
            // Once stopping, reporting success lets the thread drop the packet and leave its loop
            // without touching a codec that stop is about to release.
            if (isStopThread) {
                return true
            }
            // Waits at most 1000 microseconds for a free input slot; a negative index skips
            // queuing but still drains output.
            val index = decoder.dequeueInputBuffer(1000)
            if (index >= 0) {
                val inputBuffer = decoder.getInputBuffer(index)
                inputBuffer?.let {
                    it.clear()
                    it.put(data.data, 0, data.data.size)
                }
                // The pts given here comes back on the matching output as
                // bufferInfo.presentationTimeUs and becomes the frame's time.
                decoder.queueInputBuffer(index, 0, data.data.size, data.pts, 0)
            }
            val bufferInfo = MediaCodec.BufferInfo()
            var outputBufferIndex: Int
            // Drains every output that is ready, waiting 100 microseconds each time; any negative
            // index ends the loop, so later output is collected on a later call.
            do {
                outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 100)
                if (outputBufferIndex >= 0) {
                    val outputBuffer = decoder.getOutputBuffer(outputBufferIndex)
                    outputBuffer?.let {
                        Logger.d(TAG, "dequeueOutputBuffer size=${it.remaining()}")
                        // Copies from position 0 to the limit into a new array, so the frame keeps
                        // its bytes after the codec buffer is released.
                        it.position(0)
                        val byteArray = ByteArray(it.remaining())
                        it.get(byteArray)
                        val frame = PCMFrame(byteArray, bufferInfo.presentationTimeUs, System.currentTimeMillis())
                        if (audioConfig.syncThreadPlay) {
                            player.doPlay(frame)
                        } else {
                            player.postPacket(frame)
                        }
                        decoder.releaseOutputBuffer(outputBufferIndex, false)
                    }
                }
            } while (outputBufferIndex >= 0)
            // Without a free input buffer the packet stays queued and is tried again.
            if (index < 0) {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * May run again after stop; the flag is reset before the new thread starts, or its loop would
     * exit at once.
     */
    fun start(audioConfig: AudioConfig) {
        this.audioConfig = audioConfig
        isStopThread = false
        if (!audioConfig.noDecoder) {
            initDecoder(audioConfig.audioFormat, audioConfig.sampleRate)
            startDecodeThread()
        }
        player.start(audioConfig)
    }

    fun postData(data: ByteArray, pts: Long) {
        // In this mode the incoming bytes are treated as PCM already.
        if (audioConfig.noDecoder) {
            // 没有解码器，直接播放
            val frame = PCMFrame(data, pts, System.currentTimeMillis())
            if (audioConfig.syncThreadPlay) {
                player.doPlay(frame)
            } else {
                player.postPacket(frame)
            }
        } else {
            val packet = AudioPacket()
            packet.data = data
            packet.pts = pts
            packet.postTime = System.currentTimeMillis()
            // In sync mode the caller's thread decodes and plays the packet, and the queue is not
            // used.
            if (audioConfig.syncThreadPlay) {
                decode(packet)
            } else {
                audioPacketQueue.put(packet)
            }
        }
    }

    fun setTrackVolume(volume:Float) {
        Logger.d(TAG, "setTrackVolume = $volume")
        player.setTrackVolume(volume)
    }
    
    /**
     * Nothing happens for an empty string or an unchanged format; otherwise a full stop and start
     * rebuilds the codec, the decode thread and the AudioTrack.
     */
    fun updateFormat(format: String) {
        if (format.isEmpty())
            return
        if (audioConfig.noDecoder) {
            // 不支持切换无解码器模式
            return
        }
        if (format != audioConfig.audioFormat) {
            stop()
            audioConfig.audioFormat = format
            start(audioConfig)
        }
    }
    
    fun stop() {
        if (!audioConfig.noDecoder) {
            isStopThread = true
            decodeThread?.join()
            // The flag and join end the decode thread before flush and stop, so no dequeue call
            // runs on a released codec; an IllegalStateException is swallowed so release still
            // runs.
            try {
                decoder.flush()
                decoder.stop()
            } catch (_: IllegalStateException) {
            }
            decoder.release()
        }
        player.stop()
    }
}
