/*
 * Decodes queued video packets with MediaCodec on a background thread and renders the output to a
 * Surface. start resets state and launches a thread that peeks the head packet and removes it only
 * when decode returns true, otherwise sleeping 5 ms and retrying. Packets arrive through postData,
 * but a codec exists only after updateSurface supplies a surface; updateFormat rebuilds it on a
 * MIME change, and detachSurface or stop release it. mutexObj serialises decoding against codec
 * creation and release, and the updating flag makes decode keep its packet while a codec is
 * swapped. Output may be paced to pts spacing, and a five-frame fps estimate below 15 reports a
 * bad network.
 */
package com.lorrivik.receiver.decode.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import com.lorrivik.receiver.ReceiverPlugin
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.utils.DecoderUtil
import com.lorrivik.receiver.utils.Logger
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.roundToLong

class VideoDecoder {
    companion object {
        private const val TAG = "VideoDecoder"
    }

    /**
     * Copied from SessionMgr.isLowQualityTv in start; when true, updateSurface tries a named soft
     * decoder first.
     */
    private var useSoftDecoder = false
    private var renderSurface: Surface? = null
    private var codec: MediaCodec? = null
    /**
     * True once a codec was created for the current surface; updateSurface skips creation while it
     * is set, and updateFormat rebuilds only when it is set.
     */
    private var hasConfigured = false
    /**
     * Read by the decode thread and by postData callers on other threads.
     */
    @Volatile
    private var stopped = false
    private var decodeThread: Thread? = null
    /**
     * While true, decode returns false so the head packet stays queued; detachSurface leaves it
     * set until the next updateSurface clears it.
     */
    private var updating = false
    /**
     * Wall-clock ms and pts in µs of the last released output frame; zero means no frame yet,
     * which skips pacing.
     */
    private var lastSystemTime: Long = 0
    private var lastPts: Long = 0
    private var fps = 0L
    /**
     * fps is measured over windows of this many released frames.
     */
    private val FPS_TOTAL_FRM_CNT = 5
    private var fpsLeftFrameCnt = FPS_TOTAL_FRM_CNT
    private var fpsLastTime = 0L

    /**
     * put blocks the caller once 9999 packets are waiting.
     */
    private var dataQueue = LinkedBlockingQueue<VideoPacket>(9999)

    /**
     * Replaced by the config passed to start.
     */
    private var videoConfig = VideoConfig(MediaFormat.MIMETYPE_VIDEO_AVC, false)
    private val mutexObj = Object()

    fun start(config: VideoConfig) {
        Logger.d(TAG, "start this:$this")

        this.videoConfig = config

        fpsLeftFrameCnt = FPS_TOTAL_FRM_CNT
        fpsLastTime = System.currentTimeMillis()
        // 低配置Tv使用软件解码器
        this.useSoftDecoder = SessionMgr.isLowQualityTv
        this.renderSurface = null
        this.codec = null
        this.hasConfigured = false
        this.stopped = false
        this.updating = false
        // Captured as a string so the final log line names the instance that owned this thread.
        val selfObj = this.toString()
        decodeThread = Thread {
            while (!stopped) {
                var decoded = false
                // peek rather than poll keeps the packet at the head, so a false result from
                // decode retries the same packet.
                val packet = dataQueue.peek()
                if (packet != null && packet.data.isNotEmpty()) {
                    decoded = decode(packet)
                }
                if (decoded) {
                    // stop may clear the queue concurrently, and remove on an empty queue would
                    // throw.
                    if (!dataQueue.isEmpty()) {
                        dataQueue.remove()
                    }
                } else {
                    try {
                        Thread.sleep(5)
                    } catch (e: InterruptedException) {
                        throw RuntimeException(e)
                    }
                }
            }
            Logger.d(TAG, "decode finished: $selfObj")
        }
        decodeThread!!.start()
    }

    fun stop() {
        Logger.d(TAG, "stop $this")
        // stopped is set before the join so the loop exits, and postData ignores packets from now
        // on.
        hasConfigured = false
        stopped = true
        dataQueue.clear()
        // The decode thread ends before the codec goes, so a next start never runs beside it.
        decodeThread?.join()
        if (this.codec != null) {
            // stop and release are guarded separately so release still runs when stop throws on a
            // codec in the wrong state.
            try {
                this.codec?.stop()
            } catch (ignore: IllegalStateException) {
            }
            try {
                this.codec?.release()
            } catch (ignore: IllegalStateException) {
            }
            this.codec = null
        }
        this.renderSurface = null
        Logger.d(TAG, "stop finish: $this")
    }

