/*
 * Writes each message to Logcat and, once enableFileLog has switched file logging on and set a
 * directory, also appends it to a dated text file.
 */
package com.rennerix.framework.utils

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object LogUtil {

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
        log2file("d", tag, msg)
    }

    fun v(tag: String?, msg: String) {
        Log.v(tag, msg)
        log2file("v", tag ?: "app", msg)
    }

    fun e(tag: String, msg: String, e: Exception? = null) {
        Log.e(tag, msg, e)
        // A null exception is still appended, so the file line ends in "exception:null".
        log2file("e", tag, msg + " exception:" + e)
    }

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
        log2file("i", tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
        log2file("w", tag, msg)
    }

    private var fileLogEnabled = false
    private var logPath = ""

    fun enableFileLog(flag: Boolean, logPath: String?) {
        fileLogEnabled = flag
        this.logPath = logPath ?: ""
    }

    fun log2file(logLevel: String, tag: String, msg: String) {
        if (!fileLogEnabled)
            return
        val curDate = Date()
        // Because the date is part of the file name, each calendar day gets its own file, and
        // append mode adds later lines to it.
        val fileName = SimpleDateFormat("yyyyMMdd").format(curDate) + ".log"
        val file = File(logPath, "log$fileName")
        val curTime = Calendar.getInstance().time
        // Each line has the form "[HH:mm:ss.SSS] level/tag: msg".
        val content = "[${SimpleDateFormat("HH:mm:ss.SSS").format(curTime)}] $logLevel/$tag: $msg" + "\n"
        try {
            FileOutputStream(file, true).use { stream ->
                stream.write(content.toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
