/*
 * Bridges the Flutter method channel "receiver" to native services: playback sessions, preview
 * textures, device and network facts, payments, remote config and file logging. A "getMethodVal"
 * or "callMethod" call goes first to every registered delegate, then by reflection to a private
 * method_<name> handler that reads its arguments from the call and mostly answers with a JSON
 * string from map2jstr. Native events travel the other way through runOnUiThread, which posts onto
 * the main-looper handler and invokes a channel method there. onAttachedToEngine must run before
 * any call or event, because it creates the channel, the handler and the binding. payMgrInit and
 * configMgrInit must run before the other payMgr and configMgr calls, because those dereference
 * PayMgr.pay and ConfigMgr.cfg with !!.
 */
package com.lorrivik.receiver

import android.app.Activity
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.utils.Logger
import com.lorrivik.receiver.utils.LoggerCpp
import com.rennerix.framework.utils.LogUtil
import com.rennerix.framework.utils.StatisticsUtil
import com.rennerix.market.base.config.ConfigMgr
import com.rennerix.market.base.iap.BasePay
import com.rennerix.market.base.iap.PayMgr
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry
import java.lang.ref.WeakReference
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Enumeration
import java.util.Locale
import java.util.Queue
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Reflection looks up method_ handlers with getDeclaredMethod on this class, so only handlers
 * declared here are reached. A subclass's own method_ functions are never found this way.
 */