    /**
     * 编码格式变化时重建解码器
     */
    fun updateFormat(codecName: String) {
        synchronized(mutexObj) {
            // An empty name leaves the format and the codec untouched.
            if (codecName.isNotEmpty()) {
                var codecChanged = false
                // The new type is stored even when no surface exists, so the next updateSurface
                // creates a codec for it.
                if (codecName != videoConfig.videoFormat) {
                    videoConfig.videoFormat = codecName
                    codecChanged = true
                }
                Logger.d(
                    TAG, "updateCodec codecName=" + codecName + " codecFormat=" + codecName
                            + " codecChanged=" + codecChanged + " hasConfigured=" + hasConfigured
                )

                Logger.d(TAG, "updateCodec codecChanged, reinit codec")
                if (renderSurface == null) {
                    Logger.w(TAG, "updateFormat: ignores null surface")
                    return
                }
                // Only a configured codec whose type really changed is rebuilt; every other case
                // just logs.
                if (hasConfigured) {
                    if (codecChanged) {
                        Logger.d(TAG, "updateSurface passlock: $this")
                        updating = true
                        try {
                            this.codec?.stop()
                        } catch (ignore: IllegalStateException) {
                        }
                        try {
                            this.codec?.release()
                        } catch (ignore: IllegalStateException) {
                        }
                        this.codec = null
                        try {
                            // Always picks the platform default for the type, never the soft
                            // decoder name that updateSurface may use.
                            this.codec = MediaCodec.createDecoderByType(videoConfig.videoFormat)
                            Logger.d(TAG, "@@ use decoder: " + this.codec!!.getName())
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        val mediaFormat = MediaFormat()
                        mediaFormat.setString(MediaFormat.KEY_MIME, videoConfig.videoFormat)
                        // A fixed 1280x1280 is configured; the real frame size is read from the
                        // output format in decode.
                        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, 1280)
                        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, 1280)
                        this.codec?.configure(mediaFormat, renderSurface, null, 0)
                        this.codec?.start()
                        Logger.d(TAG, "updateSurfaceReady start")
                        // Without a codec the next updateSurface creates one.
                        hasConfigured = this.codec != null
                        updating = false
                    }
                }
            }
        }
    }

    fun detachSurface() {
        Logger.d(TAG, "detachSurface: $this")
        // Set before taking the lock so decode returns false on its next entry, and hasConfigured
        // is cleared so the next updateSurface creates a fresh codec.
        updating = true
        hasConfigured = false
        synchronized(mutexObj) {
            try {
                this.codec?.stop()
            } catch (ignore: IllegalStateException) {
            }
            try {
                this.codec?.release()
                this.codec = null
            } catch (ignore: IllegalStateException) {
            }
            Logger.d(TAG, "detachSurface finish")
        }
    }

    fun updateSurface(surface: Surface?, width: Int, height: Int) {
        // Computed outside the lock from useSoftDecoder.
        val codecName = chooseDecoderByType(videoConfig.videoFormat)
        Logger.d(
            TAG, "updateCodec "
                    + "updateSurface width=" + width + " height=" + height
                    + " hasConfigured=" + hasConfigured + " this:" + this
        )
        synchronized(mutexObj) {
            Logger.d(TAG, "updateCodec updateSurface passlock")
            // When a codec is already configured, the new surface is ignored; width and height are
            // only logged.
            if (!hasConfigured) {
                updating = true
                try {
                    // Example: on a low quality TV with a non-empty soft name that codec is used;
                    // otherwise, or when the name is empty, the platform default decoder for the
                    // MIME type is created.
                    this.codec = if (this.useSoftDecoder && codecName.isNotEmpty()) {
                        MediaCodec.createByCodecName(codecName)
                    } else {
                        MediaCodec.createDecoderByType(videoConfig.videoFormat)
                    }
                    Logger.d(
                        TAG, "use decoder: " + this.codec!!.getName()
                                + " fmt: " + videoConfig.videoFormat
                    )
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // Kept even if codec creation failed; codec stays null, hasConfigured stays false and
                // the next updateSurface tries again.
                renderSurface = surface
                val mediaFormat = MediaFormat()
                mediaFormat.setString(MediaFormat.KEY_MIME, videoConfig.videoFormat)
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, 1280)
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, 1280)
                this.codec?.configure(mediaFormat, renderSurface, null, 0)
                this.codec?.start()
                Logger.d(TAG, "updateCodec updateSurfaceReady start")
                hasConfigured = this.codec != null
                updating = false
            } else {
                Logger.d(TAG, "updateCodec hasConfigured")
            }
        }
    }

    /**
     * Packets posted after stop are dropped; isConfig marks codec-specific data such as parameter
     * sets.
     */
    fun postData(data: ByteArray, pts: Long, isConfig: Boolean) {
        if (stopped) {
            return
        }
        try {
            dataQueue.put(VideoPacket(data, pts, isConfig))
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    /**
     * Returns true when the caller should drop the head packet and false when it should retry it
     * after 5 ms.
     */
    private fun decode(data: VideoPacket): Boolean {
        try {
            Logger.d(TAG, "decode size=" + data.data.size + " pts=" + data.pts)
            synchronized(mutexObj) {
                // Returns true so the packet is discarded instead of retried during shutdown.
                if (stopped) {
                    Logger.d(TAG, "decode exit stopped")
                    return true
                }
                if (this.codec == null || updating) {
                    Logger.d(
                        TAG,
                        "decode exit codec=" + this.codec + " updating=" + updating
                    )
                    return false
                }
                val startTime = System.currentTimeMillis()
                // Waits up to 100 ms (100000 µs) for an input buffer; if none comes, the packet is
                // not queued, yet the method still returns true.
                val inputIndex = this.codec?.dequeueInputBuffer(100000) ?: -1
                if (inputIndex >= 0) {
                    val buffer = this.codec?.getInputBuffer(inputIndex)
                    buffer?.put(data.data)
                    val flags = if (data.isConfig) MediaCodec.BUFFER_FLAG_CODEC_CONFIG else 0
                    // pts is passed in µs, which is why pacing divides the difference by 1000.
                    this.codec?.queueInputBuffer(inputIndex, 0, data.data.size, data.pts, flags)
                } else {
                    Logger.d(TAG, "dequeueInputBuffer inputIndex=$inputIndex")
                }

                val info = MediaCodec.BufferInfo()
                var outputIndex = -100
                // Drains every ready output buffer with a 100 µs wait and stops at the first
                // negative status.
                do {
                    outputIndex = this.codec?.dequeueOutputBuffer(info, 100) ?: outputIndex
                    if (outputIndex >= 0) {
                        if (videoConfig.syncFrame) {
                            // Example: the last frame went out 30 ms ago and pts advanced 40000
                            // µs, so delayDelta is 30 - 40 = -10; with under 10 queued packets it
                            // sleeps 10 ms, with 10 to 19 it sleeps 8 ms, with 20 or more it does
                            // not sleep.
                            if (lastSystemTime > 0 && lastPts > 0) {
                                val systemDelta = System.currentTimeMillis() - lastSystemTime
                                val ptsDelta = (info.presentationTimeUs - lastPts) / 1000
                                val delayDelta = systemDelta - ptsDelta
                                Logger.d(TAG, "render delayDelta= $delayDelta")
                                // Frames that are late (delta 0 or more) or more than 2 s early
                                // are released without sleeping.
                                if (delayDelta < 0 && delayDelta > -2000) {
                                    if (dataQueue.size < 10) {
                                        Logger.d(TAG, "render sleep " + (-delayDelta))
                                        Thread.sleep(-delayDelta)
                                    } else if (dataQueue.size < 20 && delayDelta < -2) {
                                        Logger.d(
                                            TAG,
                                            "render sleep " + (-delayDelta - 2)
                                        )
                                        Thread.sleep(-delayDelta - 2)
                                    } else {
                                        Logger.d(TAG, "no render sleep ")
                                    }
                                }
                            }
                        }

                        // Updated for every output frame, even when pacing is off, so the next
                        // delta is always measured from the previous frame.
                        lastPts = info.presentationTimeUs
                        lastSystemTime = System.currentTimeMillis()

                        // The size is used only for the log line below.
                        val format = this.codec!!.getOutputFormat()
                        val width = format.getInteger(MediaFormat.KEY_WIDTH)
                        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
                        // 试用期已满时，只解码，不渲染
                        val codecRender = SessionMgr.isTrialTimeUp.get()
                        this.codec?.releaseOutputBuffer(outputIndex, !codecRender)
                        updateFps()
                        val endTime = System.currentTimeMillis()
                        Logger.d(
                            TAG, "videoaudiosync decode wh: " + width + "," + height
                                    + " cost=" + (endTime - startTime)
                                    + " size=" + info.size
                                    + " pts=" + info.presentationTimeUs
                                    + " count=" + dataQueue.size
                                    + " render=" + !codecRender
                        )
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        Logger.i(TAG, "decode INFO_OUTPUT_BUFFERS_CHANGED")
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        Logger.i(TAG, "decode INFO_OUTPUT_FORMAT_CHANGED")
                    } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Logger.d(TAG, "decode INFO_TRY_AGAIN_LATER")
                    }
                } while (outputIndex >= 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }


    private fun updateFps() {
        val now = System.currentTimeMillis()
        // The counter restarts at 5 and reaches zero on every fifth frame.
        if (--fpsLeftFrameCnt <= 0) {
            // Example: five frames in 250 ms give 1000 / 250 * 5 = 20 fps; five frames in 500 ms
            // give 10 fps, which reports a bad network.
            fps = (1000.0 / (now - fpsLastTime) * FPS_TOTAL_FRM_CNT).roundToLong()
            fpsLeftFrameCnt = FPS_TOTAL_FRM_CNT
            fpsLastTime = now
            Logger.d(TAG, "update fps: $fps")
            // A rounded value of 0, from windows longer than 10 s, does not report.
            if (1 <= fps && fps < 15) {
                ReceiverPlugin.instance()?.onBadNetwork()
            }
        }
    }

    /**
     * Asks DecoderUtil for a soft or hard codec name according to useSoftDecoder; updateSurface
     * treats an empty result as no name.
     */
    private fun chooseDecoderByType(videoFormat: String): String {
        return if (useSoftDecoder) {
            DecoderUtil.getSoftDecoderName(videoFormat)
        } else DecoderUtil.getHardDecoderName(videoFormat)
    }
}
