/*
 * Connects a Flutter method channel to the Google Cast receiver side: calls coming in from Dart
 * start or stop DNS-SD advertising or push playback state into a native session, and native
 * session callbacks are sent back to Dart as channel calls. Each inbound session method looks up
 * the id in SessionMgr, requires a GoogleSession, calls one native method and answers success, or
 * answers an error when no such session exists. Each outbound callback runs on the UI thread
 * through the plugin's runOnUiThread, fills the map it is handed and sends the string built by
 * map2jstr. One DNS-SD controller is created lazily and shared by init and unregister.
 */
package com.lorrivik.receiver

import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.control.googlecast.DNSSDCtrl
import com.lorrivik.receiver.control.googlecast.GoogleSession
import com.lorrivik.receiver.utils.Logger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream

class ReceiverDelegateGoogle(plugin: ReceiverPluginBase) : ReceiverDelegate(plugin) {
    companion object {
        /**
         * Inside a companion object javaClass is the companion's own class, so this tag is that
         * class's name.
         */
        private val TAG = javaClass.name
    }

    /**
     * Stays null until the first init; unregister before then does nothing because of the safe
     * call.
     */
    private var dnssdCtrl: DNSSDCtrl? = null

    /**
     * deviceName, modelName and uuid are required, and a missing one throws NullPointerException
     * through !! before anything is registered. A missing port becomes 0.
     */
    fun method_googleDnssdInit(call: MethodCall, result: MethodChannel.Result) {
        Logger.d(TAG,"method_googleDnssdInit")
        val deviceName = call.argument<String>("deviceName")!!
        val modelName = call.argument<String>("modelName")!!
        val uuid = call.argument<String>("uuid")!!
        val port = call.argument<Int>("port")?:0

        val context = getPlugin()!!.applicationContext!!
        // Repeated init calls reuse the existing controller and call register on it again instead
        // of building a second one.
        dnssdCtrl = dnssdCtrl ?: DNSSDCtrl(context)
        dnssdCtrl!!.register(uuid, deviceName, modelName, port)
        result.success(true)
    }

    fun method_googleDnssdUnregister(call: MethodCall, result: MethodChannel.Result) {
        dnssdCtrl?.unregister()
        result.success(true)
    }

    fun method_googleStopMirror(call: MethodCall, result: MethodChannel.Result) {
        Logger.d(TAG,"method_googleStopMirror")
        val sessionId = call.argument<Int>("sessionId")
        // A missing sessionId is looked up as -1. When the lookup fails, the error has already
        // been sent, so returning here keeps result from being answered twice.
        val s = findGoogleSession(sessionId?:-1, result)?:return
        s.stopMirrorNative()
        result.success(true)
    }

    fun method_googleStopCast(call: MethodCall, result: MethodChannel.Result) {
        val sessionId = call.argument<Int>("sessionId")
        val s = findGoogleSession(sessionId?:-1, result)?:return
        s.stopCastNative()
        result.success(true)
    }

    fun method_googleUpdateMediaState(call: MethodCall, result: MethodChannel.Result) {
        val sessionId = call.argument<Int>("sessionId")
        // state is read before the session lookup, so a missing state throws even when the session
        // id is also invalid.
        val state = call.argument<String>("state")!!
        val s = findGoogleSession(sessionId?:-1, result)?:return
        s.updateMediaStateNative(state)
        result.success(true)
    }

    fun method_googleUpdateMediaPosition(call: MethodCall, result: MethodChannel.Result) {
        val sessionId = call.argument<Int>("sessionId")
        // Reading the values as Number accepts both integer and floating values from the channel
        // before they are widened to Double.
        val position = call.argument<Number>("position")!!.toDouble()
        val duration = call.argument<Number>("duration")!!.toDouble()
        val s = findGoogleSession(sessionId?:-1, result)?:return
        s.updateMediaPositionNative(position, duration)
        result.success(true)
    }

    fun method_googleUpdateVolume(call: MethodCall, result: MethodChannel.Result) {
        val sessionId = call.argument<Int>("sessionId")
        val volume = call.argument<Number>("volume")!!.toDouble()
        // mute is required, and a missing value throws before the lookup. A missing volume throws
        // on the line above.
        val mute = call.argument<Boolean>("mute")!!
        val s = findGoogleSession(sessionId?:-1, result)?:return
        s.updateVolumeNative(volume, mute)
        result.success(true)
    }

    fun onGoogleMirrorLaunch(sessionId:Int) {
        notifyVoidMethod(sessionId, "onGoogleMirrorLaunch")
    }

