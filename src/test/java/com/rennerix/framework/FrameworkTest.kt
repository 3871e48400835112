/*
 * Tests the framework helpers one at a time under Robolectric: MIME lookups in MediaType, log
 * routing to logcat and to a daily file, dp conversion, main-thread posting, toasts, and the
 * BaseActivity and BaseFragment life cycles. The companion animations list is shared state:
 * TestActivity returns it from getAnimationResList, so a test must set it before building an
 * activity. Results are read through Robolectric shadows (ShadowLog, ShadowToast, the main looper
 * and the activity shadow) rather than through the helpers' own state.
 */
package com.rennerix.framework

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import com.lorrivik.receiver.utils.Logger
import com.lorrivik.receiver.utils.LoggerCpp
import com.rennerix.framework.baseUI.BaseActivity
import com.rennerix.framework.baseUI.BaseFragment
import com.rennerix.framework.media.MediaType
import com.rennerix.framework.utils.DpUtil
import com.rennerix.framework.utils.LogUtil
import com.rennerix.framework.utils.ThreadUtil
import com.rennerix.framework.utils.Toaster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FrameworkTest {
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun mediaTypeLookups() {
        assertTrue(MediaType.isAudioMimeType("audio/mpeg") && MediaType.isVideoMimeType("video/mp4") && MediaType.isImageMimeType("image/png"))
        // audio/x-mpegurl is not counted as audio despite its audio/ prefix, and matching is
        // case-sensitive, so IMAGE/PNG fails.
        assertFalse(MediaType.isAudioMimeType("audio/x-mpegurl") || MediaType.isImageMimeType("IMAGE/PNG"))
        // The extension is matched regardless of case (.Mp3), and the leading directories are
        // ignored.
        assertEquals("audio/mpeg", MediaType.getFileType("/music/a.Mp3")!!.mimeType)
        assertEquals("video/x-flv", MediaType.getFileType("clip.flv")!!.mimeType)
        assertEquals("video/mpeg", MediaType.getFileType("x.mpg")!!.mimeType)
        assertEquals("audio/ogg", MediaType.getFileType("x.ogg")!!.mimeType)
        // Each of these gives null: no extension, an empty extension after the dot, a dot that
        // appears only in a directory name, and an unknown extension.
        for (path in listOf("noext", "a.", "dir.v2/file", "x.xyz")) assertNull(MediaType.getFileType(path))
    }

    @Test
    fun logLevelsGoToLogcatAndToTheDailyFileOnceEnabled() {
        // A null tag still logs, and so does the unknown level "X", which comes out as DEBUG; the
        // filter keeps only tag null or t, so logs from other code are ignored.
        LogUtil.v(null, "v1")
        Logger.log("X", "t", "fallback")
        // LoggerCpp takes a one-letter level; "e" maps to ERROR and, below, "i" to the i/ prefix
        // in the file.
        LoggerCpp.log("e", "t", "native error")
        Logger.i("t", "info")
        Logger.w("t", "warn")
        assertEquals(listOf(Log.VERBOSE to "v1", Log.DEBUG to "fallback", Log.ERROR to "native error", Log.INFO to "info", Log.WARN to "warn"),
            ShadowLog.getLogs().filter { it.tag == null || it.tag == "t" }.map { it.type to it.msg })

        val dir = File(context.filesDir, "logs").apply { mkdirs() }
        val file = File(dir, "log" + SimpleDateFormat("yyyyMMdd").format(Date()) + ".log")
        // This line is logged before file logging is enabled and the "after" line after it is
        // disabled, so neither may appear in the file.
        LogUtil.w("t", "before")
        // Until disabled, each log line is also written to log<yyyyMMdd>.log inside dir.
        LogUtil.enableFileLog(true, dir.path)
        try {
            LogUtil.v(null, "one")
            LoggerCpp.log("i", "t", "two")
        } finally {
            // Disabling inside finally keeps file logging from carrying over into other tests if a
            // log call throws.
            LogUtil.enableFileLog(false, null)
        }
        LogUtil.w("t", "after")
        // Each file line has a prefix up to "] ", then level/tag: message; the null tag from
        // LogUtil.v is written as app.
        assertEquals(listOf("v/app: one", "i/t: two"), file.readLines().map { it.substringAfter("] ") })
    }

    @Test
    fun dpUtilConvertsAndMeasures() {
        // xxhdpi is density 3: 10dp gives 30px, 25px gives 8dp (25/3 = 8.33), and 360x640dp gives
        // 1080x1920px.
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xxhdpi")
        assertEquals(30, DpUtil.dp2px(context, 10))
        // A null context gives 0 instead of an exception.
        assertEquals(0, DpUtil.dp2px(null, 10f))
        assertEquals(8, DpUtil.px2dp(context, 25))
        assertEquals(1080, DpUtil.getScreenWidth(context))
        assertEquals(1920, DpUtil.getScreenHeight(context))
        assertEquals(0, DpUtil.getScreenWidth(null))
        assertEquals(3f, DpUtil.getDensity(context))
        // getDensity still answers 3 after the switch to mdpi and even with a null context, so it
        // keeps returning the value it read first.
        RuntimeEnvironment.setQualifiers("mdpi")
        assertEquals(3f, DpUtil.getDensity(context))
        assertEquals(3f, DpUtil.getDensity(null))
    }

    @Test
    fun threadUtilRunsOnTheMainThread() {
        val ran = mutableListOf<String>()
        // When called on the main thread, the block runs at once.
        ThreadUtil.runOnMainThread { ran += "now" }
        assertEquals(listOf("now"), ran)
        // This block is delayed by 100 ms, and the block from the other thread is posted; neither
        // runs until the looper moves on, hence size 1.
        ThreadUtil.runOnMainThread({ ran += "delayed" }, 100)
        Thread { ThreadUtil.runOnMainThread { ran += "posted:" + (Looper.myLooper() == Looper.getMainLooper()) } }.apply { start(); join() }
        assertEquals(1, ran.size)
        // Idling runs the posted block on the main looper, which it records as true, but not the
        // delayed one.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("now", "posted:true"), ran)
        // Moving the clock forward 100 ms releases the delayed block.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        assertEquals("delayed", ran.last())
    }

    @Test
    fun toasterShowsShortAndLong() {
        Toaster.showShort(context, "short")
        // showShort uses LENGTH_SHORT and showLong uses LENGTH_LONG.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        Toaster.showLong(context, "long")
        assertEquals("long", ShadowToast.getTextOfLatestToast())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }

    /**
     * Records its onInit and onRelease calls; onInit notes whether text1 exists, which shows the
     * layout is already set when onInit runs.
     */
    class TestActivity : BaseActivity() {
        val calls = mutableListOf<String>()
        override fun onCreate(savedInstanceState: Bundle?) {
            // The theme is set before super.onCreate so that it is in place while the base class
            // sets up the activity.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            super.onCreate(savedInstanceState)
        }
        override fun getAnimationResList() = animations
        override fun getLayoutId() = android.R.layout.simple_list_item_1
        override fun onInit(savedInstanceState: Bundle?) { calls += "init:" + (findViewById<TextView>(android.R.id.text1) != null) }
        override fun onRelease() { calls += "release" }
    }

    @Test
    fun baseActivitySetsOrientationLayoutAndAnimations() {
        // Four ids: the first pair is applied when the activity opens, the second pair when it
        // finishes.
        animations = listOf(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.slide_in_left, android.R.anim.slide_out_right)
        val controller = Robolectric.buildActivity(TestActivity::class.java).setup()
        val activity = controller.get()
        // BaseActivity fixes the orientation to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(listOf("init:true"), activity.calls)
        assertEquals(android.R.anim.fade_in, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        activity.finish()
        assertEquals(android.R.anim.slide_in_left, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertEquals(android.R.anim.slide_out_right, shadowOf(activity).pendingTransitionExitAnimationResourceId)
        controller.destroy()
        assertEquals("release", activity.calls.last())

        // With only three ids no transition is applied, so the pending enter animation stays -1.
        animations = animations.take(3)
        val other = Robolectric.buildActivity(TestActivity::class.java).setup().get()
        assertEquals(-1, shadowOf(other).pendingTransitionEnterAnimationResourceId)
    }

    class TestViewModel : ViewModel()

    /**
     * onInit records the viewModel it receives, so the instance can be compared across a detach
     * and attach.
     */
    class TestFragment : BaseFragment() {
        val calls = mutableListOf<Any?>()
        override fun getViewModelClass() = TestViewModel::class.java
        override fun getLayoutId() = android.R.layout.simple_list_item_1
        override fun onInit(savedInstanceState: Bundle?) { calls += viewModel }
        override fun onRelease() { calls += "release" }
    }

    @Test
    fun baseFragmentInflatesAndKeepsOneViewModel() {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = TestFragment()
        // commitNow runs the add immediately, so the view exists and onInit has run by the time it
        // returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertNotNull(fragment.requireView().findViewById<TextView>(android.R.id.text1))
        val model = fragment.calls.single() as TestViewModel

        // Detaching destroys the view (onRelease) and attaching builds it again (onInit); the
        // second onInit gets the same ViewModel instance.
        host.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        host.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        assertEquals("release", fragment.calls[1])
        assertSame(model, fragment.calls[2])
    }

    companion object {
        /**
         * Read by TestActivity.getAnimationResList. It lives in the companion because Robolectric
         * creates the activity through its no-argument constructor.
         */
        var animations: List<Int> = emptyList()
    }
}
