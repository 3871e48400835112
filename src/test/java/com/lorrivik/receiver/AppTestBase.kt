package com.lorrivik.receiver

import android.content.ContentProvider
import android.content.pm.PackageManager
import android.os.Looper
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.control.airplay.AirplaySession
import com.quatetec.receiver_flutter_android.MainActivity
import io.flutter.embedding.engine.dart.DartExecutor
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Android does (the manifest's content providers, then MainActivity on the
 * Flutter host stand-in) and talks to it as the Flutter screens do, through the Dart side of the
 * channel "receiver".
 */
abstract class AppTestBase {
    lateinit var controller: ActivityController<MainActivity>
    lateinit var dart: DartExecutor
    val activity: MainActivity get() = controller.get()
    val plugin: ReceiverPlugin get() = ReceiverPlugin.instance()!!

    @Before
    fun startApp() {
        // Android creates the manifest's content providers before the first activity.
        val app = RuntimeEnvironment.getApplication()
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = activity.flutterEngine.dartExecutor
    }

    @After
    fun stopApp() {
        // The sandbox's classes, and so SessionMgr, live on from test to test.
        SessionMgr.removeAllSessions()
        SessionMgr.switchSession(0)
        SessionMgr.setTrialTimeUp(false)
        SessionMgr.isCurMirrorMode = false
        SessionMgr.isLowQualityTv = false
        controller.pause().stop().destroy()
    }

    /** A channel call as the Dart side makes it: callMethod with the handler's name in "method". */
    fun call(method: String, vararg args: Pair<String, Any?>): DartExecutor.Reply {
        val reply = dart.callMethod("receiver", "callMethod", mapOf("method" to method, *args))
        idle()
        return reply
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun json(reply: DartExecutor.Reply) = JSONObject(reply.value as String)

    /** The events with this name that reached the Dart side, each as its JSON arguments. */
    fun events(name: String): List<JSONObject> {
        idle()
        return dart.receivedCalls.filter { it.method == name }.map { JSONObject(it.arguments as String) }
    }

    /** Waits for work of other threads: the first non-null answer of get. */
    fun <T> await(get: () -> T?): T {
        repeat(500) { idle(); get()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("timed out")
    }

    fun addSession(type: Int, vararg args: Pair<String, Any?>): Int =
        json(call("sessionAdd", "sessionType" to type, *args)).getInt("sessionId")

    /** An AirPlay session as the screens start one: DNS-SD first, then the session. */
    fun addAirplay(): AirplaySession {
        call("airDnssdInit", "deviceName" to "TV", "fakeMacAddr" to "AA:BB")
        return SessionMgr.findSession(addSession(2, "raopPort" to 7000)) as AirplaySession
    }
}

/** A private field of the program's own object, read as the test's probe. */
fun field(target: Any, name: String): Any? {
    var cls: Class<*>? = target.javaClass
    while (cls != null) {
        try {
            return cls.getDeclaredField(name).apply { isAccessible = true }.get(target)
        } catch (e: NoSuchFieldException) {
            cls = cls.superclass
        }
    }
    throw NoSuchFieldException(name)
}

/** Calls a method of the program's object as the native side does through JNI, private ones too. */
fun Any.callback(name: String, vararg args: Any?): Any? =
    javaClass.declaredMethods.single { it.name == name && it.parameterCount == args.size }
        .apply { isAccessible = true }.invoke(this, *args)
