/*
 * Bundles a byte array, a pts value and a config flag as one value.
 */
package com.lorrivik.receiver.decode.video

data class VideoPacket(val data: ByteArray,val pts: Long,val isConfig: Boolean)
