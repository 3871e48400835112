/*
 * Connects DLNA sessions to Dart in both directions. method_ handlers are reached through
 * ReceiverDelegate.invoke. They read arguments, look up a DLNASession through SessionMgr, apply
 * the change and answer true. The on* methods go the other way: each asks the plugin to build an
 * argument map, converts it with map2jstr and invokes the same-named Dart method on the plugin's
 * channel. If channel is null, nothing is sent, and a plugin that getPlugin can no longer reach
 * throws at the !!.
 */
package com.lorrivik.receiver

import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.control.dlna.DLNASession

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream

class ReceiverDelegateDlna(plugin: ReceiverPluginBase) : ReceiverDelegate(plugin) {

  /** Dart 调用 DLNA 更新音量 */
  fun method_dlnaUpdateVolume(call: MethodCall, result: MethodChannel.Result) {
    // A missing sessionId becomes -1, which findDlnaSession then rejects unless SessionMgr holds a
    // DLNASession under -1.
    val sessionId: Int = call.argument<Int>("sessionId") ?: -1
    // Read as Number and narrowed with toInt, so integer values that arrive as Long are accepted.
    // A missing volume or mute throws, and invoke turns that into result.error.
    val volume: Int = (call.argument<Number>("volume")!!).toInt()
    val mute: Boolean = call.argument("mute")!!
    val session = findDlnaSession(sessionId, result) ?: return
    session.updateVolume(volume, mute)
    result.success(true)
  }

  /** Dart 调用 DLNA 更新播放状态 */
  fun method_dlnaUpdateMediaState(call: MethodCall, result: MethodChannel.Result) {
    val sessionId: Int = call.argument<Int>("sessionId") ?: -1
    // The state string is passed to the session without any check here.
    val state: String = call.argument("state")!!
    val session = findDlnaSession(sessionId, result) ?: return
    session.updateMediaState(state)
    result.success(true)
  }

  /** Dart 调用 DLNA 更新播放位置*/
  fun method_dlnaUpdateMediaPosition(call: MethodCall, result: MethodChannel.Result) {
    val sessionId: Int = call.argument<Int>("sessionId") ?: -1
    // Both values are narrowed to Int, so a Long position beyond the Int range wraps.
    val pos: Int = (call.argument<Number>("position")!!).toInt()
    val dur: Int = (call.argument<Number>("duration")!!).toInt()
    val session = findDlnaSession(sessionId, result) ?: return
    session.updateMediaPosition(pos, dur)
    result.success(true)
  }

  /** Native 调用 DLNA 加载音频 */
  fun onDlnaMediaItemLoad(sessionId: Int,
                          uri: String,
                          title: String,
                          subTitle: String,
                          mediaType: String,
                          metaData: String,
                          isNext: Boolean) {
    // The lambda fills the map the plugin supplies and sends it from inside runOnUiThread, so the
    // Dart call is made wherever that method runs the lambda.
    getPlugin()!!.runOnUiThread { argMap ->
      argMap["sessionId"] = sessionId
      argMap["uri"] = uri
      argMap["title"] = title
      argMap["subTitle"] = subTitle
      argMap["metaData"] = metaData
      argMap["mediaType"] = mediaType
      argMap["isNext"] = isNext
      getPlugin()!!.channel?.invokeMethod("onDlnaMediaItemLoad", getPlugin()!!.map2jstr(argMap))
    }
  }

  /** Native 调用 DLNA 暂停音频 */
  fun onDlnaMediaPause(sessionId: Int) {
    notifyVoidMethod(sessionId, "onDlnaMediaPause")
  }

  /** Native 调用 DLNA 恢复音频 */
  fun onDlnaMediaPlay(sessionId: Int) {
    notifyVoidMethod(sessionId, "onDlnaMediaPlay")
  }

  /** Native 调用 DLNA 停止音频 */
  fun onDlnaMediaStop(sessionId: Int) {
    notifyVoidMethod(sessionId, "onDlnaMediaStop")
  }

  /** Native 调用 DLNA 播放点变更 */
  fun onDlnaMediaSeek(sessionId: Int, pos: Int) {
    getPlugin()!!.runOnUiThread { argMap ->
      argMap["sessionId"] = sessionId
      argMap["pos"] = pos
      getPlugin()!!.channel?.invokeMethod("onDlnaMediaSeek", getPlugin()!!.map2jstr(argMap))
    }
  }

  /** Native 调用 DLNA 播放媒体切换*/
  fun onDlnaMediaSwitch(sessionId: Int, switchType: String) {
    getPlugin()!!.runOnUiThread { argMap ->
      argMap["sessionId"] = sessionId
      argMap["switchType"] = switchType
      getPlugin()!!.channel?.invokeMethod("onDlnaMediaSwitch", getPlugin()!!.map2jstr(argMap))
    }
  }

  /** Native 调用 DLNA 播放更新音量  */
  fun onDlnaMediaVolume(sessionId: Int, volume: Int, mute: Boolean) {
    getPlugin()!!.runOnUiThread { argMap ->
      argMap["sessionId"] = sessionId
      argMap["volume"] = volume
      argMap["mute"] = mute
      getPlugin()!!.channel?.invokeMethod("onDlnaMediaVolume", getPlugin()!!.map2jstr(argMap))
    }
  }

  /** Native 调用 DLNA 元信息 */
  fun onDlnaMediaMetaData(sessionId: Int, url: String, title: String, album: String, artist: String, cover: ByteArray?) {
    getPlugin()!!.runOnUiThread { argMap ->
      argMap["sessionId"] = sessionId
      argMap["url"] = url
      argMap["title"] = title
      argMap["album"] = album
      argMap["artist"] = artist
      getPlugin()!!.channel?.invokeMethod("onDlnaMediaMetaData", getPlugin()!!.map2jstr(argMap))
      // The cover goes separately as raw bytes, after the text metadata. The first byte is
      // sessionId % 128: session 130 gives 2, and -1 gives -1, whose low byte
      // ByteArrayOutputStream.write stores as 0xFF. Sessions 5 and 133 therefore share the same
      // tag byte.
      if (cover != null) {
        val bao = ByteArrayOutputStream()
        bao.write(sessionId % 128) //省去session参数
        bao.write(cover)
        getPlugin()!!.channel?.invokeMethod("onAudioSetCover", bao.toByteArray())
      }
    }
  }

  /**
   * Shared by the pause, play and stop notices, which carry only the session id.
   */
  private fun notifyVoidMethod(sessionId: Int, funcName: String) {
    getPlugin()!!.runOnUiThread { argMap ->
      argMap["sessionId"] = sessionId
      getPlugin()!!.channel?.invokeMethod(funcName, getPlugin()!!.map2jstr(argMap))
    }
  }

  private fun findDlnaSession(sessionId: Int, result: MethodChannel.Result): DLNASession? {
    val session = SessionMgr.findSession(sessionId)
    // A null session also fails this check, so unknown ids and non-DLNA sessions both get the same
    // error answer.
    if (session !is DLNASession) {
      result.error("-1", "findDlnaSession: invalid args", null)
      return null
    }
    return session
  }

  companion object {
    private val TAG = javaClass.name
  }
}
