/*
 * Tests session handling through the channel. addSession creates a Google Cast, AirPlay or DLNA
 * session from type 1, 2 or 3, and each test checks three things: the id it returns, the line
 * logged under tag receiver-native, and what SessionMgr then holds. The expected ids show the
 * numbering: it starts at 1 and goes up with each successful add, a failed add (-1) takes no id,
 * and after sessionRemoveAll it starts again at 1. Control calls name their session by sessionId
 * and answer errorCode "-1" when that session is missing or belongs to another protocol.
 */
package com.lorrivik.receiver

import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.control.airplay.AirplaySession
import com.lorrivik.receiver.control.dlna.DLNASession
import com.lorrivik.receiver.control.googlecast.GoogleSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SessionsChannelTest : AppTestBase() {

    /** What the native stand-in was called with, newest last. */
    private fun native() = ShadowLog.getLogsForTag("receiver-native").map { it.msg }

    /**
     * Adds a type 1 (Google Cast) session; the native start line that follows lists ip,
     * deviceName, modelName, uuid and port in that order.
     */
    private fun addGoogle() = addSession(1, "ip" to "10.0.0.5", "deviceName" to "TV", "modelName" to "M1",
        "uuid" to "u-1", "port" to 8009)

    /**
     * Adds a type 3 (DLNA) session; unknownTypesAndMissingFieldsStartNothing shows that port 0
     * starts no native server, so the nonzero port here is needed for the start line.
     */
    private fun addDlna() = addSession(3, "friendlyName" to "TV", "uuid" to "u-3", "port" to 49152)

    @Test
    fun sessionAddStartsEachProtocolsServer() {
        assertEquals(1, addGoogle())
        assertEquals("google startNative 10.0.0.5 TV M1 u-1 8009", native().last())
        // Type 2 is AirPlay; its native start line carries raopPort, maxVideoWidth,
        // maxVideoHeight, maxFps, name and macAddress in that order.
        assertEquals(2, addSession(2, "raopPort" to 7000, "maxVideoWidth" to 1920, "maxVideoHeight" to 1080,
            "maxFps" to 30, "name" to "TV", "macAddress" to "AA:BB"))
        assertEquals("airplay start 7000 1920 1080 30 TV AA:BB", native().last())
        assertEquals(3, addDlna())
        assertEquals("dlna startNative u-3 TV 49152", native().last())
        // Each id maps to the session class for its type number: 1 to GoogleSession, 2 to
        // AirplaySession, 3 to DLNASession.
        assertTrue(SessionMgr.findSession(1) is GoogleSession && SessionMgr.findSession(2) is AirplaySession &&
            SessionMgr.findSession(3) is DLNASession)
    }

    @Test
    fun unknownTypesAndMissingFieldsStartNothing() {
        // Types 0 and 4 are outside 1..3, so they answer -1 and use up no id; the next add still
        // gets 1.
        assertEquals(-1, addSession(0))
        assertEquals(-1, addSession(4))
        // The count is taken after the failed adds, so only the two adds below are measured.
        val before = native().size
        // An empty deviceName here, and port 0 on the next line, still create a session and return
        // ids 1 and 2, but neither starts the native server, so the log size stays the same.
        assertEquals(1, addSession(1, "ip" to "10.0.0.5", "deviceName" to "", "modelName" to "M1", "uuid" to "u", "port" to 8009))
        assertEquals(2, addSession(3, "friendlyName" to "TV", "uuid" to "u-3", "port" to 0))
        assertEquals(before, native().size)
    }

    @Test
    fun switchRemoveAndRemoveAll() {
        val google = addGoogle()
        val dlna = addDlna()
        // Switching makes the DLNA session current, which is why removing it below also leaves
        // currentSession null.
        assertEquals(true, call("sessionSwitch", "sessionId" to dlna).value)
        assertTrue(SessionMgr.currentSession is DLNASession)

        // Removing a session logs its native stop and then drops it from SessionMgr.
        assertEquals(true, call("sessionRemove", "sessionId" to dlna).value)
        assertEquals("dlna stopNative", native().last())
        assertNull(SessionMgr.findSession(dlna))
        assertNull(SessionMgr.currentSession)

        // Only the Google session is left, so its stop is the last native line; the next add
        // returning 1 shows the id counter starts over.
        assertEquals(true, call("sessionRemoveAll").value)
        assertEquals("google stopNative", native().last())
        assertNull(SessionMgr.findSession(google))
        assertEquals(1, addDlna())
    }

    @Test
    fun googleControlsReachTheNativeSession() {
        // Each Google control produces exactly one native call, with the arguments printed in the
        // order they were passed; only googleUpdateVolume is also checked to answer true.
        val id = addGoogle()
        call("googleStopMirror", "sessionId" to id)
        assertEquals("google stopMirrorNative", native().last())
        call("googleStopCast", "sessionId" to id)
        assertEquals("google stopCastNative", native().last())
        call("googleUpdateMediaState", "sessionId" to id, "state" to "PLAYING")
        assertEquals("google updateMediaStateNative PLAYING", native().last())
        call("googleUpdateMediaPosition", "sessionId" to id, "position" to 12, "duration" to 300.5)
        assertEquals("google updateMediaPositionNative 12 300.5", native().last())
        assertEquals(true, call("googleUpdateVolume", "sessionId" to id, "volume" to 0.5, "mute" to true).value)
        assertEquals("google updateVolumeNative 0.5 true", native().last())
    }

    @Test
    fun dlnaControlsAreReadBackByTheNativeRenderer() {
        val id = addDlna()
        // callback is the path the native renderer uses to read values; before any update the
        // volume reads 80.
        val session = SessionMgr.findSession(id)!!
        fun get(name: String) = session.callback(name)
        assertEquals(80, get("getVolume"))

        // The values set here come back unchanged through callback: volume 35, mute true, state
        // PAUSED_PLAYBACK, position 61, duration 240.
        call("dlnaUpdateVolume", "sessionId" to id, "volume" to 35, "mute" to true)
        call("dlnaUpdateMediaState", "sessionId" to id, "state" to "PAUSED_PLAYBACK")
        assertEquals(true, call("dlnaUpdateMediaPosition", "sessionId" to id, "position" to 61, "duration" to 240).value)
        assertEquals(listOf(35, true, "PAUSED_PLAYBACK", 61, 240),
            listOf("getVolume", "getMute", "getTransportState", "getPlayPosition", "getDuration").map { get(it) })
    }

    @Test
    fun airplayMusicControlAddressComesFromTheNativeSide() {
        // Only raopPort and name are given, and a session is still created; addDacpInfo is then
        // called directly, in the way the native side reports the address.
        val id = addSession(2, "raopPort" to 7000, "name" to "TV")
        val session = SessionMgr.findSession(id) as AirplaySession
        session.addDacpInfo("10.0.0.9", 3689)
        // The reply is a JSON object with the host under key "0" and the port under key "1", the
        // port given as a string.
        val info = json(call("airGetMusicControlAddInfo", "sessionId" to id))
        assertEquals("10.0.0.9", info.getString("0"))
        assertEquals("3689", info.getString("1"))
    }

    @Test
    fun controlsOfAMissingOrOtherSessionAnswerError() {
        val google = addGoogle()
        val dlna = addDlna()
        // Five different failures: a Google control on a DLNA id, an id that was never added (42),
        // a DLNA control on a Google id, no sessionId at all, and an AirPlay query on a Google id.
        for (reply in listOf(
            call("googleStopCast", "sessionId" to dlna),
            call("googleUpdateVolume", "sessionId" to 42, "volume" to 1, "mute" to false),
            call("dlnaUpdateMediaState", "sessionId" to google, "state" to "STOPPED"),
            call("dlnaUpdateVolume", "volume" to 1, "mute" to false),
            call("airGetMusicControlAddInfo", "sessionId" to google),
        )) {
            assertEquals("-1", reply.errorCode)
        }
    }
}
