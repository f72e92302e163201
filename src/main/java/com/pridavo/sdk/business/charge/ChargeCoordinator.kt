/*
 * Wraps the Play Billing client for the charge flow. start connects and sets the charge state to 1
 * or 0. requestProducts and recover each send one async query per product type and count the
 * callbacks down to a single bus event. purchase launches the billing flow with either an order
 * code or an encoded price. onPurchasesUpdated turns store results into ChargeTransactions, or
 * into Charge cancel or fail events, and finishPurchase later consumes or acknowledges. The client
 * is built lazily from AdContext.activity, so the first call that uses it needs an activity.
 */
package com.pridavo.sdk.business.charge

import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.SdkHelper
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.business.init.PopupRecords.ImageType
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.storage.SqliteStorage
import kotlinx.serialization.json.JsonObject

/**
 * The store side of charging: connects, lists products, launches purchases, reads what the user
 * owns and acknowledges it once delivered. Store results come back on the main thread as bus events.
 */
class ChargeCoordinator(private val manager: ChargeManager) : PlatformChannel, PurchasesUpdatedListener {
    private val client by lazy { BillingClient.newBuilder(AdContext.activity!!).setListener(this).build() }
    internal val notifyRecord: NotifyRecord by lazy {
        // The NotifyRecordStore schema is added to the statement list before the "charge"
        // SqliteStorage is built.
        NotifyRecordStore(SqliteStorage("charge", ArrayList<String>().also { NotifyRecordStore.addSchema(it) }))
    }

    override fun getChannelName() = "google"

    override fun setState(state: Int) {
        ApiUrls.chargeState.value = state
    }

    /**
     * This is an empty string when no uid is known.
     */
    fun currentUserId(): String = ApiUrls.userInfo.getUid() ?: ""

    fun encodedParamValue(): Any? = getChannelName()

    /** Charging is ready once the store is connected, and not supported when it cannot be. */
    fun start() {
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                LOGGER.info { "store connected,code=${result.responseCode}" }
                val ok = result.responseCode == BillingResponseCode.OK
                // Any non-OK setup result sets state 0. A later disconnect leaves the state as it
                // was.
                setState(if (ok) 1 else 0)
                if (ok) sendEvent(EventCode.ChargeCan.ordinal)
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    /** Sends the found products, keyed by id, to consumeEventId; null when the store failed. */
    fun requestProducts(ids: List<String>, type: Int, consumeEventId: Int) {
        LOGGER.info { "requestProducts,type=$type,ids=$ids" }
        val (oneTime, subs) = manager.splitByType(ids)
        // Only types that have ids are queried. For example, two one-time ids and no subscriptions
        // give a single INAPP query.
        val queries = mapOf(ProductType.INAPP to oneTime, ProductType.SUBS to subs).filterValues { it.isNotEmpty() }
        // With nothing to query, an empty map is sent at once and no store call is made.
        if (queries.isEmpty()) return sendEvent(consumeEventId, emptyMap<String, PlatformProduct>())
        val products = LinkedHashMap<String, PlatformProduct>()
        var left = queries.size
        var failed = false
        queries.forEach { (productType, list) ->
            client.queryProductDetailsAsync(list, productType) { result, details ->
                failed = failed || result.responseCode != BillingResponseCode.OK
                details.forEach { products[it.productId] = it.toPlatformProduct() }
                // The last callback sends the merged map. Null is sent only when some query failed
                // and no products came back at all. If INAPP fails but SUBS returns one product,
                // that product is still sent.
                if (--left == 0) sendEvent(consumeEventId, if (failed && products.isEmpty()) null else products)
            }
        }
    }

    /** The order number travels with the purchase; a purchase without one carries its price instead. */
    fun purchase(product: PlatformProduct, orderSn: String?, extra: JsonObject?) {
        extra.invokeOrPopup {
            // An empty order number counts as missing, so the price is encoded with the locale.
            val code = if (orderSn.isNullOrEmpty()) encodeCharge(product.num, product.currency, ChargeManager.locale) else formatOrderId(orderSn)
            val result = client.launchBillingFlow(AdContext.activity!!, BillingFlowParams(product.platformData as ProductDetails, code))
            // A launch rejected at once goes through onPurchasesUpdated with null purchases, so it
            // ends as a cancel or fail event.
            if (result.responseCode != BillingResponseCode.OK) onPurchasesUpdated(result, null)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        LOGGER.info { "purchase result,code=${result.responseCode},${result.debugMessage}" }
        when {
            // An OK result with null purchases falls through to the fail branch.
            result.responseCode == BillingResponseCode.OK && purchases != null -> sendEvent(
                EventCode.ChargeTransactions.ordinal,
                ChargeManager.ChargeTransactionsData(EventCode.Charge.ordinal, purchases.map { StoreTransaction(it, this) }),
            )
            result.responseCode == BillingResponseCode.USER_CANCELED ->
                postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionCancel.ordinal)
            else -> postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeTransactionFail.ordinal)
        }
    }

    /** Sends what the user owns, one-time products and subscriptions, to ChargeTransactions for eventId. */
    fun recover(eventId: Int) {
        val owned = ArrayList<PlatformTransaction>()
        // There are two queries, INAPP and SUBS, and whichever callback arrives second sends the
        // result.
        var left = 2
        var failed = false
        for (productType in listOf(ProductType.INAPP, ProductType.SUBS)) {
            client.queryPurchasesAsync(productType) { result, purchases ->
                failed = failed || result.responseCode != BillingResponseCode.OK
                purchases.mapTo(owned) { StoreTransaction(it, this) }
                if (--left > 0) return@queryPurchasesAsync
                // Unlike requestProducts, a single failed query discards everything collected and
                // posts Fail to eventId.
                if (failed) postEvent(eventId, 0, TextKey.Fail.ordinal)
                else sendEvent(EventCode.ChargeTransactions.ordinal, ChargeManager.ChargeTransactionsData(eventId, owned))
            }
        }
    }

    /** Consumes a one-time product of type 1, acknowledges anything else. */
    internal fun finishPurchase(purchase: Purchase, productId: String) {
        // Consuming lets a type-1 product be bought again. Other types are acknowledged once and
        // skipped if already acknowledged. Both results are only logged.
        if (manager.productInfos.typeOf(productId) == 1) {
            client.consumeAsync(purchase.purchaseToken) { r, _ -> LOGGER.info { "consume,code=${r.responseCode}" } }
        } else if (!purchase.isAcknowledged) {
            client.acknowledgePurchase(purchase.purchaseToken) { r -> LOGGER.info { "acknowledge,code=${r.responseCode}" } }
        }
    }

    /** Opens the store's subscription page, for one product when given. */
    fun manageSubscriptions(productId: String?) {
        // It does nothing when there is no activity.
        val activity = AdContext.activity ?: return
        var url = "https://play.google.com/store/account/subscriptions"
        // With a product id, the sku and package name are appended so the page opens on that
        // subscription.
        if (!productId.isNullOrEmpty()) url += "?sku=$productId&package=${activity.packageName}"
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    fun showPayPopup(data: String?, extra: String?) {
        SdkHelper.loadImage(data, extra, ImageType.CHARGE)
    }

    private fun ProductDetails.toPlatformProduct() =
        PlatformProduct(productId, title, formattedPrice, formatAmount(priceAmountMicros), priceCurrencyCode, this)

    companion object {
        private val LOGGER = ClassLogger(ChargeCoordinator::class)
    }
}
