/*
 * Wraps the Play Billing client behind BasePay. init builds the client and connects it on a
 * main-thread coroutine scope, and each successful connection runs restore and, when skuDetailMap
 * is empty, loads product details into it. pay reconnects if needed and launches the billing flow
 * with those details; purchase results return through onPurchasesUpdated, which checks signatures
 * and then consumes or acknowledges each purchase. restore queries subscriptions and then in-app
 * purchases one after the other, gathers confirmed SKUs in querySkuSet and copies them into
 * payedSkuSet, which hasPayed reads. Outcomes reach the listeners through notifyResult,
 * onDetailLoaded and onRestoreFinished, and init must run first because billingClient is lateinit.
 */
package com.rennerix.market.gp.iap

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.rennerix.framework.utils.LogUtil
import com.rennerix.market.base.iap.BasePay
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Registered as the client's purchase listener in init, so every flow started by launchBillingFlow
 * reports back to onPurchasesUpdated.
 */
class GooglePay : BasePay(), PurchasesUpdatedListener {
    /**
     * Assigned only in init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var billingClient: BillingClient

    /**
     * Set while a restore coroutine is running; restore returns early while it is true.
     */
    private var inRestoreFlag = false

    /**
     * Coroutines launched here start on the main thread, and connect and queryPurchasesAsync
     * switch to Dispatchers.Default for their own work; destroy cancels this scope.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    private var b64PublicKey: String = ""
    /**
     * sku2type checks only this set, so a SKU that is not listed here, including an unknown one,
     * is treated as a subscription.
     */
    private var iapSkuSet: Set<String> = emptySet()
    private var subsSkuSet: Set<String> = emptySet()
    /**
     * Filled by a successful confirmation in onConfirmPurchase, and replaced by querySkuSet's
     * contents at the end of each restore.
     */
    private val payedSkuSet: MutableSet<String> = mutableSetOf()

    /**
     * Working set for restore: cleared at the start and filled with verified acknowledged
     * purchases and confirmed ones.
     */
    private val querySkuSet: MutableSet<String> = mutableSetOf()

    /**
     * Keyed by productId from the details queries; canPay, the price getters and doPay only work
     * for SKUs present here.
     */
    internal val skuDetailMap: MutableMap<String, ProductDetails> = mutableMapOf()

    override fun name(): String {
        return TAG
    }

    override fun init(
        context: Context,
        inappSkuArray: Array<String>,
        subSkuArray: Array<String>,
        b64PublicKey: String
    ) {
        this.b64PublicKey = b64PublicKey
        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // A successful connect also starts restore and the details query from
        // onBillingSetupFinished; both of them read the SKU sets assigned below.
        coroutineScope.launch {
            val connectResult = connect()
            LogUtil.d(TAG, "connect result ${connectResult}")
        }

        iapSkuSet = inappSkuArray.toSet()
        subsSkuSet = subSkuArray.toSet()
        LogUtil.d(TAG, "init with sku cnt: ${inappSkuArray.size}/${subSkuArray.size}")
    }

    /**
     * After this the scope is cancelled, so later pay, restorePayment or restore calls launch
     * coroutines that never run.
     */
    override fun destroy() {
        billingClient.endConnection()
        coroutineScope.cancel()
    }

    /**
     * Returns at once; error 1001 is reported if reconnecting fails, and otherwise the purchase
     * outcome arrives later through onPurchasesUpdated.
     */
    override fun pay(activity: Activity, sku: String, isOfferPersonalized: Boolean) {
        coroutineScope.launch {
            if (!billingClient.isReady) {
                if (!connect()) {
                    notifyResult(PayResult.FAILED, 1001, "billing client is not ready!")
                    return@launch
                }
            }

            doPay(activity, sku, isOfferPersonalized)
        }
    }

    /**
     * Stays false until the details query has returned this SKU.
     */
    override fun canPay(sku: String): Boolean {
        return skuDetailMap.containsKey(sku)
    }

    override fun hasPayed(sku: String): Boolean {
        LogUtil.d(TAG, "@hasPayed $sku $payedSkuSet -> ${payedSkuSet.contains(sku)}")
        return payedSkuSet.contains(sku)
    }

    /**
     * Subscriptions take the cheapest non-zero phase across all offers, e.g. phases of 0, 1990000
     * and 4990000 micros give the 1990000 phase's formatted price.
     */
    override fun getPrice(sku: String): String {
        val skuDetails = skuDetailMap[sku] ?: return ""
        if (sku2type(sku) == BillingClient.ProductType.INAPP) {
            return skuDetails.oneTimePurchaseOfferDetails!!.formattedPrice
        } else {
            var price = ""
            // subscriptions use the lowest priced plan
            findBestSubsPricePlan(sku) { offerDetail, pricePlan ->
                price = pricePlan?.formattedPrice ?: ""
            }
            return price
        }
    }

