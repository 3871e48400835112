package com.rennerix.market.base.config

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object ConfigMgr {
    /**
     * Null until init; then it answers the fetched values, or the in-app defaults.
     */
    var cfg: FirebaseRemoteConfig? = null
        private set

    /**
     * Sets the defaults from the XML resource defaultsResId, fetches and activates, then calls back
     * once with whether that succeeded.
     */
    fun init(defaultsResId: Int, callback: (Boolean) -> Unit) {
        val config = FirebaseRemoteConfig.getInstance()
        cfg = config
        config.setDefaultsAsync(defaultsResId)
        config.fetchAndActivate().addOnCompleteListener { task -> callback(task.isSuccessful) }
    }
}
