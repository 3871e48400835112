/*
 * Sends analytics events to Firebase Analytics. The Map overload converts each entry into a typed
 * Bundle value, then passes the Bundle to the Bundle overload, which logs it. A null Bundle is
 * replaced with an empty one.
 */
package com.rennerix.framework.utils

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.math.abs

object StatisticsUtil {

    private val TAG = "StatisticsUtil"
    
    fun logEvent(context: Context, key: String, params: Bundle?) {
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        mFirebaseAnalytics.logEvent(key, params ?: Bundle())
    }

    fun logEvent(context: Context, key: String, params: Map<String, *>) {
        val bundle = Bundle()
        // The loop's key shadows the event name; after the loop, key refers to the event name
        // again.
        for ((key, value) in params) {
            when (value) {
                is Boolean -> bundle.putBoolean(key, value)
                is String -> bundle.putString(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> putDecimal(key, value, bundle)
                is Double -> putDecimal(key, value, bundle)
                else -> Log.w(TAG, "logEvent: key($key) not supported")
            }
        }

        this.logEvent(context, key, bundle)
    }

    private fun putDecimal(key: String, num: Any?, bundle: Bundle) {
        if (num is Number) {
            val intVal = num.toInt()
            val doubleVal = num.toDouble()
            // Values within 0.001 of their truncated integer are stored as Int: 3.0005 becomes 3,
            // while 2.5 stays a double.
            if (abs(doubleVal - intVal) < 0.001) {
                bundle.putInt(key, intVal)
            } else {
                bundle.putDouble(key, doubleVal)
            }
        } else {
            bundle.putInt(key, 0)
        }
    }
}
