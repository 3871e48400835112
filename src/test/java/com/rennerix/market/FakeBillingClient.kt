/*
 * Replaces the store's BillingClient in tests. Each call it supports answers before returning, on
 * the caller's thread, with a BillingResult built from responseCode. Tests fill purchases and
 * details to shape what the queries return, and read consumed and acknowledged to see which tokens
 * GooglePay sent back. Each method the tests do not use throws UnsupportedOperationException.
 */
package com.rennerix.market

import android.app.Activity
import com.android.billingclient.api.*

/** A billing client that the test answers in place of the store: each call answers responseCode. */
class FakeBillingClient : BillingClient() {
    // Read on every call, so changing it affects each later answer.
    var responseCode = BillingClient.BillingResponseCode.OK
    // Keyed by product type, as BillingTest fills it with ProductType.SUBS and ProductType.INAPP;
    // a type with no entry answers an empty list.
    val purchases = mutableMapOf<String, List<Purchase>>()
    val details = mutableListOf<ProductDetails>()
    // Purchase tokens in the order they were consumed or acknowledged.
    val consumed = mutableListOf<String>()
    val acknowledged = mutableListOf<String>()

    private fun result() = BillingResult.newBuilder().setResponseCode(responseCode).build()

    override fun isReady() = true
    // The listener is called back before startConnection returns, so setup is already finished at
    // that point.
    override fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(result())
    override fun endConnection() {}
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams) = result()
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        consumed += params.purchaseToken
        listener.onConsumeResponse(result(), params.purchaseToken)
    }
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledged += params.purchaseToken
        listener.onAcknowledgePurchaseResponse(result())
    }
    // The value of params.zza() selects the list from purchases; a missing key answers an empty
    // list.
    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(result(), purchases[params.zza()] ?: emptyList())
    // Only details whose productType equals params.zzb() are returned, copied into a new mutable
    // list.
    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(result(), details.filter { it.productType == params.zzb() }.toMutableList())

    // Each of these throws, so any call to them fails the test instead of answering quietly.
    override fun isFeatureSupported(feature: String) = throw UnsupportedOperationException()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = throw UnsupportedOperationException()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = throw UnsupportedOperationException()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = throw UnsupportedOperationException()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = throw UnsupportedOperationException()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = throw UnsupportedOperationException()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = throw UnsupportedOperationException()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = throw UnsupportedOperationException()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = throw UnsupportedOperationException()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
    override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = throw UnsupportedOperationException()
    override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = throw UnsupportedOperationException()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = throw UnsupportedOperationException()
}
