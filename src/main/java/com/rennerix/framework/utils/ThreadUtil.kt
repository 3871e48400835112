/*
 * Runs Runnables on the main thread through one Handler bound to the main Looper.
 */
package com.rennerix.framework.utils

import android.os.Handler
import android.os.Looper

object ThreadUtil {

    private val uiHandler = Handler(Looper.getMainLooper())

    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            uiHandler.postDelayed(runnable, 0)
        }
    }

    /**
     * This overload always posts, even on the main thread. A call with a single argument resolves
     * to the overload above instead.
     */
    fun runOnMainThread(runnable: Runnable, delayMillis: Long = 0) {
        uiHandler.postDelayed(runnable, delayMillis)
    }
}
