/*
 * Gives each market's payment one shape: subclasses do the store work behind the abstract methods
 * and report back through the listeners this base keeps in one shared list.
 */
package com.rennerix.market.base.iap

import android.app.Activity
import android.content.Context

/**
 * A market's payment: products are loaded at init, bought with pay and read back with restore.
 * Results reach every registered listener.
 */
abstract class BasePay {

    enum class PayResult {
        SUCCESS, FAILED, USER_CANCELLED
    }

    interface Listener {
        fun onRestoreFinished()

        fun onPayResult(r: PayResult, i: Int, msg: String)

        fun onDetailLoaded()
    }

    /**
     * A plain list, so registering the same listener twice keeps two entries. No single listener
     * can be removed; the only removal clears them all.
     */
    protected val listeners: MutableList<Listener> = mutableListOf()

    fun registerListener(listener: Listener) {
        listeners.add(listener)
    }

    fun unregisterAllListeners() {
        listeners.clear()
    }

    abstract fun name(): String

    abstract fun init(context: Context, inappSkuArray: Array<String>, subSkuArray: Array<String>, b64PublicKey: String)

    abstract fun destroy()

    abstract fun pay(activity: Activity, sku: String, isOfferPersonalized: Boolean)

    abstract fun canPay(sku: String): Boolean

    abstract fun hasPayed(sku: String): Boolean

    abstract fun getPrice(sku: String): String

    abstract fun getOriginPrice(sku: String): String

    abstract fun restorePayment()
}
