/*
 * Reads title, artist, album, duration and embedded cover art from a media URL on a new thread,
 * then hands them to a callback.
 */
package com.lorrivik.receiver.utils

import android.media.MediaMetadataRetriever

object MediaMetaUtil {
    private val TAG = MediaMetaUtil::class.java.simpleName
    /**
     * Extensions for which no read is attempted; they are matched against the end of the
     * lowercased URL.
     */
    private val unavailableFmts = listOf(".avi", ".wmv", ".rmvb", ".flv")

    fun parse(url: String, callback: (title: String, artist: String, album: String, duration: String, cover: ByteArray?) -> Unit) {
        // For example "Clip.AVI" lowercases to "clip.avi", matches ".avi", and parse returns
        // without starting a thread or calling back.
        val detectedLimitFmt = url.lowercase().run {
            unavailableFmts.find { this.endsWith(it) }
        }
        if (detectedLimitFmt != null) {
            Logger.d(TAG, "detected limitFmt: $detectedLimitFmt")
            return
        }
        // The callback runs on this worker thread, not the caller's, and is never called if any
        // step throws.
        Thread {
            val retriever = MediaMetadataRetriever()
            try {
                val start = System.currentTimeMillis()
                retriever.setDataSource(url, HashMap())
                // Missing text keys become empty strings, while a missing picture stays null.
                val title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)?:""
                val artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)?:""
                val album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)?:""
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?:""
                val cover = retriever.embeddedPicture
                Logger.d(TAG, "MediaMetadataRetriever thread: title: $title artist: $artist album: $album duration:$duration cover len=${cover?.size}  cost: ${System.currentTimeMillis() - start}ms")
                callback(title, artist, album, duration, cover)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Release runs whether extraction succeeded or threw.
                retriever.release()
            }
        }.start()
    }

}