    /**
     * Uses the most expensive phase instead, so the example above gives the 4990000 phase, which
     * lets callers show the regular price next to getPrice.
     */
    override fun getOriginPrice(sku: String): String {
        val skuDetails = skuDetailMap[sku] ?: return ""
        if (sku2type(sku) == BillingClient.ProductType.INAPP) {
            return skuDetails.oneTimePurchaseOfferDetails!!.formattedPrice
        } else {
            var price = ""
            findWorstSubsPricePlan(sku) { offerDetail, pricePlan ->
                price = pricePlan?.formattedPrice ?: ""
            }
            return price
        }
    }

    /**
     * Returns "" for unknown SKUs and in-app items; for a subscription it returns the token of the
     * offer that holds the phase getPrice shows.
     */
    private fun findOfferToken(sku: String): String {
        if (skuDetailMap[sku] == null) {
            return ""
        }

        if (sku2type(sku) == BillingClient.ProductType.INAPP) {
            LogUtil.d(TAG, "findOfferToken iap ignore token")
            return ""
        }

        var token = ""
        findBestSubsPricePlan(sku) { offerDetail, pricePlan ->
            LogUtil.d(TAG, "findOfferToken sku: ${sku} plan：${offerDetail?.basePlanId} token: ${offerDetail?.offerToken}")
            token = offerDetail?.offerToken ?: ""
        }

        return token
    }

    private fun findBestSubsPricePlan(
        sku: String,
        resultCallback: (ProductDetails.SubscriptionOfferDetails?, ProductDetails.PricingPhase?) -> Unit
    ) {
        val skuDetails = skuDetailMap[sku]
        if (skuDetails == null) {
            resultCallback(null, null)
            return
        }

        var lowestSubData: ProductDetails.SubscriptionOfferDetails? = null
        var lowestPricingPhase: ProductDetails.PricingPhase? = null
        // A phase wins only if its price is at least 1 micro and below the current minimum, so
        // free phases are never chosen; if none qualifies, the callback gets two nulls.
        var minPrice: Long = 99999000000
        for (skuDetail in skuDetails.subscriptionOfferDetails!!) {
            LogUtil.d(TAG, "findBestSubsPricePlan ${skuDetail.offerId} @@token: ${skuDetail.offerToken}")
            for (pricePhase in skuDetail.pricingPhases.pricingPhaseList) {
                // Strict comparison keeps the first offer on ties: phases 0, 1990000, 1990000
                // select the first 1990000 phase.
                if (pricePhase.priceAmountMicros in 1 until minPrice) {
                    minPrice = pricePhase.priceAmountMicros
                    lowestSubData = skuDetail
                    lowestPricingPhase = pricePhase
                }
            }
        }

        resultCallback(lowestSubData, lowestPricingPhase)
    }

    private fun findWorstSubsPricePlan(
        sku: String,
        resultCallback: (ProductDetails.SubscriptionOfferDetails?, ProductDetails.PricingPhase?) -> Unit
    ) {
        val skuDetails = skuDetailMap[sku]
        if (skuDetails == null) {
            resultCallback(null, null)
            return
        }

        var worstSubData: ProductDetails.SubscriptionOfferDetails? = null
        var worstPricingPhase: ProductDetails.PricingPhase? = null
        var maxPrice: Long = 0
        for (skuDetail in skuDetails.subscriptionOfferDetails!!) {
            for (pricePhase in skuDetail.pricingPhases.pricingPhaseList) {
                // Also strict, so the first highest phase wins ties, and an offer list with only
                // free phases leaves both results null and the price "".
                if (pricePhase.priceAmountMicros > maxPrice) {
                    maxPrice = pricePhase.priceAmountMicros
                    worstSubData = skuDetail
                    worstPricingPhase = pricePhase
                }
            }
        }

        resultCallback(worstSubData, worstPricingPhase)
    }

    private fun sku2type(sku: String): String {
        return if (iapSkuSet.contains(sku)) BillingClient.ProductType.INAPP else BillingClient.ProductType.SUBS
    }

