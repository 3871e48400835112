/*
 * Audio settings that the decoder and player read at start.
 */
package com.lorrivik.receiver.decode.audio

data class AudioConfig(
    var audioFormat: String,
    var sampleRate: Int,
    var noDecoder: Boolean,       // 不需要解码
    var syncThreadPlay: Boolean  // 直接在当前线程播放PCM
)
