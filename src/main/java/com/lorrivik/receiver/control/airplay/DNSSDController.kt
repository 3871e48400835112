/*
 * Advertises this receiver over DNS-SD through NsdManager under two service types, _airplay._tcp
 * and _raop._tcp, each with a fixed set of TXT attributes. It also browses for _dacp._tcp services
 * for one session at a time and resolves them one by one, handing each resolved address and port
 * to that session. init must run first: the other public methods take NsdManager from the stored
 * context. The object shares state across calls: the context reference, device name, MAC string,
 * the queue of found services and the current session id. unregister clears the name and MAC, so
 * init is needed again before registering anew.
 */
package com.lorrivik.receiver.control.airplay

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.lorrivik.receiver.control.SessionMgr
import com.lorrivik.receiver.utils.Logger
import java.lang.ref.WeakReference
import java.util.LinkedList

object DNSSDController {
    private val TAG = this.javaClass.simpleName
    /**
     * Held weakly. getContext throws NullPointerException if init was never called or the context
     * has been collected.
     */
    private var contextRef = WeakReference<Context>(null)
    /**
     * Services found but not yet resolved, in arrival order. The head is the entry whose resolve
     * is currently in flight.
     */
    private var dacpSvsQueue = LinkedList<NsdServiceInfo>()
    /**
     * Sent as "features" in the _airplay record and as "ft" in the _raop record, so both advertise
     * the same value.
     */
    const val AIRPLAY_FT = "0x527FFEE6"
    /**
     * Set by init and cleared by unregister. It is used as "deviceid" and, with colons removed, as
     * the prefix of the RAOP service name.
     */
    private var macAddress = ""
    private var deviceName = ""
    /**
     * Published as "pk" in both records. AIRPLAY_PI goes only into the _airplay record.
     */
    const val AIRPLAY_PK = "b07727d6f6cd6e08b58ede525ec3cdeaa252ad9f683feb212ef8a205246554e7"
    const val AIRPLAY_PI = "2e388006-13ba-4041-9a67-25dd4a43d536"
    const val AIRPLAY_VV = "2"
    /**
     * Sent as "srcvers" to _airplay and as "vs" to _raop.
     */
    const val AIRPLAY_SRCVERS = "220.68"


