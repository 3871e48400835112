package com.rennerix.market.base.iap

import android.content.Context
import com.rennerix.market.gp.iap.GooglePay

object PayMgr {
    /**
     * The market's payment, made by the first init and kept for the process.
     */
    var pay: BasePay? = null
        private set

    fun init(context: Context, inappSkuArray: Array<String>, subSkuArray: Array<String>, b64PublicKey: String) {
        // This build's market is GP (BuildConfig.MARKET), so payments go through Google Play.
        val p = pay ?: GooglePay().also { pay = it }
        p.init(context, inappSkuArray, subSkuArray, b64PublicKey)
    }
}
