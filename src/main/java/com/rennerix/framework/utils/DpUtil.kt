/*
 * Converts between dp and pixels and reads the display size and density from a Context. A null
 * context yields 0 rather than an exception. getDensity caches the first density it reads in
 * sDensity.
 */
package com.rennerix.framework.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

object DpUtil {

    private var sDensity = 0f

    fun dp2px(context: Context?, dp: Int): Int {
        return dp2px(context, dp.toFloat())
    }

    fun dp2px(context: Context?, dp: Float): Int {
        if (context == null) {
            return 0
        }
        val scale = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel: density 2.75 and 10 dp give
        // 27.5 + 0.5 = 28.0, so 28.
        return (scale * dp + 0.5f).toInt()
    }

    fun px2dp(context: Context, px: Int): Int {
        val scale = context.resources.displayMetrics.density
        // Same rounding in reverse: 28 px at density 2.75 is about 10.18, and adding 0.5 then
        // truncating gives 10.
        return (px / scale + 0.5f).toInt()
    }

    fun getScreenWidth(context: Context?): Int {
        if (null == context) {
            return 0
        }
        val metrics = DisplayMetrics()
        val wm = getWindowManager(context)
        wm!!.defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels
    }

    fun getScreenHeight(context: Context?): Int {
        if (context == null) {
            return 0
        }
        val metrics = DisplayMetrics()
        val wm = getWindowManager(context)
        wm!!.defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

    fun getDensity(context: Context?): Float {
        if (context == null) {
            return sDensity
        }
        // The density is read once and reused on every later call, so a changed density is not
        // picked up. A null context before the first read returns 0.
        if (sDensity == 0f) {
            val metrics = DisplayMetrics()
            val wm = getWindowManager(context)!!
            wm.defaultDisplay.getMetrics(metrics)
            sDensity = metrics.density
        }
        return sDensity
    }

    private fun getWindowManager(context: Context?): WindowManager? {
        if (context == null) {
            return null
        }
        return context.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

}