    /**
     * NsdManager identifies a registration by its listener, so unregister passes this same
     * instance. Calling registerAirplay twice without unregistering reuses it, and NsdManager
     * rejects that with IllegalArgumentException, which the caller catches.
     */
    private val airplayListener = object : NsdManager.RegistrationListener {
        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        }

        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
            Logger.d(TAG, "air onRegistrationFailed $errorCode")
            // Only these three codes are named in the log. Any other code appears only as the
            // number logged above.
            when (errorCode) {
                NsdManager.FAILURE_INTERNAL_ERROR -> Logger.d("test", "FAILURE_INTERNAL_ERROR")
                NsdManager.FAILURE_ALREADY_ACTIVE -> Logger.d("test", "FAILURE_ALREADY_ACTIVE")
                NsdManager.FAILURE_MAX_LIMIT -> Logger.d("test", "FAILURE_MAX_LIMIT")
            }
        }

        override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {
            Logger.d(TAG, "air onServiceRegistered")
        }
    }

    /**
     * Plays the same role for the _raop registration that airplayListener plays for _airplay.
     */
    private val raopListener = object : NsdManager.RegistrationListener {
        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        }

        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
            Logger.d(TAG, "raop onRegistrationFailed $errorCode")
            when (errorCode) {
                NsdManager.FAILURE_INTERNAL_ERROR -> Logger.d("test", "FAILURE_INTERNAL_ERROR")
                NsdManager.FAILURE_ALREADY_ACTIVE -> Logger.d("test", "FAILURE_ALREADY_ACTIVE")
                NsdManager.FAILURE_MAX_LIMIT -> Logger.d("test", "FAILURE_MAX_LIMIT")
            }
        }

        override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {
            Logger.d(TAG, "raop onServiceRegistered")
        }
    }

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onStopDiscoveryFailed(serviceType: String?, errorCode: Int) {
        }

        override fun onStartDiscoveryFailed(serviceType: String?, errorCode: Int) {
            Logger.d(TAG, "onStartDiscoveryFailed")
        }

        override fun onServiceLost(serviceInfo: NsdServiceInfo?) {
            Logger.d(TAG, "onServiceLost")
        }

        override fun onDiscoveryStarted(serviceType: String?) {
            Logger.d(TAG, "onDiscoveryStarted")
        }

        override fun onDiscoveryStopped(serviceType: String?) {
            Logger.d(TAG, "onDiscoveryStopped")
        }

        // Set by searchDacp and reset to -1 by stopSearchDacp. It is read when a resolve finishes,
        // not when the service was found. A resolve that completes after the id changes therefore
        // goes to the new session.
        var sessionId = -1
        override fun onServiceFound(serviceInfo: NsdServiceInfo?) {
            val host = serviceInfo?.host
            val ip = host?.hostName
            Logger.d(TAG, "onServiceFound ${serviceInfo?.serviceName} host:$ip")
            if (serviceInfo == null) {
                Logger.w(TAG, "onServiceFound null serviceInfo")
                return
            }
            // Emptiness is checked before adding so that only the first arrival starts the chain;
            // later arrivals wait for next(). Example: A is found and the queue was empty, so A
            // resolves. B is found, giving [A, B], and nothing starts. When A finishes it is
            // polled and B resolves.
            val isEmpty = dacpSvsQueue.isEmpty()
            dacpSvsQueue.add(serviceInfo)
            if (isEmpty) {
                resolveNextSvs()
            }
        }

        // Resolves the queued DACP services one after another
        private fun resolveNextSvs() {
            Logger.d(TAG, "resolveNextSvs")
            // The head stays queued while it resolves, so services found meanwhile wait for it.
            val next = dacpSvsQueue.peek()
            if (next == null) {
                Logger.d(TAG, "resolveNextSvs poll end")
                return
            }
            val nsdManager = getContext().getSystemService(Context.NSD_SERVICE) as NsdManager
            nsdManager.resolveService(next, object : NsdManager.ResolveListener {
                // Drops the finished head and continues the chain only while items remain; an empty
                // queue ends it until the next onServiceFound.
                private fun next() {
                    dacpSvsQueue.poll()
                    if (!dacpSvsQueue.isEmpty()) {
                        resolveNextSvs()
                    }
                }

                // A failed resolve still advances the queue, so one bad entry does not stall the
                // services behind it.
                override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
                    Logger.w(TAG, "onResolveFailed ${serviceInfo?.serviceName} $errorCode")
                    next()
                }

                override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
                    // A missing host becomes an empty ip and a missing port becomes 0. These
                    // values are still passed to the session.
                    val ip = serviceInfo?.host?.hostAddress ?: ""
                    val port = serviceInfo?.port ?: 0
                    Logger.i(TAG, "onServiceResolved session:$sessionId ip:$ip port:$port")
                    // When no session matches the id, nothing is added, but next() still advances
                    // the queue.
                    val session = SessionMgr.findSession(sessionId) as AirplaySession?
                    session?.addDacpInfo(ip, port)
                    next()
                }
            })
        }
    }

    /**
     * Stores the context and the naming data that registerAirplay and registerRaop read. Call it
     * before any of them.
     */
    fun init(context: Context, deviceName: String, fakeMacAddr: String) {
        Logger.d(TAG, "init")
        this.contextRef = WeakReference(context)
        DNSSDController.deviceName = deviceName
        macAddress = fakeMacAddr
    }

    fun registerAirplay(port: Int) {
        Logger.d(TAG, "registerAirplay port:$port serviceName:$deviceName")
        val manager = getContext().getSystemService(Context.NSD_SERVICE) as NsdManager
        val airServiceInfo = NsdServiceInfo()
        // A HashMap gives no attribute order, and TXT keys are set one at a time below, so order
        // does not matter here.
        val mapAttr: MutableMap<String, String> = hashMapOf()
        mapAttr["deviceid"] = macAddress
        mapAttr["features"] = AIRPLAY_FT
        mapAttr["srcvers"] = AIRPLAY_SRCVERS
        mapAttr["flags"] = "0x4"
        mapAttr["vv"] = AIRPLAY_VV
        mapAttr["model"] = "AppleTV2,1"
        mapAttr["pw"] = "false"
        mapAttr["rhd"] = "5.6.0.0"
        mapAttr["pk"] = AIRPLAY_PK
        mapAttr["pi"] = AIRPLAY_PI
        airServiceInfo.setServiceName(deviceName)
        airServiceInfo.setServiceType("_airplay._tcp")
        airServiceInfo.setPort(port)
        mapAttr.forEach {
            airServiceInfo.setAttribute(it.key, it.value)
        }
        // Only IllegalArgumentException is caught here, for example when airplayListener is still
        // registered.
        try {
            manager.registerService(airServiceInfo, NsdManager.PROTOCOL_DNS_SD, airplayListener)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    fun registerRaop(port: Int) {
        // Example: macAddress "AA:BB:CC:DD:EE:FF" and deviceName "Room" give "AABBCCDDEEFF@Room".
        val raopServiceName = macAddress.replace(":", "") + "@" + deviceName
        Logger.d(TAG, "registerRaop port:$port serviceName:$raopServiceName")
        val manager = getContext().getSystemService(Context.NSD_SERVICE) as NsdManager
        val raopServiceInfo = NsdServiceInfo()
        val mapAttr: MutableMap<String, String> = hashMapOf()
        mapAttr["ch"] = "2"
        mapAttr["cn"] = "0,1,2,3"
        mapAttr["da"] = "true"
        mapAttr["et"] = "0,3,5"
        mapAttr["vv"] = AIRPLAY_VV
        mapAttr["ft"] = AIRPLAY_FT
        mapAttr["am"] = "AppleTV3,2"
        mapAttr["md"] = "0,1,2"
        mapAttr["rhd"] = "5.6.0.0"
        mapAttr["pw"] = "false"
        mapAttr["sr"] = "44100"
        mapAttr["ss"] = "16"
        mapAttr["sv"] = "false"
        mapAttr["tp"] = "UDP"
        mapAttr["txtvers"] = "1"
        mapAttr["sf"] = "0x4"
        mapAttr["vs"] = AIRPLAY_SRCVERS
        mapAttr["vn"] = "65537"
        mapAttr["pk"] = AIRPLAY_PK
        raopServiceInfo.setServiceName(raopServiceName)
        raopServiceInfo.setServiceType("_raop._tcp")
        raopServiceInfo.setPort(port)
        mapAttr.forEach {
            raopServiceInfo.setAttribute(it.key, it.value)
        }
        try {
            manager.registerService(raopServiceInfo, NsdManager.PROTOCOL_DNS_SD, raopListener)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    fun searchDacp(sessionId: Int) {
        Logger.d(TAG, "searchDacp $sessionId")
        val manager = getContext().getSystemService(Context.NSD_SERVICE) as NsdManager
        try {
            // The id is assigned before discoverServices. If discovery is already running on this
            // listener and the call throws, later resolves still go to the new id.
            discoveryListener.sessionId = sessionId
            manager.discoverServices("_dacp._tcp.", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopSearchDacp() {
        Logger.d(TAG, "stopSearchDacp")
        // Stops only when a non-negative id is stored. After searchDacp(-5), for example, this
        // does nothing and discovery keeps running.
        if (discoveryListener.sessionId >= 0) {
            val manager = getContext().getSystemService(Context.NSD_SERVICE) as NsdManager
            manager.stopServiceDiscovery(discoveryListener)
            discoveryListener.sessionId = -1
        }
    }

    fun unregister() {
        Logger.d(TAG, "unregister")
        val manager = getContext().getSystemService(Context.NSD_SERVICE) as NsdManager
        // Each unregister has its own try, so a failure for _airplay, such as a listener that was
        // never registered, does not skip _raop.
        try {
            manager.unregisterService(airplayListener)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        try {
            manager.unregisterService(raopListener)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        // Once these are cleared, registering without another init would advertise empty names.
        deviceName = ""
        macAddress = ""
    }

    private fun getContext(): Context {
        // Throws NullPointerException when init has not run or the weakly held context is gone.
        return contextRef.get()!!
    }

}
