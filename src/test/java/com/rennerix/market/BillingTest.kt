/*
 * Tests in-app payment two ways: through PayMgr on the channel, and through GooglePay directly. In
 * both, reflection puts a FakeBillingClient into the private billingClient field, so the test
 * controls every store answer. Purchases are signed with an RSA key pair made per test instance,
 * and the same public key goes to init, so a matching signature passes Security.verifyPurchase and
 * any other fails. Results reach the test by two paths: payMgr events on the channel, which are
 * awaited because some arrive after the call returns, and strings that a BasePay.Listener adds to
 * results.
 */
package com.rennerix.market

import org.robolectric.RuntimeEnvironment
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.lorrivik.receiver.AppTestBase
import com.rennerix.market.base.iap.BasePay
import com.rennerix.market.base.iap.PayMgr
import com.rennerix.market.gp.iap.GooglePay
import com.rennerix.market.gp.iap.Security
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class BillingTest : AppTestBase() {
    /**
     * A new pair is made for each test method, since JUnit creates a new instance of the class per
     * test.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
    /**
     * The public key in X.509 encoding, Base64 text, which is the form init and verifyPurchase
     * receive.
     */
    private val publicKey = Base64.getEncoder().encodeToString(keys.public.encoded)
    private val results = mutableListOf<String>()

    /**
     * Signs the UTF-8 bytes with SHA1withRSA, the pairing that securityChecksTheRsaSignature shows
     * verifyPurchase accepts.
     */
    private fun sign(data: String) = Signature.getInstance("SHA1withRSA").run {
        initSign(keys.private)
        update(data.toByteArray())
        Base64.getEncoder().encodeToString(sign())
    }

    /**
     * Builds a purchase whose order id and token come from sku (token t-<sku>); it is signed
     * correctly unless a signature is passed, which lets a test supply a wrong one.
     */
    private fun purchase(sku: String, acknowledged: Boolean = false, signature: String? = null): Purchase {
        val json = """{"orderId":"o-$sku","productId":"$sku","purchaseState":0,"purchaseToken":"t-$sku","acknowledged":$acknowledged}"""
        return Purchase(json, signature ?: sign(json))
    }

    /**
     * Each micros value becomes one pricing phase of a single monthly offer, formatted as $
     * followed by the raw micros, so 4_990_000 becomes $4990000.
     */
    private fun subscription(sku: String, vararg micros: Long): ProductDetails {
        val phases = micros.joinToString(",") {
            """{"priceAmountMicros":$it,"formattedPrice":"$$it","priceCurrencyCode":"USD","billingPeriod":"P1M","billingCycleCount":1,"recurrenceMode":1}"""
        }
        val json = """{"productId":"$sku","type":"subs","title":"t","name":"n","description":"d",
            "subscriptionOfferDetails":[{"basePlanId":"b","offerIdToken":"tok","offerTags":[],"pricingPhases":[$phases]}]}"""
        // The String constructor is not public, so it is opened by reflection.
        return ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)
    }

    /** GooglePay on a client that the test answers, with its results recorded. */
    private fun googlePay(client: FakeBillingClient) = GooglePay().apply {
        // coins and lifetime_vip are the in-app SKUs and vip_month the subscription; the fake is
        // put into billingClient after init, so every later store call reaches it.
        init(RuntimeEnvironment.getApplication(), arrayOf("coins", "lifetime_vip"), arrayOf("vip_month"), publicKey)
        GooglePay::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(this, client)
        registerListener(object : BasePay.Listener {
            override fun onRestoreFinished() { results += "restored" }
            override fun onPayResult(r: BasePay.PayResult, i: Int, msg: String) { results += "$r $i" }
            override fun onDetailLoaded() { results += "detail" }
        })
    }

    /**
     * Passes the same SKUs and key as googlePay, but through the payMgrInit channel method.
     */
    private fun initThroughChannel() = call("payMgrInit", "inappSkuArray" to arrayListOf("coins", "lifetime_vip"),
        "subSkuArray" to arrayListOf("vip_month"), "base64PublicKey" to publicKey)

    @Test
    fun withoutTheStoreNothingIsPaid() {
        // No fake client is set in this test, so payMgrPay fails with code 1001, and each query
        // answers false or empty prices.
        assertEquals(true, initThroughChannel().value)
        assertEquals(true, call("payMgrPay", "sku" to "vip_month", "isOfferPersonalized" to false).value)
        // The pay result is an event that comes after the call returns, so the test waits for it.
        val result = await { events("payMgrOnPayResult").firstOrNull() }
        assertEquals("FAILED", result.getString("result"))
        assertEquals(1001, result.getInt("code"))
        assertFalse(json(call("payMgrCanPay", "sku" to "vip_month")).getBoolean("value"))
        assertFalse(json(call("payMgrHasPayed", "sku" to "vip_month")).getBoolean("value"))
        // With no details loaded, price and originPrice are both empty strings.
        assertEquals("""{"price":"","originPrice":""}""", call("payMgrGetPrice", "sku" to "vip_month").value)
        assertEquals(true, call("payMgrRestorePayment").value)
    }

    @Test
    fun restoreAndDetailsReachTheScreens() {
        // Called twice to show that a second init is accepted; the fake is then set on the
        // GooglePay held in PayMgr.pay.
        initThroughChannel()
        initThroughChannel()
        val client = FakeBillingClient()
        client.purchases[ProductType.SUBS] = listOf(purchase("vip_month", acknowledged = true))
        // Phases of 0, 4.99 and 9.99 in micros: the free phase is left out, so price is the lowest
        // paid phase and originPrice the highest.
        client.details += subscription("vip_month", 0, 4_990_000, 9_990_000)
        val pay = PayMgr.pay as GooglePay
        GooglePay::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(pay, client)

        call("payMgrRestorePayment")
        // Restore sends exactly one restore-finished event.
        assertEquals(1, await { events("payMgrOnRestoreFinished").takeIf { it.isNotEmpty() } }.size)
        assertTrue(json(call("payMgrHasPayed", "sku" to "vip_month")).getBoolean("value"))

        // queryAllGoodsDetail loads from the fake, which returns details whose productType matches
        // the query, so the subs entry comes back.
        pay.queryAllGoodsDetail()
        assertEquals(1, await { events("payMgrOnDetailLoaded").takeIf { it.isNotEmpty() } }.size)
        assertTrue(json(call("payMgrCanPay", "sku" to "vip_month")).getBoolean("value"))
        assertEquals("""{"price":"$4990000","originPrice":"$9990000"}""", call("payMgrGetPrice", "sku" to "vip_month").value)
    }

    @Test
    fun validPurchasesAreConsumedOrAcknowledged() {
        val client = FakeBillingClient()
        val pay = googlePay(client)
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // coins is consumed while lifetime_vip and vip_month are acknowledged; all three report
        // SUCCESS 0 and count as paid.
        pay.onPurchasesUpdated(ok, mutableListOf(purchase("coins"), purchase("lifetime_vip"), purchase("vip_month")))
        assertEquals(listOf("t-coins"), client.consumed)
        assertEquals(listOf("t-lifetime_vip", "t-vip_month"), client.acknowledged)
        assertEquals(listOf("SUCCESS 0", "SUCCESS 0", "SUCCESS 0"), results)
        assertTrue(pay.hasPayed("coins") && pay.hasPayed("lifetime_vip") && pay.hasPayed("vip_month"))
    }

    @Test
    fun badSignaturesCancelsAndFailuresAreReported() {
        val pay = googlePay(FakeBillingClient())
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // A signature over other data gives FAILED 1004 and nothing becomes owned. USER_CANCELED
        // gives USER_CANCELLED 0, and ERROR gives FAILED 6, which is the billing response code
        // itself.
        pay.onPurchasesUpdated(ok, mutableListOf(purchase("vip_month", signature = sign("other"))))
        pay.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
        pay.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ERROR).build(), null)
        assertEquals(listOf("FAILED 1004", "USER_CANCELLED 0", "FAILED 6"), results)
        assertFalse(pay.hasPayed("vip_month"))
    }

    @Test
    fun restoreReplacesTheOwnedSet() {
        val client = FakeBillingClient()
        val pay = googlePay(client)
        pay.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
            mutableListOf(purchase("coins")))
        assertTrue(pay.hasPayed("coins"))

        // Restore reads both product types; the subs purchase is validly signed, while the in-app
        // one is signed over other data.
        client.purchases[ProductType.SUBS] = listOf(purchase("vip_month", acknowledged = true))
        client.purchases[ProductType.INAPP] = listOf(purchase("lifetime_vip", acknowledged = true, signature = sign("x")))
        pay.restorePayment()
        // Restore answers through callbacks, so the test waits until "restored" is recorded.
        await { results.lastOrNull()?.takeIf { it == "restored" } }
        assertTrue(pay.hasPayed("vip_month"))
        // coins, bought before the restore, is gone, so restore replaces the owned set rather than
        // adding to it; the badly signed lifetime_vip is not added.
        assertFalse(pay.hasPayed("coins") || pay.hasPayed("lifetime_vip"))
    }

    @Test
    fun pricesAreTheLowestAndHighestPaidPhase() {
        val pay = googlePay(FakeBillingClient())
        // Phase order does not matter: 9.99 then 4.99 still gives price $4990000 and originPrice
        // $9990000.
        pay.skuDetailMap["vip_month"] = subscription("vip_month", 0, 9_990_000, 4_990_000)
        assertEquals("$4990000", pay.getPrice("vip_month"))
        assertEquals("$9990000", pay.getOriginPrice("vip_month"))
        // A free phase alone, or a SKU with no details, gives an empty price.
        pay.skuDetailMap["vip_month"] = subscription("vip_month", 0)
        assertEquals("", pay.getPrice("vip_month"))
        assertEquals("", pay.getPrice("unknown"))
    }

    @Test
    fun securityChecksTheRsaSignature() {
        val data = JSONObject(mapOf("productId" to "vip_month")).toString()
        assertTrue(Security.verifyPurchase(publicKey, data, sign(data)))
        // A changed payload, a string that is not a key, and an empty signature each make
        // verification answer false rather than throw.
        assertFalse(Security.verifyPurchase(publicKey, data + " ", sign(data)))
        assertFalse(Security.verifyPurchase("not a key", data, sign(data)))
        assertFalse(Security.verifyPurchase(publicKey, data, ""))
    }
}
