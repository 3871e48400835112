/*
 * Base for receiver sessions, which SessionMgr starts and stops by id and VideoSurfaceView
 * supplies a surface through the optional hooks.
 */
package com.lorrivik.receiver.control

import android.view.Surface
import com.lorrivik.receiver.utils.LoggerCpp
import io.flutter.plugin.common.MethodCall

abstract class Session(protected var sessionId: Int) {

    abstract fun startServer(call: MethodCall)

    abstract fun stopServer()

    abstract fun name(): String

    fun log(level: String, tag: String, msg: String) {
        LoggerCpp.log(level, tag, msg)
    }

    //by default do nothing
    open fun attachSurface(surface: Surface, width: Int, height: Int) {}
    //by default do nothing
    open fun detachSurface() {}

    /**
     * A null value yields defValue; the unchecked cast fails only where the result is used.
     */
    protected fun <T> getParam(value: Any?, defValue: Any): T {
        return (value ?: defValue) as T
    }
}
