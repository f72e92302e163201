// Stand-in for the store's billing library (plain): lists the products put in its catalog, owns nothing and answers every purchase unpaid.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import org.json.JSONObject

class BillingResult(val responseCode: Int, val debugMessage: String = "")

class ProductDetails(
    val productId: String,
    val productType: String,
    val title: String,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
)

class Purchase(
    val products: List<String>,
    val purchaseToken: String,
    val orderId: String?,
    val purchaseState: Int,
    val purchaseTime: Long,
    val obfuscatedProfileId: String?,
    val originalJson: String,
    val signature: String,
    val isAcknowledged: Boolean,
) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

class BillingFlowParams(val productDetails: ProductDetails, val obfuscatedProfileId: String?)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_DISCONNECTED = -1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_NOT_OWNED = 8
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(l: PurchasesUpdatedListener) = apply { listener = l }
        fun build() = BillingClient(listener!!)
    }

    private val main = Handler(Looper.getMainLooper())
    var isReady = false
        private set

    /**
     * Ready at once and never reports a disconnect, unlike Play Billing, which binds to the store
     * service and can call onBillingServiceDisconnected.
     */
    fun startConnection(l: BillingClientStateListener) {
        isReady = true
        main.post { l.onBillingSetupFinished(BillingResult(BillingResponseCode.OK)) }
    }

    fun queryProductDetailsAsync(ids: List<String>, type: String, l: (BillingResult, List<ProductDetails>) -> Unit) {
        val found = ids.mapNotNull { catalog[it] }.filter { it.productType == type }
        val code = if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED
        main.post { l(BillingResult(code), if (isReady) found else emptyList()) }
    }

    /** The flow ends without payment: the buyer leaves it, so nothing is bought. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!isReady) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        if (catalog[params.productDetails.productId] == null) return BillingResult(BillingResponseCode.ITEM_UNAVAILABLE)
        main.post { listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null) }
        return BillingResult(BillingResponseCode.OK)
    }

    /**
     * Always empty in this stub, whereas Play Billing returns the purchases of that type that the
     * user owns.
     */
    fun queryPurchasesAsync(type: String, l: (BillingResult, List<Purchase>) -> Unit) {
        val code = if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED
        main.post { l(BillingResult(code), emptyList()) }
    }

    /**
     * Every token gets ITEM_NOT_OWNED in this stub; Play Billing consumes an owned purchase's
     * token and answers OK.
     */
    fun consumeAsync(purchaseToken: String, l: (BillingResult, String) -> Unit) {
        main.post { l(BillingResult(BillingResponseCode.ITEM_NOT_OWNED), purchaseToken) }
    }

    fun acknowledgePurchase(purchaseToken: String, l: (BillingResult) -> Unit) {
        main.post { l(BillingResult(BillingResponseCode.ITEM_NOT_OWNED)) }
    }

    companion object {
        /**
         * The products the store offers this app, as its console would hold them; at first those of
         * the JSON file the system property billing.products names:
         * {"<id>": {"type": "inapp"|"subs", "title", "price", "micros", "currency"}}.
         */
        val catalog = LinkedHashMap<String, ProductDetails>().apply {
            val o = JSONObject(System.getProperty("billing.products")?.let { File(it).readText() } ?: "{}")
            for (id in o.keys()) o.getJSONObject(id).run {
                this@apply[id] = ProductDetails(id, getString("type"), getString("title"), getString("price"), getLong("micros"), getString("currency"))
            }
        }

        fun newBuilder(context: Context) = Builder()
    }
}
