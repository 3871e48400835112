/*
 * Holds one compressed audio packet waiting for the decoder.
 */
package com.lorrivik.receiver.decode.audio

class AudioPacket() {
    var pts:Long = 0
    var data:ByteArray =  byteArrayOf()
    var postTime: Long = 0 // 投递的时候的时间戳
}
