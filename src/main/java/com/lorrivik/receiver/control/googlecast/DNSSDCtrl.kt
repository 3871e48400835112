/*
 * Advertises this receiver on the local network through Android's NsdManager as a DNS-SD service,
 * and withdraws that advertisement. register sets the friendly name as the service name, uses the
 * given port, adds a fixed set of TXT attributes, and registers with the one shared listener.
 * unregister passes that same listener back, so it undoes the registration that listener holds.
 * Registration failures are only logged.
 */
package com.lorrivik.receiver.control.googlecast

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.lorrivik.receiver.utils.Logger

class DNSSDCtrl(private val context: Context) {
    companion object {
        private const val TAG = "DNSSDControl"
    }

    /**
     * The same listener object is used for both registration and unregistration, because
     * NsdManager identifies a registration by its listener.
     */
    private val mDnsListener: NsdManager.RegistrationListener = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) {
        }

        override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
        }

        override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) {
        }

        // Three failure codes are logged under the tag "test", and any other code is ignored.
        override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {
            when (errorCode) {
                NsdManager.FAILURE_INTERNAL_ERROR -> Logger.d("test", "FAILURE_INTERNAL_ERROR")
                NsdManager.FAILURE_ALREADY_ACTIVE -> Logger.d("test", "FAILURE_ALREADY_ACTIVE")
                NsdManager.FAILURE_MAX_LIMIT -> Logger.d("test", "FAILURE_MAX_LIMIT")
            }
        }
    }

    fun register(uuid: String, friendlyName: String, modelName: String, port: Int) {
        Logger.d(TAG, "register $uuid name: $friendlyName / $modelName port:$port")
        val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        val serviceInfo = NsdServiceInfo()
        // Dashes are stripped, so "ab-cd" becomes "abcd", and this is used for both the "id" and
        // "cd" attributes.
        val id = uuid.replace("-", "")

        val txtRecords: HashMap<String, String> = hashMapOf(
            "id" to id,
            "ve" to "02",
            "ca" to "4101",
            "st" to "0",
            "fn" to friendlyName,
            "md" to modelName,
            "cd" to id,
            "rs" to "",
            "rm" to "",
            "nf" to "1",
            "bs" to "FFFFFFFFFFFF",
            "ic" to "/setup/icon.png",
            "rrv" to "1.0",
            "rfv" to "4.0",
            "rsv" to "1.0",
        )
        serviceInfo.serviceName = friendlyName
        serviceInfo.serviceType = "_googlecast._tcp"
        serviceInfo.port = port
        txtRecords.forEach { (k, v) -> serviceInfo.setAttribute(k, v) }

        try {
            // Registering again while this listener is still registered makes NsdManager throw
            // IllegalArgumentException. The catch only prints the exception, so the earlier
            // registration stays in place.
            nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, mDnsListener)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    fun unregister() {
        Logger.d(TAG, "unregister")
        val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        try {
            // This throws IllegalArgumentException if the listener is not currently registered,
            // for example before register or after a second unregister. The exception is printed
            // and otherwise ignored.
            nsdManager.unregisterService(mDnsListener)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }
}
