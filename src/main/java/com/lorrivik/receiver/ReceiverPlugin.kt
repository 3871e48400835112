/*
 * Plugin entry point that creates the Google, AirPlay and DLNA delegates, each bound to this
 * plugin. It exposes the most recently constructed plugin through a static accessor. The delegates
 * are registered only in onAttachedToEngine, after the base class attaches.
 */
package com.lorrivik.receiver

import io.flutter.embedding.engine.plugins.FlutterPlugin

class ReceiverPlugin : ReceiverPluginBase() {
    val googleReceiver = ReceiverDelegateGoogle(this)
    val airplayReceiver = ReceiverDelegateAirplay(this)
    val dlnaReceiver = ReceiverDelegateDlna(this)

    init {
        synchronized(ReceiverPlugin::class.java) {
            // The write happens under the class lock, and @Volatile makes instance() see the
            // newest plugin from any thread.
            inst = this
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        super.onAttachedToEngine(flutterPluginBinding)
        registerDelegate(googleReceiver)
        registerDelegate(airplayReceiver)
        registerDelegate(dlnaReceiver)
    }

    companion object {
        @Volatile
        private var inst: ReceiverPlugin? = null

        fun instance(): ReceiverPlugin? {
            return inst
        }
    }
}
