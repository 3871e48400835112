/*
 * Connects the Flutter method channel to the AirPlay receiver. Incoming method_ calls set up and
 * tear down DNS-SD advertising through DNSSDController, or read state from an AirplaySession found
 * via SessionMgr, and each one answers through its MethodChannel.Result. The callOn methods run
 * the other way and push session events to Dart. Each of them posts work through the plugin's
 * runOnUiThread, fills the map it receives, and invokes a named channel method with that map
 * serialized to a JSON string. Cover art is the exception: it is sent as raw bytes.
 */
package com.lorrivik.receiver

import com.lorrivik.receiver.control.Session
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.control.airplay.AirplaySession
import com.lorrivik.receiver.control.airplay.DNSSDController
import com.lorrivik.receiver.utils.Logger
import com.google.gson.Gson
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream

class ReceiverDelegateAirplay(plugin: ReceiverPluginBase) : ReceiverDelegate(plugin) {
    fun method_airDnssdInit(call: MethodCall, result: MethodChannel.Result) {
        val deviceName = call.argument<String>("deviceName")
        val fakeMacAddr = call.argument<String>("fakeMacAddr")
        // Both arguments and the plugin's application context are force-unwrapped, so each must be
        // present or this throws before the result is answered.
        DNSSDController.init(getPlugin()!!.applicationContext!!, deviceName!!, fakeMacAddr!!)
        result.success(true)
    }

    fun method_airDnssdRegisterAirplay(call: MethodCall, result: MethodChannel.Result) {
        val port = call.argument<Int>("port")
        // The port must be supplied; the call replies true once DNSSDController returns.
        DNSSDController.registerAirplay(port!!)
        result.success(true)
    }

    fun method_airDnssdRegisterRaop(call: MethodCall, result: MethodChannel.Result) {
        val port = call.argument<Int>("port")
        DNSSDController.registerRaop(port!!)
        result.success(true)
    }

    /**
     * Takes no arguments and replies true after unregistering.
     */
    fun method_airDnssdUnregister(call: MethodCall, result: MethodChannel.Result) {
        DNSSDController.unregister()
        result.success(true)
    }

    fun method_airGetMusicControlAddInfo(call: MethodCall, result: MethodChannel.Result) {
        val sessionId = call.argument<Int>("sessionId")
        Logger.d(TAG, "getMusicControlAddInfo $sessionId")
        // A missing sessionId becomes -1 and goes through the same lookup. If no AirplaySession
        // matches, findAirSession has already sent the error reply, so the method just returns.
        val s = findAirSession(sessionId ?: -1, result) ?: return
        result.success(map2jstr(s.getMusicControlAddrInfo()))
    }

    /// callbacks
    fun callOnSetup(sessionId: Int, deviceName: String, deviceModel: String, remoteIp: String, activeRemote: String) {
        // The plugin's runOnUiThread hands the block a map to fill. Because channel is called with
        // ?., no event is sent while the channel is null.
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            argMap["deviceName"] = deviceName
            argMap["deviceInfo"] = deviceModel
            argMap["remoteIp"] = remoteIp
            argMap["activeRemote"] = activeRemote
            getPlugin()!!.channel?.invokeMethod("onAirSetup", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnVideoSizeChanged(sessionId: Int, width: Int, height: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            argMap["width"] = width
            argMap["height"] = height
            // The event name has no onAir prefix, so proto marks which receiver sent the size.
            argMap["proto"] = "airplay"
            getPlugin()!!.channel?.invokeMethod("onUpdateVideoSize", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnAudioProgress(sessionId: Int, progress: Int, total: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            argMap["progress"] = progress
            argMap["total"] = total
            getPlugin()!!.channel?.invokeMethod("onAirAudioProgress", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnAudioSetCover(sessionId: Int, cover: ByteArray?) {
        // Without a cover nothing is sent, as for Google Cast and DLNA.
        if (cover == null) {
            return
        }
        getPlugin()!!.runOnUiThread { _ ->
            // first byte carries the session id, the rest is the raw cover image
            val os = ByteArrayOutputStream()
            // ByteArrayOutputStream.write(int) keeps only the low byte, and % 128 limits
            // non-negative ids to 0..127. Session 130 is therefore sent as 2, the same byte as
            // session 2.
            os.write(sessionId % 128)
            os.write(cover)
            getPlugin()!!.channel?.invokeMethod("onAudioSetCover", os.toByteArray())
        }
    }

    fun callOnAudioMetadata(sessionId: Int, artist: String, title: String, album: String, isPlaying: Boolean) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            argMap["artist"] = artist
            argMap["title"] = title
            argMap["album"] = album
            argMap["isPlaying"] = isPlaying
            // As with the video size event, proto tags the source of this shared onAudioMetadata
            // event.
            argMap["proto"] = "airplay"
            getPlugin()!!.channel?.invokeMethod("onAudioMetadata", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnNegotiationStart(sessionId: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            getPlugin()!!.channel?.invokeMethod("onAirNegotiationStart", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnSetupMirror(sessionId: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            getPlugin()!!.channel?.invokeMethod("onAirSetupMirror", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnSetupAudioCast(sessionId: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            getPlugin()!!.channel?.invokeMethod("onAirSetupAudioCast", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnConnectionDestroy(sessionId: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            getPlugin()!!.channel?.invokeMethod("onAirConnectionDestroy", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnTearDownAudio(sessionId: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            getPlugin()!!.channel?.invokeMethod("onAirTearDownAudio", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnTearDown(sessionId: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            getPlugin()!!.channel?.invokeMethod("onAirTearDown", getPlugin()!!.map2jstr(argMap))
        }
    }

    fun callOnBadNetwork(sessionId: Int) {
        getPlugin()!!.runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            getPlugin()!!.channel?.invokeMethod("onAirBadNetwork", getPlugin()!!.map2jstr(argMap))
        }
    }

    private fun findAirSession(sessionId: Int, result: MethodChannel.Result): AirplaySession? {
        val session: Session? = SessionMgr.findSession(sessionId)
        // A null from findSession also fails the !is check, so a missing session and a session of
        // another kind get the same "-1" error reply.
        if (session !is AirplaySession) {
            result.error("-1", "findAirSession: invalid args", null)
            return null
        }
        return session
    }

    /**
     * Unlike the callbacks, which use the plugin's map2jstr, this builds a new Gson for each call
     * and serves only the method replies.
     */
    private fun map2jstr(map: Map<String, Any>): String {
        val json = Gson()
        return json.toJson(map)
    }

    companion object {
        /**
         * Inside the companion object javaClass refers to the companion's own class, so the tag is
         * that class's name.
         */
        private val TAG = javaClass.name
    }
}
