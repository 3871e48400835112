/*
 * Holds one chunk of decoded PCM audio with its presentation and post timestamps.
 */
package com.lorrivik.receiver.decode.audio

data class PCMFrame(var data: ByteArray, var pts: Long, var postTime: Long)
