/*
 * Forwards log calls to LogUtil, with log() choosing the level from a one-letter string at run
 * time.
 */
package com.lorrivik.receiver.utils

import com.rennerix.framework.utils.LogUtil

object Logger {

  fun log(logLevel: String, tag: String, msg: String) {
    // Any string other than the five lowercase letters, such as "E" or "", falls back to debug.
    when (logLevel) {
      "v" -> v(tag, msg)
      "d" -> d(tag, msg)
      "w" -> w(tag, msg)
      "i" -> i(tag, msg)
      "e" -> e(tag, msg)
      else -> d(tag, msg)
    }
  }

  fun d(tag: String, msg: String) {
    LogUtil.d(tag, msg)
  }

  fun v(tag: String?, msg: String) {
    LogUtil.v(tag, msg)
  }

  /**
   * The exception defaults to null and is passed on to LogUtil as given.
   */
  fun e(tag: String, msg: String, e: Exception? = null) {
    LogUtil.e(tag, msg, e)
  }

  fun i(tag: String, msg: String) {
    LogUtil.i(tag, msg)
  }

  fun w(tag: String, msg: String) {
    LogUtil.w(tag, msg)
  }

}