    fun onGoogleMirrorStop(sessionId:Int) {
        notifyVoidMethod(sessionId, "onGoogleMirrorStop")
    }

    fun onGoogleCastReceiverLaunch(sessionId:Int) {
        notifyVoidMethod(sessionId, "onGoogleCastReceiverLaunch")
    }

    fun onGoogleCastReceiverStop(sessionId:Int) {
        notifyVoidMethod(sessionId, "onGoogleCastReceiverStop")
    }

    fun onGoogleCastReceiverVolume(sessionId:Int, volume:Double) {
        // The map reaches Dart only as the map2jstr string. If channel is null, the event is
        // dropped with no error.
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            argMap.put("volume", volume)
            getPlugin()!!.channel?.invokeMethod("onGoogleCastReceiverVolume", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun onGoogleCastReceiverMute(sessionId:Int, mute:Boolean) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            argMap.put("mute", mute)
            getPlugin()!!.channel?.invokeMethod("onGoogleCastReceiverMute", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun onGoogleCastMediaItemLoad(sessionId:Int, url:String, contentType:String, isImage:Boolean) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            argMap.put("url", url)
            argMap.put("contentType", contentType)
            argMap.put("isImage", isImage)
            getPlugin()!!.channel?.invokeMethod("onGoogleCastMediaItemLoad", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun onGoogleMediaMetaData(sessionId:Int, url:String,
                              title: String,
                              album: String,
                              artist:String,
                              cover:ByteArray?) {
        // The text fields go out first in one call, and a non-null cover follows as a second call
        // with raw bytes. A null cover sends only the metadata.
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            argMap.put("url", url)
            argMap.put("title", title)
            argMap.put("album", album)
            argMap.put("artist", artist)
            getPlugin()!!.channel?.invokeMethod("onGoogleMediaMetaData", getPlugin()!!.map2jstr(argMap))
            if (cover != null) {
                // The payload is one prefix byte followed by the unchanged cover bytes. For
                // example, sessionId 130 gives 130 % 128 = 2. For sessionId -1, Kotlin's % keeps
                // the sign, so the result is -1, and write keeps only the low eight bits, giving
                // 255.
                val imgBytes = ByteArrayOutputStream().also {
                    // first byte is the session id modulo 128
                    it.write(sessionId % 128)
                    it.write(cover)
                }.toByteArray()
                getPlugin()!!.channel?.invokeMethod("onAudioSetCover", imgBytes)
            }
        }
    }

    fun onGoogleCastStop(sessionId:Int) {
        notifyVoidMethod(sessionId, "onGoogleCastStop")
    }

    fun onGoogleCastPlay(sessionId:Int) {
        notifyVoidMethod(sessionId, "onGoogleCastPlay")
    }

    fun onGoogleCastPause(sessionId:Int) {
        notifyVoidMethod(sessionId, "onGoogleCastPause")
    }

    fun onGoogleCastSeek(sessionId:Int, pos:Double) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            argMap.put("pos", pos)
            getPlugin()!!.channel?.invokeMethod("onGoogleCastSeek", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun onGoogleCastMediaVolume(sessionId:Int, volume:Double) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            argMap.put("volume", volume)
            getPlugin()!!.channel?.invokeMethod("onGoogleCastMediaVolume", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun onGoogleCastMediaMute(sessionId:Int, mute:Boolean) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            argMap.put("mute", mute)
            getPlugin()!!.channel?.invokeMethod("onGoogleCastMediaMute", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun onRetrieveVideoMetaInfo(sessionId:Int, title:String, subtitle:String) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            argMap.put("title", title)
            argMap.put("subtitle", subtitle)
            // A fixed proto value of "cast" is added to the title and subtitle.
            argMap.put("proto", "cast")
            getPlugin()!!.channel?.invokeMethod("onRetrieveVideoMetaInfo", getPlugin()!!.map2jstr(argMap))
        }
    }

    /**
     * Shared by the callbacks whose only argument is the session id. funcName becomes the Dart
     * method name exactly as given.
     */
    private fun notifyVoidMethod(sessionId:Int, funcName:String) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap.put("sessionId", sessionId)
            getPlugin()!!.channel?.invokeMethod(funcName, getPlugin()!!.map2jstr(argMap))
        }
    }

    /**
     * Any session that is missing or of another type answers result with code "-1" and returns
     * null. Callers must then stop without calling result again.
     */
    private fun findGoogleSession(sessionId:Int, result: MethodChannel.Result): GoogleSession? {
        val s = SessionMgr.findSession(sessionId)
        if (s is GoogleSession) {
            return s
        }
        result.error("-1", "findGoogleSession: invalid args", null)
        return null
    }
}