open class ReceiverPluginBase : FlutterPlugin,
    MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Null until onAttachedToEngine. Events sent with ?. are silently dropped while it is null,
     * but the payment callbacks use !! and would throw.
     */
    var channel: MethodChannel? = null
    var binding: FlutterPlugin.FlutterPluginBinding? = null
    var handler: Handler? = null
    /**
     * Consulted in registration order on every channel call. A delegate registered twice is asked
     * twice.
     */
    private val delegates: MutableList<ReceiverDelegate> = mutableListOf()

    init {
        // Runs for every instance constructed. If the native library cannot be loaded,
        // construction itself fails.
        System.loadLibrary("receiver")
    }

    /**
     * Becomes null after onDetachedFromEngine. Handlers that use it with !! then throw, and
     * onMethodCall reports that as error "-1".
     */
    val applicationContext: Context?
        get() = binding?.applicationContext

    fun registerDelegate(delegate: ReceiverDelegate) {
        delegates.add(delegate)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        binding = flutterPluginBinding
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CH_NAME)
        channel?.setMethodCallHandler(this)
        // All outbound events are posted through this handler, so they reach the channel on the
        // main thread as Flutter requires.
        handler = Handler(Looper.getMainLooper())

        LoggerCpp.log("d", "plugin", "onAttachedToEngine")

        // Dart code embeds the native video view by this view type string, and the factory gets
        // the same messenger as the channel.
        flutterPluginBinding
            .platformViewRegistry
            .registerViewFactory(
                VID_PLATFORM_SURFACE_VIEW,
                VideoSurfaceViewFactory(flutterPluginBinding.binaryMessenger)
            )
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
            }
            "getMethodVal", "callMethod" -> {
                // A missing "method" argument becomes the name "method_null". No handler has that
                // name, so it ends as notImplemented unless a delegate claimed the call.
                val method: String? = call.argument("method")
                // log2file requests are not echoed into the log, so each forwarded log line is
                // written only once.
                if (method != "log2file") {
                    Logger.d(TAG, "native call:$method")
                }
                var isProcessed = false
                var anyProcessed = false
                // isProcessed ends holding only the last delegate's return value, while
                // anyProcessed records whether any delegate returned true.
                for (delegate in delegates) {
                    isProcessed = delegate.callMethod(call, result)
                    anyProcessed = anyProcessed || isProcessed
                }
                // Reflection is skipped only when the last delegate claimed the call. An earlier
                // claim alone does not stop it.
                if (isProcessed) {
                    return
                }
                // Dispatch to the matching method_<name> handler by reflection
                try {
                    // The argument types must match exactly, so every handler has to take
                    // (MethodCall, MethodChannel.Result) to be found.
                    ReceiverPluginBase::class.java.getDeclaredMethod("method_${method}", MethodCall::class.java, MethodChannel.Result::class.java)
                        .invoke(this, call, result)
                } catch (e: NoSuchMethodException) {
                    // A name that no delegate handled either still gets an answer.
                    if (!anyProcessed) {
                        result.notImplemented()
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                    // Any exception thrown inside a handler arrives here wrapped. This includes a
                    // !! on a missing argument or a wrong-typed argument cast, and Dart sees code
                    // "-1" with the exception's text.
                    result.error("-1", e.targetException.toString(), null)
                }
            }
            else -> {
                // Only "getPlatformVersion", "getMethodVal" and "callMethod" are understood at the
                // top level.
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the call handler and the binding are cleared. channel and handler keep their
        // objects, so events posted later still attempt invokeMethod.
        channel?.setMethodCallHandler(null)
        this.binding = null
    }

    /**
     * A weak reference, so the plugin never keeps the activity alive. It is empty between detach
     * and reattach, and during that window setWakeLockEnabled, goMarket and payMgrPay see no
     * activity.
     */
    var activityRef: WeakReference<Activity> = WeakReference<Activity>(null)

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activityRef = WeakReference(null)
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
    }

    override fun onDetachedFromActivity() {
        activityRef = WeakReference(null)
    }

    private fun method_sessionAdd(call: MethodCall, result: MethodChannel.Result) {
        Logger.d(TAG, "method_sessionAdd ")
        // A missing sessionType falls back to index 0 in SessionMgr.SessionType.fromIndex.
        val sessionType: Int? = call.argument("sessionType")

        val sessionId = SessionMgr.addSession(
            applicationContext!!,
            SessionMgr.SessionType.fromIndex(sessionType ?: 0),
            call
        )

        // Answers a JSON object such as {"sessionId":5}, which Dart then passes back to the
        // remove, switch and preview calls.
        val retStr = map2jstr(HashMap<String, Any>().apply {
            put("sessionId", sessionId)
        })
        Logger.d(TAG, "method_sessionAdd retStr=$retStr")
        result.success(retStr)
    }

    /**
     * Holds the texture entry of every startPreview that attached a session, oldest first.
     * endPreview releases from the head until at most three remain.
     */
    val sfTextureQueue: Queue<TextureRegistry.SurfaceTextureEntry> = LinkedBlockingQueue()
    private fun method_sessionRemoveAll(call: MethodCall, result: MethodChannel.Result) {
        SessionMgr.removeAllSessions()
        result.success(true)
    }

    private fun method_sessionRemove(call: MethodCall, result: MethodChannel.Result) {
        // A missing sessionId fails the !! and is reported as error "-1", not as a silent success.
        val sessionId: Int = call.argument("sessionId")!!
        SessionMgr.removeSession(sessionId)
        result.success(true)
    }

    private fun method_sessionSwitch(call: MethodCall, result: MethodChannel.Result) {
        val sessionId: Int = call.argument("sessionId")!!
        SessionMgr.switchSession(sessionId)
        result.success(true)
    }

    private fun method_startPreview(call: MethodCall, result: MethodChannel.Result) {
        val binding = this.binding
        // Once the engine has detached, no texture can be created, so the call fails early with
        // "-1".
        if (binding == null) {
            result.error("-1", "plugin is invalid now", null)
            return
        }

        // A new texture is created on every call. The queue is its only owner here and is what
        // later releases it; a call with invalid args releases it at once.
        val texRegEntry = binding.textureRegistry.createSurfaceTexture()
        val sfTexture = texRegEntry.surfaceTexture()

        // The Surface wraps the texture's SurfaceTexture, and it is what the session renders into.
        val surface = Surface(sfTexture)

        val sessionId: Int? = call.argument("sessionId")
        val width: Int? = call.argument("width")
        val height: Int? = call.argument("height")

        // A missing sessionId is looked up as -1.
        val session = SessionMgr.findSession(sessionId ?: -1)
        Logger.d(TAG, "startPreview: sessionId $sessionId, surface: $surface")

        // The session, width and height must all be present. Any one of them missing takes the
        // release path.
        if (null != session && null != width && null != height) {
            session.attachSurface(surface, width, height)
            // Only textures that were handed to a session are queued. Their release is deferred to
            // endPreview.
            sfTextureQueue.add(texRegEntry)
            val retStr = map2jstr(HashMap<String, Any>().apply {
                // Dart shows the frames by this texture id.
                put("textureId", texRegEntry.id())
            })
            Logger.d(TAG, "method_startPreview retStr=$retStr")
            result.success(retStr)
        } else {
            // The Surface is released before the texture that backs it, and no id reaches Dart.
            surface.release()
            texRegEntry.release()
            result.error("-2", "startPreview: invalid args", null)
        }
    }

    private fun method_endPreview(call: MethodCall, result: MethodChannel.Result) {
        val sessionId: Int? = call.argument("sessionId")

        // Keep at most three surface textures alive
        while (sfTextureQueue.size > 3) {
            sfTextureQueue.poll()?.let {
                Logger.d(TAG, "method_endPreview release sfTexture")
                it.release()
            }
        }

        // The session lookup affects only the warning log. Both branches answer true.
        val session = SessionMgr.findSession(sessionId ?: -1)

        if (session == null) {
            Logger.w(TAG, "endPreview: server not found")
            result.success(true)
        } else {
            result.success(true)
        }
    }

    private fun method_statisticsLogEvent(call: MethodCall, result: MethodChannel.Result) {
        val key: String = call.argument("key")!!
        // params is a JSON object string. Its top-level keys become the event parameters, and Gson
        // reads JSON numbers into Any as Double.
        val params: String? = call.argument("params")

        try {
            val type = object : TypeToken<Map<String, Any>>() {}.type
            // Gson returns null for null params, so paramMap!! throws. The exception is caught, the
            // event is dropped, and the call still reports success.
            val paramMap: Map<String, Any>? = Gson().fromJson<Map<String, Any>>(params, type)

            StatisticsUtil.logEvent(applicationContext!!, key, paramMap!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        result.success(true)
    }

    private fun method_getDeviceType(call: MethodCall, result: MethodChannel.Result) {
        // Dereferenced with !!. A null service makes the call fail with error "-1".
        val uiModeMgr = applicationContext!!.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager?

        val currentModeType = uiModeMgr!!.currentModeType
        // A car UI mode is treated the same as a television.
        val mayTv = (currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                || currentModeType == Configuration.UI_MODE_TYPE_CAR)
        // The leanback feature alone is enough to mark the device as a TV, even in a normal UI
        // mode.
        val isTv = mayTv || applicationContext!!.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

        Logger.d(TAG, "getDeviceType: uiMode: $currentModeType, hasFeature:" + applicationContext!!.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) + " => isTv $isTv")

        val wm = applicationContext!!.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val display = wm!!.defaultDisplay
        val metrics = DisplayMetrics()
        display.getMetrics(metrics)
        // The pixel counts are divided by the per-axis DPI as Floats. For example, 1600 by 2560 px
        // at 240 dpi gives 6.67 by 10.67 inches, a diagonal of about 12.6, so the device counts as
        // a tablet. 1080 by 2400 at 400 dpi gives about 6.6, so it counts as a mobile.
        val widthInches = (metrics.widthPixels / metrics.xdpi).toDouble()
        val heightInches = (metrics.heightPixels / metrics.ydpi).toDouble()
        val diagonalInches = sqrt(widthInches.pow(2.0) + heightInches.pow(2.0))
        // Exactly one of isTv, isTablet and isMobile is true, and TV detection takes priority over
        // screen size.
        val isTablet = !isTv && (diagonalInches >= 7)
        val isMobile = !isTv && !isTablet

        val map = HashMap<String, Any>().also {
            it["isTv"] = isTv
            it["isMobile"] = isMobile
            it["isTablet"] = isTablet
            it["uiMode"] = currentModeType
        }

        result.success(map2jstr(map))
    }

    private fun method_getBuildConfig(call: MethodCall, result: MethodChannel.Result) {
        val map = HashMap<String, Any>().also {
            // The lowercased constant always yields "normalgp". internal and debug are always
            // false.
            it["flavor"] =
                "normalGp".lowercase(Locale.getDefault())
            it["internal"] = false
            it["debug"] = false
        }
        result.success(map2jstr(map))
    }

    private fun method_checkIfAudioStopped(call: MethodCall, result: MethodChannel.Result) {
        val retStr = map2jstr(HashMap<String, Any>().apply {
            // Always answers {"value":false}.
            put("value", false)
        })
        result.success(retStr)
    }


    private fun method_setWakeLockEnabled(call: MethodCall, result: MethodChannel.Result) {
        // A missing flag or false clears the keep-screen-on flag.
        val enabled: Boolean? = call.argument("enabled")

        val activity = activityRef.get()
        // With no activity there is no window to change, yet the call still reports success.
        if (null == activity) {
            Logger.w(TAG, "setWakeLockEnabled: no activity found")
            result.success(true)
        } else {
            val window = activity.window
            Logger.d(TAG, "setWakeLockEnabled $enabled")
            if (enabled == true) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            result.success(true)
        }
    }

    private fun method_goMarket(call: MethodCall, result: MethodChannel.Result) {
        val vActivity = activityRef.get()
        if (null == vActivity) {
            result.error("-1", "goMarket not found activity!", null)
        } else {
            val paramPackageName = applicationContext!!.packageName
            // The constant lowercases to "normalgp", which has no "amazon" in it, so the Play
            // Store links are the ones used.
            val isAmazon = "normalGp"
                .lowercase(Locale.getDefault()).contains("amazon")
            try {
                val link: String = if (isAmazon) {
                    "amzn://apps/android?p=$paramPackageName"
                } else {
                    "market://details?id=$paramPackageName"
                }
                Logger.d(TAG, "go link: $link")
                val marketIntent =
                    Intent("android.intent.action.VIEW", Uri.parse(link))
                // The intent is pinned to the Play Store package. If that package cannot handle
                // it, ActivityNotFoundException falls through to the https link below.
                marketIntent.setPackage("com.android.vending")
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                vActivity.startActivity(marketIntent)
            } catch (anfe: ActivityNotFoundException) {
                anfe.printStackTrace()

                val link: String = if (isAmazon) {
                    "https://www.amazon.com/gp/mas/dl/android?p=" + paramPackageName
                } else {
                    "https://play.google.com/store/apps/details?id=" + paramPackageName
                }
                Logger.d(TAG, "go direct link: $link")
                // The fallback intent has no package, so any app that handles https may open it.
                // If this also fails, the exception surfaces as error "-1".
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                vActivity.startActivity(intent)
            }
            result.success(true)
        }
    }

    private fun method_setTrialTimeUp(call: MethodCall, result: MethodChannel.Result) {
        val v: Boolean? = call.argument("flag")
        // A missing flag counts as false.
        SessionMgr.setTrialTimeUp(v == true)
        result.success(true)
    }

    private fun method_payMgrInit(call: MethodCall, result: MethodChannel.Result) {
        val goodsArray: ArrayList<String> = call.argument("inappSkuArray")!!
        val subArray: ArrayList<String> = call.argument("subSkuArray")!!
        val pub: String = call.argument("base64PublicKey")!!

        // PayMgr.pay is set here and is dereferenced with !! by the other payMgr handlers, so this
        // must run first.
        PayMgr.init(applicationContext!!, goodsArray.toTypedArray(), subArray.toTypedArray(), pub)

        // Clearing first means that calling init again leaves exactly one listener, not one per
        // call.
        PayMgr.pay!!.unregisterAllListeners()
        PayMgr.pay!!.registerListener(object : BasePay.Listener {
            override fun onRestoreFinished() {
                // The listener callbacks post to the main looper before invoking the channel.
                // Restore and detail events carry an empty map, which is sent as "{}".
                runOnUiThread { argMap ->
                    channel!!.invokeMethod("payMgrOnRestoreFinished", map2jstr(argMap))
                }
            }

            override fun onPayResult(r: BasePay.PayResult, i: Int, msg: String) {
                // PayResult is sent by its toString name, together with the numeric code and the
                // message.
                runOnUiThread { argMap ->
                    argMap["result"] = r.toString()
                    argMap["code"] = i
                    argMap["msg"] = msg
                    channel!!.invokeMethod("payMgrOnPayResult", map2jstr(argMap))
                }
            }

            override fun onDetailLoaded() {
                runOnUiThread { argMap ->
                    channel!!.invokeMethod("payMgrOnDetailLoaded", map2jstr(argMap))
                }
            }
        })
        result.success(true)
    }

    private fun method_payMgrPay(call: MethodCall, result: MethodChannel.Result) {
        val sku: String = call.argument("sku")!!
        val isOfferPersonalized: Boolean = call.argument("isOfferPersonalized")!!
        // Needs a live activity, and init must already have run. Otherwise a !! fails and Dart
        // gets error "-1".
        PayMgr.pay!!.pay(activityRef.get()!!, sku, isOfferPersonalized)
        result.success(true)
    }

    private fun method_payMgrRestorePayment(call: MethodCall, result: MethodChannel.Result) {
        // Before init this is a no-op that still reports success.
        if (null != PayMgr.pay) {
            PayMgr.pay!!.restorePayment()
        }
        result.success(true)
    }

    private fun method_payMgrCanPay(call: MethodCall, result: MethodChannel.Result) {
        val sku: String = call.argument("sku")!!
        val r = PayMgr.pay!!.canPay(sku)
        val retStr = map2jstr(HashMap<String, Any>().apply {
            put("value", r)
        })
        result.success(retStr)
    }

    private fun method_payMgrHasPayed(call: MethodCall, result: MethodChannel.Result) {
        val sku: String = call.argument("sku")!!
        val r = PayMgr.pay!!.hasPayed(sku)
        val retStr = map2jstr(HashMap<String, Any>().apply {
            put("value", r)
        })
        result.success(retStr)
    }

    private fun method_payMgrGetPrice(call: MethodCall, result: MethodChannel.Result) {
        val sku: String = call.argument("sku")!!
        val p = PayMgr.pay!!.getPrice(sku)
        val originP = PayMgr.pay!!.getOriginPrice(sku)
        // The prices may be null. Gson leaves null entries out by default, so a missing price
        // appears as an absent key.
        val retStr = map2jstr(HashMap<String, Any?>().apply {
            put("price", p)
            put("originPrice", originP)
        })
        result.success(retStr)
    }

    private fun method_configMgrInit(call: MethodCall, result: MethodChannel.Result) {
        // The channel result is answered only later, when ConfigMgr calls back with its init
        // outcome, and R.xml.def_configs_firebase supplies the default values.
        ConfigMgr.init(R.xml.def_configs_firebase) { r ->
            Logger.d(TAG, "configMgrInit ConfigMgr init result: $r")
            val retStr = map2jstr(HashMap<String, Any>().apply {
                put("value", r)
            })
            result.success(retStr)
        }
    }

    private fun method_configMgrGetVal(call: MethodCall, result: MethodChannel.Result) {
        val key: String = call.argument("key")!!
        val type: String = call.argument("type")!!
        Logger.d(TAG, "call configMgrGetVal $key")
        val map = HashMap<String, Any?>()
        // A type other than "string", "long" or "bool" leaves the map empty, so the answer is
        // "{}". Each known type requires that configMgrInit has finished.
        when (type) {
            "string" ->
                map.put("value", ConfigMgr.cfg!!.getString(key))
            "long" ->
                map.put("value", ConfigMgr.cfg!!.getLong(key))
            "bool" ->
                map.put("value", ConfigMgr.cfg!!.getBoolean(key))
        }
        val retStr = map2jstr(map)
        result.success(retStr)
    }

    private fun method_log2file(call: MethodCall, result: MethodChannel.Result) {
        val logLevel: String = call.argument("logLevel")!!
        val tag: String = call.argument("tag")!!
        val msg: String = call.argument("msg")!!
        LogUtil.log2file(logLevel, tag, msg)
        result.success(true)
    }

    private fun method_getSysSwitch(call: MethodCall, result: MethodChannel.Result) {
        val fnKey: String = call.argument("fnKey")!!
        // Only "autoRotate" is actually read, and any other fnKey answers true.
        var v = true
        if (fnKey == "autoRotate") {
            // An unreadable setting falls back to 0, which reads as auto-rotate off.
            v = Settings.System.getInt(
                applicationContext!!.contentResolver,
                Settings.System.ACCELEROMETER_ROTATION,
                0
            ) == 1
        }
        val retStr = map2jstr(HashMap<String, Any>().apply {
            put("value", v)
        })
        result.success(retStr)
    }

    private fun method_getLocalIp(call: MethodCall, result: MethodChannel.Result) {
        // Prefers a 192.* site-local address, otherwise the first one found
        fun getAddress(): String {
            val addresses = ArrayList<String>()
            try {
                // Only non-loopback site-local addresses are collected: IPv4 10/8, 172.16/12 and
                // 192.168/16, and IPv6 fec0::/10.
                val en = NetworkInterface.getNetworkInterfaces()
                while (en.hasMoreElements()) {
                    val networkInterface = en.nextElement()
                    val inetAddresses: Enumeration<InetAddress?> = networkInterface.getInetAddresses()
                    while (inetAddresses.hasMoreElements()) {
                        val inetAddress = inetAddresses.nextElement()
                        if (!inetAddress!!.isLoopbackAddress && inetAddress.isSiteLocalAddress) {
                            LogUtil.d(TAG, "read ip: " + (inetAddress.hostAddress ?: ""))
                            inetAddress.hostAddress?.let { addresses.add(it) }
                        }
                    }
                }
            } catch (ex: Exception) {
                // Addresses collected before the exception are kept and still used.
                ex.printStackTrace()
            }
            var ip = addresses.find { it.startsWith("192") }
            if (addresses.isNotEmpty() && ip == null) {
                ip = addresses[0]
            }
            return ip ?: ""
        }
        val localIp = getAddress()

        val retStr = map2jstr(HashMap<String, Any>().apply {
            put("ip", localIp)
        })
        result.success(retStr)
    }

    fun method_setLowQualityDevice(call: MethodCall, result: MethodChannel.Result) {
        val flag: Boolean = call.argument("flag")!!
        // Stored as a global flag on SessionMgr, so it affects all sessions.
        SessionMgr.isLowQualityTv = flag
        Logger.d(TAG, "set isLowQualityTv: $flag")
        result.success(true)
    }

    /**
     * Public entry point for reporting a session's new video size to Dart. It can be called from
     * any thread because the send is posted to the main looper.
     */
    fun onUpdateVideoSize(sessionId: Int, width: Int, height: Int, proto: String) {
        runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            argMap["width"] = width
            argMap["height"] = height
            argMap["proto"] = proto
            channel?.invokeMethod("onUpdateVideoSize", map2jstr(argMap))
        }
    }

    /**
     * -1 is the sessionId sent when the caller names no session.
     */
    fun onBadNetwork(sessionId: Int = -1) {
        runOnUiThread { argMap ->
            argMap["sessionId"] = sessionId
            channel?.invokeMethod("onBadNetwork", map2jstr(argMap))
        }
    }

    fun runOnUiThread(callback: (MutableMap<String, Any>) -> Unit) {
        // Throws on the caller's thread if used before onAttachedToEngine. Each post gets a fresh
        // map, so events never share arguments, and the callback always runs later, even when
        // called from the main thread.
        handler!!.post {
            val argMap = mutableMapOf<String, Any>()
            callback(argMap)
        }
    }

    fun map2jstr(m: Map<String, Any?>): String {
        // Creates a new Gson for each call. Because nulls are omitted, {"a":null} serializes as
        // "{}".
        return Gson().toJson(m)
    }

    companion object {
        /**
         * Must match the channel name used on the Dart side, or no calls arrive.
         */
        private const val METHOD_CH_NAME = "receiver"
        private const val VID_PLATFORM_SURFACE_VIEW = "video_surface_view"
        @JvmField
        internal val TAG = ReceiverPlugin::class.java.name
    }
}
