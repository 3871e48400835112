/*
 * Checks what starting MainActivity sets up. The plugin answers getPlatformVersion on channel
 * receiver, and unknown methods answer not implemented. A handler that throws on a missing
 * argument answers an error. A dump directory named for today exists, and the default uncaught
 * exception handler is a class under MainActivity's name.
 */
package com.quatetec.receiver_flutter_android

import android.os.Build
import com.lorrivik.receiver.AppTestBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTestBase() {

    @Test
    fun startRegistersThePluginAndCrashDetection() {
        assertEquals("Android " + Build.VERSION.RELEASE, dart.callMethod("receiver", "getPlatformVersion", null).value)
        assertTrue(dart.callMethod("receiver", "noSuchMethod", null).notImplemented)
        assertTrue(call("noSuchHandler").notImplemented)
        // A handler that throws on a missing argument answers an error, in the plugin and in a delegate.
        assertTrue(call("sessionRemove").errorCode != null && call("airDnssdRegisterAirplay").errorCode != null)

        // The directory name uses today's date as yyyyMMdd, so this check only holds if the day
        // does not change between activity start and this line.
        val day = SimpleDateFormat("yyyyMMdd").format(Date())
        assertTrue(File(activity.filesDir, "dump$day").isDirectory)
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // A prefix match is used, so a nested or anonymous class, whose name begins with
        // MainActivity's name, also passes.
        assertTrue(handler.javaClass.name, handler.javaClass.name.startsWith(MainActivity::class.java.name))
    }
}
