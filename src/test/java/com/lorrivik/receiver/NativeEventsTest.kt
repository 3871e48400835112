/*
 * Plays the native side of each protocol against the app: it calls the session callbacks that
 * native code would call for Google Cast, AirPlay and DLNA. It then checks the events that reach
 * the Dart side and the state of the decoders behind them. Events are read from the executor's
 * received calls. Because decoding runs on other threads, most checks wait in await until the
 * expected event or count shows up. Decoder internals such as codec, render surface, queues and
 * player volume are read through field, and private DLNA handlers are called through callback.
 */
package com.lorrivik.receiver

import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.view.Surface
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.control.dlna.DLNASession
import com.lorrivik.receiver.control.googlecast.GoogleSession
import com.lorrivik.receiver.decode.audio.PCMFrame
import com.lorrivik.receiver.decode.video.VideoConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.util.Queue

@RunWith(RobolectricTestRunner::class)
class NativeEventsTest : AppTestBase() {

    /**
     * The newest event with that name, waited for until at least one has arrived.
     */
    private fun event(name: String) = await { events(name).lastOrNull() }

    /**
     * Binary events carry a raw byte array rather than JSON, so they are read without parsing.
     */
    private fun bytes(name: String) = await { dart.receivedCalls.lastOrNull { it.method == name }?.arguments as ByteArray? }

    /**
     * Session type 1 gives a Google Cast session, as the cast shows.
     */
    private fun google() = SessionMgr.findSession(addSession(1)) as GoogleSession

    /**
     * Counts the video decoder's sync log lines for frames rendered (true) or not rendered
     * (false). These logs are the only outward sign of each frame's fate.
     */
    private fun rendered(render: Boolean) =
        ShadowLog.getLogsForTag("VideoDecoder").count { it.msg.startsWith("videoaudiosync") && it.msg.endsWith("render=$render") }

    private fun surface() = Surface(SurfaceTexture(0))

