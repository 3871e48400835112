/*
 * Looks up MediaCodec decoder names for a MIME type by scanning the platform codec list.
 * getDecoderList gathers each decoder that lists the type, in codec-list order, and logs its
 * square-size support. The two pickers search that list by name substring: one for the OMX.google
 * codec and one for any other codec, which it may swap for a c2.android one.
 */
package com.lorrivik.receiver.utils

import android.media.MediaCodecList

object DecoderUtil {

  fun getHardDecoderName(type: String): String {
    val list = getDecoderList(type)
    // The first codec whose name lacks OMX.google is taken; when none exists the result is an
    // empty string, and the c2 check below is skipped.
    val decoderName = list.find { !it.contains("OMX.google") } ?: ""
    // OMX.MS.AVC.Decoder is replaced by a c2.android decoder when one is available
    if (decoderName.startsWith("OMX.MS.AVC.Decoder")) {
      val c2Name = list.find { it.contains("c2.android") } ?: ""
      if (c2Name.isNotEmpty()) {
        return c2Name
      }
    }
    return decoderName
  }

  /**
   * Returns the first name containing OMX.google, or an empty string when no such decoder supports
   * the type.
   */
  fun getSoftDecoderName(type: String): String {
    return getDecoderList(type).find { it.contains("OMX.google") } ?: ""
  }

  fun getDecoderList(type: String): List<String> {
    val result = mutableListOf<String>()
    val codecCount = MediaCodecList.getCodecCount()
    for (i in 0 until codecCount) {
      val info = MediaCodecList.getCodecInfoAt(i)
      // Encoders are skipped, so only decoders reach the list.
      if (info.isEncoder) {
        continue
      }
      val types = info.supportedTypes
      if (!types.contains(type)) {
        continue
      }
      val capabilities = info.getCapabilitiesForType(type)
      // These size checks only feed the log line below; a codec is added whatever they return.
      val support2k = capabilities.videoCapabilities.isSizeSupported(2560, 2560)
      val support1080p = capabilities.videoCapabilities.isSizeSupported(1920, 1920)
      val support720p = capabilities.videoCapabilities.isSizeSupported(1080, 1080)
      val support960 = capabilities.videoCapabilities.isSizeSupported(960, 960)
      val support720 = capabilities.videoCapabilities.isSizeSupported(720, 720)
      Logger.d(
        "DecoderUtil",
        "${info.name} support2k:${support2k} support1080p:${support1080p} support720p:${support720p} support960:${support960} support720:${support720}"
      )
      result.add(info.name)
    }
    return result
  }
}
