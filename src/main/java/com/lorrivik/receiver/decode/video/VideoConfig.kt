/*
 * Holds a decoder's video MIME type and whether rendered frames are paced to their timestamps.
 */
package com.lorrivik.receiver.decode.video

data class VideoConfig(var videoFormat: String, var syncFrame: Boolean)
