/*
 * Shows a Toast with the given message for the platform's short or long duration.
 */
package com.rennerix.framework.utils

import android.content.Context
import android.widget.Toast

object Toaster {

    fun showShort(context: Context, msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    fun showLong(context: Context, msg: String?) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

}