    @Test
    fun googleMirrorDecodesVideoAndAudio() {
        val written = mutableListOf<Int>()
        // Every buffer written to an AudioTrack is counted. The list is filled from the audio
        // thread, hence the lock. The listener is removed in finally so it does not outlive the
        // test.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _, data, _ -> synchronized(written) { written += data.size } }
        ShadowAudioTrack.addAudioDataListener(listener)
        try {
            val session = google()
            session.onMirrorLaunch()
            assertEquals(field(session, "sessionId"), event("onGoogleMirrorLaunch").getInt("sessionId"))
            // The codec info comes back as onUpdateVideoSize with the size and proto cast.
            session.onCodecInfo("h264", "aac", 1280, 720)
            val size = event("onUpdateVideoSize")
            assertEquals(listOf(1280, 720, "cast"), listOf(size.get("width"), size.get("height"), size.get("proto")))

            session.attachSurface(surface(), 1280, 720)
            session.onVideoPacket(ByteArray(64) { 1 }, 1_000, true)
            session.onVideoPacket(ByteArray(512) { 2 }, 2_000, false)
            session.onAudioPacket(ByteArray(256) { 3 }, 1_000)
            session.onAudioPacket(ByteArray(256) { 4 }, 2_000)
            // Waits until at least one frame has been rendered and some audio has been written.
            await { (rendered(true) >= 1 && synchronized(written) { written.isNotEmpty() }).takeIf { it } }

            val player = field(field(field(session, "decodeSession")!!, "audioDecoder")!!, "player")!!
            // Two frames are queued straight into the player so that stopping has something to
            // clear.
            repeat(2) { player.callback("postPacket", PCMFrame(ByteArray(8), 0, 0)) }
            session.onMirrorStop()
            assertTrue((field(player, "bufferQueue") as Queue<*>).isEmpty()) // no frame is left for the next start
            assertNotNull(event("onGoogleMirrorStop"))
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test
    fun googleCastEventsReachTheScreens() {
        val session = google()
        session.onCastReceiverLaunch()
        session.onCastReceiverStop()
        session.onCastReceiverVolume(0.25)
        session.onCastReceiverMute(true)
        session.onCastStop()
        session.onCastPlay()
        session.onCastPause()
        session.onCastSeek(12.5)
        session.onCastMediaVolume(0.75)
        session.onCastMediaMute(false)
        // The JSON has an escaped quote and an extra key. The event keeps title and subtitle with
        // the quote unescaped, and adds proto cast.
        session.onRetrieveVideoMetaInfo("""{"title":"Movie","subtitle":"Part \"2\"","other":"x"}""")
        // Events without values must each arrive exactly once.
        for (name in listOf("onGoogleCastReceiverLaunch", "onGoogleCastReceiverStop", "onGoogleCastStop", "onGoogleCastPlay", "onGoogleCastPause")) {
            assertNotNull(name, events(name).singleOrNull())
        }
        assertEquals(0.25, event("onGoogleCastReceiverVolume").getDouble("volume"), 0.0)
        assertTrue(event("onGoogleCastReceiverMute").getBoolean("mute"))
        assertEquals(12.5, event("onGoogleCastSeek").getDouble("pos"), 0.0)
        assertEquals(0.75, event("onGoogleCastMediaVolume").getDouble("volume"), 0.0)
        assertFalse(event("onGoogleCastMediaMute").getBoolean("mute"))
        val meta = event("onRetrieveVideoMetaInfo")
        assertEquals(listOf("Movie", "Part \"2\"", "cast"), listOf(meta.get("title"), meta.get("subtitle"), meta.get("proto")))
    }

    @Test
    fun googleMediaItemsAreImagesOrProbedForMetadata() {
        val session = google()
        // An image MIME type is recognised at once, and the call answers true.
        assertTrue(session.onCastMediaItemLoad("http://h/photo", "image/jpeg"))
        // With a generic MIME type, the .PNG ending, in upper case here, still marks the item as
        // an image.
        session.onCastMediaItemLoad("http://h/a/b.PNG", "application/octet-stream")
        ShadowMediaMetadataRetriever.addMetadata("http://h/song.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Song")
        ShadowMediaMetadataRetriever.addMetadata("http://h/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band")
        session.onCastMediaItemLoad("http://h/song.mp3", "audio/mpeg")

        val meta = event("onGoogleMediaMetaData")
        // Only the non-image item is probed for metadata, so exactly one event arrives. The album
        // is empty because none was given.
        assertEquals(listOf("http://h/song.mp3", "Song", "Band", ""), listOf(meta.get("url"), meta.get("title"), meta.get("artist"), meta.get("album")))
        assertEquals(1, events("onGoogleMediaMetaData").size)
        assertEquals(listOf(true, true, false), events("onGoogleCastMediaItemLoad").map { it.getBoolean("isImage") })

        plugin.googleReceiver.onGoogleMediaMetaData(130, "u", "t", "a", "r", byteArrayOf(9, 8))
        // Cover bytes get one byte in front, taken from the id: 130 modulo 128 gives 2.
        assertArrayEquals(byteArrayOf(2, 9, 8), bytes("onAudioSetCover"))
    }

    @Test
    fun airplayEventsReachTheScreens() {
        val session = addAirplay()
        val id = field(session, "sessionId")
        session.onSetup("iPhone", "iPhone14,2", "10.0.0.2", "123")
        assertEquals(listOf(id, "iPhone", "iPhone14,2", "10.0.0.2", "123"),
            event("onAirSetup").let { e -> listOf("sessionId", "deviceName", "deviceInfo", "remoteIp", "activeRemote").map { e.get(it) } })
        // onSetup creates the session's decode session.
        assertNotNull(field(session, "decodeSession"))

        session.onVideoSizeChanged(1920, 1080)
        assertEquals("airplay", event("onUpdateVideoSize").getString("proto"))
        session.onAudioProgress(30, 200)
        assertEquals(200, event("onAirAudioProgress").getInt("total"))
        session.onAudioSetCover(byteArrayOf(7))
        // The cover event's first byte is the session id modulo 128; the image bytes follow.
        assertArrayEquals(byteArrayOf((id as Int % 128).toByte(), 7), bytes("onAudioSetCover"))
        // A null cover sends nothing, so only the earlier cover event exists.
        session.callback("onAudioSetCover", null) // a track without a cover
        assertEquals(1, dart.receivedCalls.count { it.method == "onAudioSetCover" })
        session.onAudioMetadata("Band", "Song", "Album", true)
        assertEquals(listOf("Band", "Song", "Album", true, "airplay"),
            event("onAudioMetadata").let { e -> listOf("artist", "title", "album", "isPlaying", "proto").map { e.get(it) } })

        session.onNegotiationStart()
        session.onSetupMirror()
        // Mirror setup turns the shared mirror mode on, and audio cast setup turns it off again.
        assertTrue(SessionMgr.isCurMirrorMode)
        session.onSetupAudioCast()
        assertFalse(SessionMgr.isCurMirrorMode)
        session.onConnectionDestroy()
        session.onTearDownAudio()
        for (name in listOf("onAirNegotiationStart", "onAirSetupMirror", "onAirSetupAudioCast", "onAirConnectionDestroy", "onAirTearDownAudio")) {
            assertEquals(name, id, event(name).get("sessionId"))
        }

        session.onRaopNtpExit()
        session.onRaopNtpExit()
        // Two NTP exits give only one teardown event.
        assertEquals(1, events("onAirTearDown").size)
    }

    @Test
    fun badNetworkIsThrottledTo200Ms() {
        val session = addAirplay()
        // A bad-network report within 200 ms of the last one sent is dropped. Sleeping 250 ms lets
        // the third report through.
        session.onBadNetwork()
        session.onBadNetwork()
        assertEquals(1, events("onAirBadNetwork").size)
        Thread.sleep(250) // the session reads the wall clock
        session.onBadNetwork()
        assertEquals(2, events("onAirBadNetwork").size)
    }

    @Test
    fun dlnaEventsReachTheScreens() {
        // Session type 3 gives a DLNA session, started on port 49152.
        val session = SessionMgr.findSession(addSession(3, "port" to 49152)) as DLNASession
        val didl = "<DIDL-Lite><item><dc:title>Clip</dc:title><dc:description>Trip</dc:description>" +
            "<upnp:class>object.item.videoItem</upnp:class></item></DIDL-Lite>"
        ShadowMediaMetadataRetriever.addMetadata("http://h/clip.mp4", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged")
        ShadowMediaMetadataRetriever.addMetadata("http://h/next.mp4", MediaMetadataRetriever.METADATA_KEY_TITLE, "Next")
        // handleNextUri answers 0 and loads its URI as the next item.
        assertEquals(0, session.callback("handleNextUri", "http://h/next.mp4", didl))
        session.callback("handleSetUri", "http://h/clip.mp4", didl)
        val loads = await { events("onDlnaMediaItemLoad").takeIf { it.size == 2 } }
        // The next URI loads with isNext true and the set URI with isNext false. The set item's
        // DIDL gives title Clip, subTitle Trip and mediaType video.
        assertEquals(listOf(true, false), loads.map { it.getBoolean("isNext") })
        assertEquals(listOf("Clip", "Trip", "video"), loads[1].let { e -> listOf("title", "subTitle", "mediaType").map { e.get(it) } })
        // The title probed from the file arrives as its own metadata event and does not replace
        // the DIDL title in the load event.
        assertEquals("Tagged", event("onDlnaMediaMetaData").getString("title"))
        ShadowMediaMetadataRetriever.addMetadata("http://h/pic.jpg", MediaMetadataRetriever.METADATA_KEY_TITLE, "Pic")
        // Neither the next item nor this image item is probed, so only one metadata event arrives
        // in all.
        session.callback("handleSetUri", "http://h/pic.jpg", "<upnp:class>object.item.imageItem</upnp:class>")

        session.callback("handleStop")
        session.callback("handlePlay", 1)
        session.callback("handlePause")
        session.callback("handleSeek", 42)
        session.callback("handleNext")
        session.callback("handlePrevious")
        session.callback("handleSetVolume", 30)
        session.callback("handleSetMute", true)
        for (name in listOf("onDlnaMediaStop", "onDlnaMediaPlay", "onDlnaMediaPause")) assertNotNull(events(name).singleOrNull())
        assertEquals(42, event("onDlnaMediaSeek").getInt("pos"))
        assertEquals(listOf("next", "prev"), events("onDlnaMediaSwitch").map { it.getString("switchType") })
        // Volume and mute always arrive together. Setting volume 30 reports mute false, then
        // setting mute reports the kept volume 30 with mute true.
        assertEquals(listOf("30 false", "30 true"), events("onDlnaMediaVolume").map { "${it.getInt("volume")} ${it.getBoolean("mute")}" })
        assertEquals(1, events("onDlnaMediaMetaData").size)
    }

    @Test
    fun didlMetadataRules() {
        val session = SessionMgr.findSession(addSession(3, "port" to 49152)) as DLNASession
        // A title in a complete tag pair is read. The description whose closing tag is missing
        // gives an empty subTitle.
        session.callback("handleNextUri", "u1", "<dc:title>Only title</dc:title><dc:description>broken")
        // With the title left unclosed, both title and subTitle come out empty, even though the
        // description tags are complete.
        session.callback("handleNextUri", "u2", "<dc:title>broken <dc:description>d</dc:description>")
        // Where two classes appear, image and audio give image, and audio and video give audio.
        session.callback("handleNextUri", "u3", "object.item.imageItem object.item.audioItem")
        session.callback("handleNextUri", "u4", "object.item.audioItem object.item.videoItem")
        // Empty DIDL gives empty text and the unknown media type.
        session.callback("handleNextUri", "u5", "")
        val loads = await { events("onDlnaMediaItemLoad").takeIf { it.size == 5 } }
        assertEquals(listOf("Only title", "", "", "", ""), loads.map { it.getString("title") })
        assertEquals(listOf("", "", "", "", ""), loads.map { it.getString("subTitle") })
        assertEquals(listOf("unknown", "unknown", "image", "audio", "unknown"), loads.map { it.getString("mediaType") })
    }

    @Test
    fun trialTimeUpMutesAudioAndStopsRendering() {
        val session = addAirplay()
        session.onSetup("iPhone", "m", "10.0.0.2", "1")
        session.onSetupMirror()
        session.attachSurface(surface(), 1280, 720)
        val player = field(field(field(session, "decodeSession")!!, "audioDecoder")!!, "player")!!

        // While trial time is up, frames leave the decoder without being rendered and the player's
        // volume drops to 0.
        assertEquals(true, call("setTrialTimeUp", "flag" to true).value)
        // A frame leaves the codec when the next packet goes in.
        session.onVideoPacket(ByteArray(64) { 1 }, 1_000, false)
        session.onVideoPacket(ByteArray(64) { 2 }, 2_000, false)
        session.onAudioPacket(ByteArray(256) { 1 }, 1_000)
        await { (rendered(false) >= 1 && field(player, "volume") == 0.0).takeIf { it } }
        assertEquals(0, rendered(true))

        // Clearing the flag brings rendering back and sets the volume to 1.0.
        call("setTrialTimeUp", "flag" to false)
        session.onVideoPacket(ByteArray(64) { 3 }, 3_000, false)
        session.onVideoPacket(ByteArray(64) { 4 }, 4_000, false)
        session.onAudioPacket(ByteArray(256) { 1 }, 2_000)
        await { (rendered(true) >= 1 && field(player, "volume") == 1.0).takeIf { it } }
        session.onTearDown()
    }

    @Test
    fun lowQualityDevicesUseTheSoftwareDecoder() {
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
            .setProfileLevels(arrayOf()).setColorFormats(intArrayOf()).build()
        // Two AVC decoders are offered: a vendor one and the OMX.google software one.
        for (name in listOf("c2.vendor.avc.decoder", "OMX.google.h264.decoder")) {
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(caps).build())
        }
        assertEquals(true, call("setLowQualityDevice", "flag" to true).value)
        val session = google()
        session.onMirrorLaunch()
        session.attachSurface(surface(), 1280, 720)
        val codec = field(field(field(session, "decodeSession")!!, "videoDecoder")!!, "codec") as MediaCodec
        // With the low-quality flag set, the software decoder is chosen even though a vendor
        // decoder is offered.
        assertEquals("OMX.google.h264.decoder", codec.name)
        session.onMirrorStop()
    }

    @Test
    fun videoDecoderSwitchesFormatOnlyWhenItChanges() {
        val session = google()
        session.onMirrorLaunch()
        val decoder = field(field(session, "decodeSession")!!, "videoDecoder")!!
        session.onCodecInfo("vp8", "aac", 640, 480)
        assertEquals(MediaFormat.MIMETYPE_VIDEO_VP8, (field(decoder, "videoConfig") as VideoConfig).videoFormat)
        // Before any surface is attached, the format is stored but no codec exists.
        assertEquals(null, field(decoder, "codec"))

        session.attachSurface(surface(), 1280, 720)
        val first = field(decoder, "codec")
        session.onCodecInfo("vp8", "aac", 640, 480)
        // The same codec info again keeps the same codec object.
        assertTrue(first === field(decoder, "codec"))
        session.onCodecInfo("h264", "opus", 640, 480)
        // A new video format replaces the codec.
        assertFalse(first === field(decoder, "codec"))
        session.onCodecInfo("av1", "", 640, 480)
        // The name av1 ends up as AVC in the video config.
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, (field(decoder, "videoConfig") as VideoConfig).videoFormat)
        session.onMirrorStop()
        session.onVideoPacket(ByteArray(4), 0, false)
        // After the stop, incoming packets are not queued.
        assertEquals(0, (field(decoder, "dataQueue") as Queue<*>).size)
    }
}
