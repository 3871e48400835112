/*
 * Drives the channel's device and view handlers from the Dart side and checks what the app reports
 * or changes. The handlers cover the device type (UI mode, leanback feature, screen size), build
 * flags and system switches, the local address, the keep-screen-on flag, the store link, daily log
 * files, the video platform view and preview textures. Each test runs on a freshly started app
 * from AppTestBase. Several tests end by detaching the plugin from its activity or engine, to
 * check that calls then fail with code -1.
 */
package com.lorrivik.receiver

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.provider.Settings
import android.view.Surface
import android.view.SurfaceView
import android.view.ViewGroup
import android.view.WindowManager
import com.rennerix.framework.utils.LogUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSurfaceView
import java.io.File
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DeviceChannelTest : AppTestBase() {

    /** An AirPlay session whose native side has set up a connection: its decoder runs. */
    private fun airplaySetUp() = addAirplay().apply { onSetup("phone", "model", "10.0.0.2", "1") }

    @Test
    fun deviceTypeFollowsUiModeFeatureAndDiagonal() {
        // With no qualifiers set, the default screen counts as mobile.
        assertEquals(true, json(call("getDeviceType")).getBoolean("isMobile"))

        RuntimeEnvironment.setQualifiers("w600dp-h960dp-xhdpi") // 1200 x 1920 px at 320 dpi: a 7.1 inch diagonal
        assertEquals(true, json(call("getDeviceType")).getBoolean("isTablet"))

        // Car mode counts as TV and wins over the tablet-sized screen set just above. The raw mode
        // type is echoed back under uiMode.
        val uiMode = shadowOf(activity.getSystemService(android.app.UiModeManager::class.java))
        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_CAR)
        val tv = json(call("getDeviceType"))
        assertTrue(tv.getBoolean("isTv") && !tv.getBoolean("isTablet") && !tv.getBoolean("isMobile"))
        assertEquals(Configuration.UI_MODE_TYPE_CAR, tv.getInt("uiMode"))

        uiMode.setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL)
        // Back in normal mode, the leanback feature alone makes the device a TV.
        shadowOf(activity.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        assertTrue(json(call("getDeviceType")).getBoolean("isTv"))
    }

    @Test
    fun buildConfigSwitchesAndAudio() {
        val config = json(call("getBuildConfig"))
        assertEquals("normalgp", config.getString("flavor"))
        // Neither the debug flag nor the internal flag is set in this build.
        assertFalse(config.getBoolean("debug") || config.getBoolean("internal"))

        // autoRotate follows the system accelerometer-rotation setting: 1 reads as true and 0 as
        // false.
        Settings.System.putInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        assertTrue(json(call("getSysSwitch", "fnKey" to "autoRotate")).getBoolean("value"))
        Settings.System.putInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        assertFalse(json(call("getSysSwitch", "fnKey" to "autoRotate")).getBoolean("value"))
        // A key the handler does not know answers true rather than an error.
        assertTrue(json(call("getSysSwitch", "fnKey" to "other")).getBoolean("value"))

        // Nothing has played, and the check still answers false.
        assertFalse(json(call("checkIfAudioStopped")).getBoolean("value"))
    }

    @Test
    fun localIpIsASiteLocalAddressPreferring192() {
        val ip = json(call("getLocalIp")).getString("ip")
        // Builds the same candidate list the handler chooses from: every non-loopback, site-local
        // address of every interface.
        val siteLocal = NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filter { !it.isLoopbackAddress && it.isSiteLocalAddress }.map { it.hostAddress }
        // A host with no site-local address gets an empty string, not an error.
        if (siteLocal.isEmpty()) {
            assertEquals("", ip)
        } else {
            assertTrue(ip in siteLocal)
            // Checks the preference for 192: if any candidate starts with 192 the answer must too,
            // and if none does it cannot.
            assertEquals(siteLocal.any { it.startsWith("192") }, ip.startsWith("192"))
        }
    }

    @Test
    fun wakeLockKeepsTheScreenOn() {
        // Reads only the keep-screen-on bit, so other window flags cannot disturb the check.
        val flags = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON }
        assertEquals(true, call("setWakeLockEnabled", "enabled" to true).value)
        assertTrue(flags() != 0)
        call("setWakeLockEnabled", "enabled" to false)
        assertEquals(0, flags())

        // With no activity attached, the call still answers true.
        plugin.onDetachedFromActivity()
        assertEquals(true, call("setWakeLockEnabled", "enabled" to true).value)
    }

    @Test
    fun goMarketOpensTheStoreOrTheWeb() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // With checkActivities on, starting an intent that nothing resolves fails, so the resolve
        // infos below decide which link can open.
        app.checkActivities(true)
        val store = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("market://details?id=com.delta.airplayreceiver"))
            .setPackage("com.android.vending")
        val web = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://play.google.com/store/apps/details?id=com.delta.airplayreceiver"))
        // Both the store intent and the web intent are made resolvable. With both present, the
        // store one is started.
        for ((intent, pkg) in listOf(store to "com.android.vending", web to "browser")) {
            shadowOf(activity.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = pkg; name = "Main" }
            })
        }
        assertEquals(true, call("goMarket").value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.delta.airplayreceiver", started.dataString)
        assertEquals("com.android.vending", started.`package`)

        // Once the store app no longer resolves the store intent, the web link is started instead.
        shadowOf(activity.packageManager).removeResolveInfosForIntent(store, "com.android.vending")
        assertEquals(true, call("goMarket").value)
        assertEquals("https://play.google.com/store/apps/details?id=com.delta.airplayreceiver",
            shadowOf(activity).nextStartedActivity.dataString)

        plugin.onDetachedFromActivity()
        // Without an activity there is nothing to start from, so the call fails with code -1.
        assertEquals("-1", call("goMarket").errorCode)
    }

    @Test
    fun log2fileWritesTheDailyFile() {
        val dir = File(activity.filesDir, "logs").apply { mkdirs() }
        // File logging is switched off in finally so the setting does not carry into other tests.
        LogUtil.enableFileLog(true, dir.path)
        try {
            call("log2file", "logLevel" to "w", "tag" to "dart", "msg" to "hello file")
        } finally {
            LogUtil.enableFileLog(false, null)
        }
        // The daily name is log, then today's date as yyyyMMdd, then .log.
        val file = File(dir, "log" + SimpleDateFormat("yyyyMMdd").format(Date()) + ".log")
        // Only the tail of the line is checked: level, tag and message after the closing bracket.
        assertTrue(file.readLines().any { it.endsWith("] w/dart: hello file") })
    }

    @Test
    fun platformViewGivesItsSurfaceToTheCurrentSessionAndFollowsOrientation() {
        val session = airplaySetUp()
        val id = field(session, "sessionId")
        // The session is made current before the view exists, because the surface goes to the
        // current session.
        call("sessionSwitch", "sessionId" to id)

        // Created as the Flutter engine would create it, with view id 7 and no creation arguments.
        val view = dart.createPlatformView("video_surface_view", 7, null)
        val surfaceView = view.view as SurfaceView
        assertTrue(surfaceView.parent is ViewGroup)
        val surface = Surface(SurfaceTexture(0))
        // The holder must return this exact surface, since the decoder's renderSurface is compared
        // by identity.
        val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
            override fun getSurface() = surface
        }
        val callbacks = shadowOf(surfaceView).fakeSurfaceHolder.callbacks
        // surfaceChanged at 1280 x 720 hands the surface to the session, and its decoder opens a
        // codec.
        callbacks.forEach { it.surfaceChanged(holder, 0, 1280, 720) }
        val decoder = field(field(session, "decodeSession")!!, "videoDecoder")!!
        assertTrue(field(decoder, "renderSurface") === holder.surface)
        assertNotNull(field(decoder, "codec"))
        call("sessionSwitch", "sessionId" to 0) // the surface goes back from the session that got it
        // Destroying the surface after the switch releases the decoder's codec.
        callbacks.forEach { it.surfaceDestroyed(holder) }
        assertNull(field(decoder, "codec"))

        RuntimeEnvironment.setQualifiers("+land")
        val flutterView = surfaceView.parent as ViewGroup
        // A layout wider than tall in landscape turns the surface view by 90 degrees. Laying out
        // 1080 x 1920 in portrait turns it back to 0.
        flutterView.layout(0, 0, 1920, 1080)
        assertEquals(90f, surfaceView.rotation)
        RuntimeEnvironment.setQualifiers("+port")
        flutterView.layout(0, 0, 1080, 1920)
        assertEquals(0f, surfaceView.rotation)
        session.onTearDown()
    }

    @Test
    fun previewTexturesGoToTheSession() {
        val session = airplaySetUp()
        val id = field(session, "sessionId")

        // Each accepted startPreview makes a new texture for the session's decoder and answers its
        // id.
        val first = call("startPreview", "sessionId" to id, "width" to 640, "height" to 360)
        val textureId = json(first).getLong("textureId")
        val decoder = field(field(session, "decodeSession")!!, "videoDecoder")!!
        assertNotNull(field(decoder, "renderSurface"))
        // Texture ids count up by one: a first id of n makes the second n + 1.
        assertEquals(textureId + 1, json(call("startPreview", "sessionId" to id, "width" to 640, "height" to 360)).getLong("textureId"))
        // An unknown session id and a missing width both fail with code -2.
        assertEquals("-2", call("startPreview", "sessionId" to 99, "width" to 640, "height" to 360).errorCode)
        assertEquals("-2", call("startPreview", "sessionId" to id, "height" to 360).errorCode)

        assertEquals(2, plugin.sfTextureQueue.size) // a refused call keeps no texture
        // Two more accepted calls would make four textures. After endPreview for an unknown
        // session, which still answers true, the queue holds 3.
        repeat(2) { call("startPreview", "sessionId" to id, "width" to 640, "height" to 360) }
        assertEquals(true, call("endPreview", "sessionId" to 99).value)
        assertEquals(3, plugin.sfTextureQueue.size)
        session.onTearDown()

        val binding = plugin.binding!!
        // With the plugin detached from its engine, onMethodCall is called directly with a
        // hand-made result. The reply is error -1.
        plugin.onDetachedFromEngine(binding)
        val reply = io.flutter.embedding.engine.dart.DartExecutor.Reply()
        plugin.onMethodCall(MethodCall("callMethod", mapOf("method" to "startPreview", "sessionId" to id)), object : MethodChannel.Result {
            override fun success(result: Any?) { reply.value = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply.errorCode = errorCode }
            override fun notImplemented() {}
        })
        assertEquals("-1", reply.errorCode)
        // Reattaching with the same binding leaves the plugin bound for stopApp.
        plugin.onAttachedToEngine(binding)
    }
}