    /**
     * Error 1002 means the SKU has no loaded details; for in-app items the offer token is the
     * empty string from findOfferToken.
     */
    private fun doPay(activity: Activity, sku: String, isOfferPersonalized: Boolean) {
        LogUtil.d(TAG, "doPay $sku isOfferPersonalized:$isOfferPersonalized")

        val skuDetail = skuDetailMap[sku]
        if (skuDetail == null) {
            LogUtil.w(TAG, "doPay: invalid sku: $sku")
            notifyResult(PayResult.FAILED, 1002, "invalid product id!")
            return
        }

        val offerToken = findOfferToken(sku)
        val flowParams = BillingFlowParams.newBuilder()
            .setIsOfferPersonalized(isOfferPersonalized)
            .setProductDetailsParamsList(
                mutableListOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(skuDetail)
                        .setOfferToken(offerToken)
                        .build()
                )
            )
            .build()

        LogUtil.d(TAG, "launchBillingFlow")
        val billingResult = billingClient.launchBillingFlow(activity, flowParams)
        // The launch result is only logged here; no listener is notified from this method.
        LogUtil.d(TAG, "launchBilling Result: ${billingResult.responseCode} , ${billingResult.debugMessage}")
    }

    /**
     * Runs on Dispatchers.Default and returns true at once if the client is already ready;
     * otherwise it suspends until the state listener reports.
     */
    private suspend fun connect(): Boolean {
        LogUtil.d(TAG, "request connect")
        return withContext(Dispatchers.Default) {
            if (billingClient.isReady) {
                LogUtil.d(TAG, "already reconnected")
                return@withContext true
            }

            suspendCoroutine { continuation ->
                // the continuation may only be resumed once
                var inited = false

                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        LogUtil.d(TAG, "onBillingSetupFinished ${billingResult.responseCode}")

                        val success = (billingResult.responseCode == BillingClient.BillingResponseCode.OK)
                        if (success) {
                            // restore starts before the details query, and the details are fetched
                            // only when the map is empty, so a reconnect keeps the details already
                            // loaded.
                            restore()
                            if (skuDetailMap.isEmpty()) {
                                queryAllGoodsDetail()
                            }
                        }
                        if (!inited) {
                            inited = true
                            continuation.resume(success)
                        }
                    }

                    // A disconnect before setup ends resumes with false; a later disconnect is
                    // only logged, and pay and restorePayment reconnect on demand.
                    override fun onBillingServiceDisconnected() {
                        LogUtil.d(TAG, "onBillingServiceDisconnected")
                        if (!inited) {
                            inited = true
                            continuation.resume(false)
                        }
                    }
                })
            }
        }
    }

    /**
     * code and msg default to 0 and "", which is what USER_CANCELLED and SUCCESS send.
     */
    private fun notifyResult(result: PayResult, code: Int = 0, msg: String = "") {
        LogUtil.d(TAG, "notifyResult $result $code msg: $msg")

        for (listener in listeners) {
            listener.onPayResult(result, code, msg)
        }
    }

    /**
     * Reports through the callbacks: failCallback at once if the client isn't ready or the query
     * fails, otherwise success, or the callbacks are passed to checkAndConfirmPurchase.
     */
    internal fun queryPurchases(
        skuType: String,
        successCallback: (() -> Unit)? = null,
        failCallback: (() -> Unit)? = null
    ) {
        LogUtil.d(TAG, "queryPurchasesAsync $skuType")

        if (!billingClient.isReady) {
            LogUtil.e(TAG, "BillingClient is not ready")
            failCallback?.invoke()
            return
        }

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(skuType)
                .build()
        ) { billingResult, purchases ->
            LogUtil.d(
                TAG,
                "queryPurchasesAsync resp: ${billingResult.responseCode} cnt: ${purchases.size}"
            )

            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Becomes true once an unacknowledged purchase has been passed to
                // checkAndConfirmPurchase with both callbacks.
                var processFailed = false
                for (purchase in purchases) {
                    // Only the first product id of each purchase is used.
                    val sku = purchase.products[0]
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (purchase.isAcknowledged) {
                            // An acknowledged purchase that fails the signature check is left out
                            // of querySkuSet, so restore treats that SKU as not paid.
                            if (isSignatureValid(purchase)) {
                                querySkuSet.add(sku)
                                LogUtil.d(TAG, "read finished sku: $sku")
                            } else {
                                LogUtil.w(TAG, "read invalid purchase sku: $sku")
                            }
                        } else {
                            // only the first unacknowledged purchase is confirmed
                            if (!processFailed) {
                                checkAndConfirmPurchase(purchase, successCallback, failCallback)
                                processFailed = true
                            }
                        }
                    } else {
                        // Pending and other states are only logged and are not counted as paid.
                        LogUtil.d(
                            TAG,
                            "unknown pay info: sku = $sku state = ${purchase.purchaseState}"
                        )
                    }
                }

                // otherwise the confirmation reports the result
                if (!processFailed){
                    successCallback?.invoke()
                }
            } else {
                LogUtil.w(TAG, "queryPurchasesAsync resp code: ${billingResult.responseCode}")
                failCallback?.invoke()
            }
        }
    }

    /**
     * Purchases reported OK are confirmed without callbacks, so their outcome reaches listeners
     * only through onConfirmPurchase; OK with a null list falls to the last branch and reports
     * FAILED with code OK.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                checkAndConfirmPurchase(purchase)
                LogUtil.d(
                    TAG,
                    "onPurchasesUpdated getPurchaseToken: ${purchase.purchaseToken} getSignature: ${purchase.signature}"
                )
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            notifyResult(PayResult.USER_CANCELLED)
        } else {
            LogUtil.w(
                TAG,
                "onPurchasesUpdated resp code: ${billingResult.responseCode} ${billingResult.debugMessage}"
            )
            notifyResult(PayResult.FAILED, billingResult.responseCode, "google err: ${billingResult.responseCode}")
        }
    }

    /**
     * Purchases from queryPurchases are always purchased and unacknowledged, so each of them ends
     * in exactly one of the two callbacks, through the checks below or through the consume or
     * acknowledge result.
     */
    private fun checkAndConfirmPurchase(
        purchase: Purchase,
        successCallback: (() -> Unit)? = null,
        failCallback: (() -> Unit)? = null
    ) {
        val sku = purchase.products[0]
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            LogUtil.w(TAG, "handlePurchase: ignore sku:$sku")
            failCallback?.invoke()
            return
        }


        // A signature failure reports error 1004 to listeners as well as calling failCallback.
        if (!isSignatureValid(purchase)) {
            LogUtil.w(TAG, "handlePurchase: invalid purchase")
            notifyResult(PayResult.FAILED, 1004, "invalid purchase")
            failCallback?.invoke()
            return
        }

        if (purchase.products.isEmpty()) {
            LogUtil.e(TAG, "handlePurchase: empty purchase")
            failCallback?.invoke()
            return
        }
        LogUtil.d(TAG, "checkAndConfirmPurchase PurchaseToken: ${purchase.purchaseToken} Signature: ${purchase.signature}")

        // finish purchase: consume repeatable in-app items, acknowledge the rest
        val skuType = sku2type(sku)
        // For example, an in-app SKU "coins_100" is consumed so it can be bought again, while
        // "Premium_LIFETIME" (case-insensitive match) and every subscription are acknowledged.
        val inAppAndCanRepeat = (skuType == BillingClient.ProductType.INAPP && !sku.lowercase().contains("lifetime"))
        if (inAppAndCanRepeat) {
            LogUtil.d(TAG, "request consume sku: ${sku}")
            billingClient.consumeAsync(
                ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            ) { billingResult, purchaseToken ->
                if (onConfirmPurchase(sku, skuType, billingResult)) {
                    successCallback?.invoke()
                } else {
                    failCallback?.invoke()
                }
            }
        }
        else {
            // An already acknowledged non-consumable sends no request here and calls neither
            // callback.
            if (!purchase.isAcknowledged) {
                LogUtil.d(TAG, "request ack sku: ${sku}")
                billingClient.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
                        .build()
                ) { billingResult ->
                    if (onConfirmPurchase(sku, skuType, billingResult)) {
                        successCallback?.invoke()
                    } else {
                        failCallback?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Returns true when the purchase counts as paid: on OK it is added to both sets and SUCCESS is
     * sent; otherwise it counts only if the SKU is already in payedSkuSet.
     */
    private fun onConfirmPurchase(sku: String, skuType: String, billingResult: BillingResult): Boolean {
        val code = billingResult.responseCode
        LogUtil.d(TAG, "onConfirmPurchase: sku = $sku, skuType = $skuType, code = $code , msg = ${billingResult.debugMessage}")
        when (code) {
            BillingClient.BillingResponseCode.OK -> {
                payedSkuSet.add(sku)
                querySkuSet.add(sku)
                // 回调
                notifyResult(PayResult.SUCCESS)
                return true
            }

            else -> {
                // an already known purchase stays valid even if confirming fails
                if (payedSkuSet.contains(sku)) {
                    querySkuSet.add(sku)
                    LogUtil.d(TAG, "ignored")
                    return true
                }
            }
        }

        // 支付失败; service and network errors are not reported
        if (code !in intArrayOf(
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
                BillingClient.BillingResponseCode.NETWORK_ERROR,
            )
        ) {
            // Error 1003 goes to listeners only for codes other than the three listed; for those
            // three the method returns false without notifying.
            notifyResult(PayResult.FAILED, 1003, "confirm purchase failed with code ${code}");
        }

        return false
    }

    /**
     * Checks the purchase's original JSON and signature against the key passed to init.
     */
    private fun isSignatureValid(purchase: Purchase): Boolean {
        val json = purchase.originalJson
        val sign = purchase.signature
        return Security.verifyPurchase(b64PublicKey, json, sign)
    }

    /**
     * Both queries are asynchronous, so the map is empty right after this call and fills as each
     * response arrives.
     */
    internal fun queryAllGoodsDetail() {
        LogUtil.d(TAG, "queryAllGoodsDetail")
        skuDetailMap.clear()
        queryGoodsDetail(iapSkuSet.toTypedArray())
        queryGoodsDetail(subsSkuSet.toTypedArray())
    }

    private fun queryGoodsDetail(skus: Array<String>) {
        LogUtil.d(TAG, "queryGoodsDetail ${skus.joinToString()}")
        if (skus.isEmpty()) return

        // Each array comes from a single SKU set, so the first SKU's type is used for all of them.
        val skuType = sku2type(skus[0])

        val productList = ArrayList<QueryProductDetailsParams.Product>(skus.size)
        for (sku in skus) {
            productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(skuType)
                    .build()
            )
        }

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            LogUtil.d(
                TAG,
                "queryAllGoodsDetail resp code: ${billingResult.responseCode} with cnt: ${productDetailsList.size}"
            )
            LogUtil.d(TAG, "queryAllGoodsDetail list: \n ${productDetailsList}")
            // An error response with an empty list only logs, and onDetailLoaded fires once per
            // product, e.g. two in-app items and one subscription give three calls.
            if (productDetailsList.isNotEmpty()) {
                for (productDetails in productDetailsList) {
                    val productId = productDetails.productId
                    skuDetailMap[productId] = productDetails

                    for (listener in listeners) {
                        listener.onDetailLoaded()
                    }
                }
            } else {
                LogUtil.w(TAG, "no goods details")
            }
        }
    }

    /**
     * When not ready, restore is started by onBillingSetupFinished after a successful connect; a
     * failed connect only logs, and onRestoreFinished is not sent.
     */
    override fun restorePayment() {
        LogUtil.d(TAG, "restorePayment")
        if (!billingClient.isReady) {
            LogUtil.d(TAG, "restorePayment: billing not ready")
            coroutineScope.launch {
                val connectResult = connect()
                LogUtil.d(TAG, "connect result ${connectResult}")
            }
        } else {
            restore()
        }
    }

    /**
     * Results from the two queries are copied into payedSkuSet only after both have finished, and
     * listeners get onRestoreFinished even if either query failed.
     */
    internal fun restore() {
        LogUtil.d(TAG, "restore")
        if (inRestoreFlag) {
            LogUtil.w(TAG, "restore: ignored")
            return
        }

        coroutineScope.launch {
            inRestoreFlag = true

            querySkuSet.clear()
            // Each query suspends until its callbacks fire, so the subscription query finishes
            // before the in-app query starts.
            if (subsSkuSet.isNotEmpty()) {
                queryPurchasesAsync(BillingClient.ProductType.SUBS)
            }
            if (iapSkuSet.isNotEmpty()) {
                queryPurchasesAsync(BillingClient.ProductType.INAPP)
            }
            // Replaces rather than merges, so a SKU missing from both query results is no longer
            // reported by hasPayed.
            payedSkuSet.clear()
            payedSkuSet.addAll(querySkuSet)
            LogUtil.d(TAG, "restore finished with payedSkuSet: ${payedSkuSet.toString()}");

            for (listener in listeners) {
                listener.onRestoreFinished()
            }

            inRestoreFlag = false
        }
    }

    /**
     * Turns queryPurchases' callback pair into a suspending Boolean; restore waits on it but
     * ignores the value.
     */
    private suspend fun queryPurchasesAsync(skuType: String): Boolean {
        return withContext(Dispatchers.Default) {
            LogUtil.d(TAG, "suspend queryPurchasesAsync skuType:${skuType}")

            suspendCoroutine { continuation ->
                queryPurchases(skuType,
                    successCallback = {
                        continuation.resume(true)
                    },
                    failCallback = {
                        continuation.resume(false)
                    }
                );
            }
        }
    }

    companion object {
        /**
         * Returned by name() and used as the log tag throughout.
         */
        internal const val TAG = "GooglePay"
    }
}
