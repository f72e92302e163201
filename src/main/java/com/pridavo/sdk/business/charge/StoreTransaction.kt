package com.pridavo.sdk.business.charge

import com.android.billingclient.api.Purchase
import com.pridavo.sdk.business.ApiUrls

/**
 * A store purchase. Its order number, or for a purchase made without an order its price, comes back
 * from the code the purchase was launched with (see decodeCharge); finishing acknowledges it.
 */
internal class StoreTransaction(private val purchase: Purchase, private val coordinator: ChargeCoordinator) :
    PlatformTransaction(filterPreVerify = true) {
    private val code = decodeCharge(purchase.obfuscatedProfileId)

    init {
        state.value = if (purchase.purchaseState == Purchase.PurchaseState.PENDING) 1 else 2
    }

    override val channel: String get() = ApiUrls.apiDomain.value
    override val productId: String = purchase.products.firstOrNull() ?: ""
    override val orderSn: String = code[0] ?: ""
    override val orderId: String = purchase.orderId ?: ""
    override val version: String = purchase.purchaseTime.toString()

    override fun buildExtras(products: ProductInfoStore): Map<String, Any?> = mapOf(
        "order_sn" to orderSn,
        "product_id" to productId,
        "product_type" to products.typeOf(productId),
        "money" to code[1],
        "currency" to code[2],
        "region" to code[3],
        "order_id" to orderId,
        "purchase_token" to purchase.purchaseToken,
        "data" to purchase.originalJson,
        "sign" to purchase.signature,
    )

    override fun onFinished() = coordinator.finishPurchase(purchase, productId)
}
