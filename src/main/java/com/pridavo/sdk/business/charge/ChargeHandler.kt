/*
 * Runs a charge: charge resolves the platform product by id through lookupProduct, then
 * requestOrder either buys at once or posts an order request to the server, parses the reply into
 * Data and hands product, order number and extra to the purchase handler. Results travel over the
 * event getBus(). lookupProduct registers a handler that manager.queryProducts fires with the product
 * map, and requestOrder registers a callback that the HTTP reply feeds through sendEvent, where
 * null means failure. Every failure ends in postEvent on EventCode.Charge with a TextKey ordinal.
 */
package com.pridavo.sdk.business.charge

import com.pridavo.sdk.Stardust_ChargeOptions
import com.pridavo.sdk.business.ApiUrls
import com.pridavo.sdk.business.BusinessApi
import com.pridavo.sdk.business.CodedString
import com.pridavo.sdk.business.EventCode
import com.pridavo.sdk.business.TextKey
import com.pridavo.sdk.common.SdkDiagnostics
import com.pridavo.sdk.common.event.EventHandlerContext
import com.pridavo.sdk.common.event.getBus
import com.pridavo.sdk.common.event.postEvent
import com.pridavo.sdk.common.event.sendEvent
import com.pridavo.sdk.common.http.HttpError
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.http.HttpResult
import com.pridavo.sdk.common.logger.ClassLogger
import com.pridavo.sdk.common.util.decodeWithKey
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.wrapAsSdkException
import kotlinx.serialization.json.JsonObject

/**
 * Holds no state of its own; coordinator, productInfos, purchaseHandler and the product query all
 * come from manager.
 */
internal class ChargeHandler(private val manager: ChargeManager) {
    /**
     * 获取订单数据
     */
    fun requestOrder(
        product: PlatformProduct?,
        options: Stardust_ChargeOptions
    ) {
        // A platform product or a non-empty gameProductId must be present, or the order names no
        // product; then ChargeProductError is posted and nothing is requested.
        if (product == null && (options.gameProductId.isNullOrEmpty())) {
            logger.debug { missingProductIdMessage() }
            postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeProductError.ordinal)
            return
        }
        val userId = manager.coordinator.currentUserId()
        val channelParams = manager.coordinator.queryParams(product, options)

        // 不需要下单
        if (product != null && !options.hasExt() && channelParams == null) {
            // The direct purchase runs only when a product is known, options have no ext, and
            // queryParams returned null; order number and extra are both null here.
            manager.coordinator.purchase(product, null, null)
            return
        }

        // The callback gets null for any network or parse failure, else a Data built from the
        // reply. It is registered before the request is sent, so the HTTP completion has a target
        // for sendEvent.
        val callback = getBus().register { code, data: Data?, _: EventHandlerContext ->
            if (data == null) {
                logger.debug { requestFailMessage() }
                postEvent(
                    EventCode.Charge.ordinal,
                    0, TextKey.ChargeOrderFail.ordinal
                )
                return@register
            }
            // If the server names a product id other than the locally resolved one, the server's
            // id wins and is looked up again, e.g. local p1 with reply product_id p2 buys p2.
            // Lookup code 2 means the id was absent from the product map.
            if (!data.productId.isNullOrEmpty() && data.productId != product?.id) {
                lookupProduct(data.productId) { code, product ->
                    if (product == null) {
                        postEvent(
                            EventCode.Charge.ordinal, 0,
                            (if (code == 2) TextKey.ChargeProductError else TextKey.ChargeProductFail).ordinal,
                        )
                        return@lookupProduct
                    }
                    manager.productInfos.saveProductType(product.id, data.productType)
                    manager.coordinator.purchase(product, data.orderSn, data.extra)
                }
            } else {
                // With no server product id, an order made from gameProductId alone leaves nothing
                // to buy.
                if (product == null) {
                    postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeProductError.ordinal)
                    return@register
                }
                // The reply's product type is stored under the product id before the purchase
                // starts.
                manager.productInfos.saveProductType(product.id, data.productType)
                manager.coordinator.purchase(product, data.orderSn, data.extra)
            }
        }
        val roleLevel = options.roleLevel
        // Product fields are null when only gameProductId was given. package joins a leading
        // comma, the app id and the role level, with the level defaulting to 0, e.g. ",<appId>,0".
        val orderParams = mutableMapOf<String, Any?>(
            "money" to product?.num,
            "currency" to product?.currency,
            "product_name" to product?.name,
            "product_id" to product?.id,
            "BA2BfGQmvZ0=".decodeWithKey() to manager.coordinator.encodedParamValue(),
            "ext" to options.ext,
            "role_id" to options.roleId,
            "role_name" to options.roleName,
            "server_id" to options.serverId,
            "game_product_id" to options.gameProductId,
            "package" to CodedString(
                "," + ApiUrls.appConfigLazy.value
                    .appId + ",${roleLevel ?: 0}"
            ),
            "v" to "2"
        )
        // Coordinator params are merged last, so they replace any entry above with the same key.
        if (!channelParams.isNullOrEmpty()) {
            orderParams.putAll(channelParams)
        }
        // Any HTTP error is passed on to the callback as null.
        BusinessApi.request(
            HttpRequest(
                "POST",
                ApiUrls.buildUrl(
                    "/sdk/api/request"
                )
            ),
            orderParams,
            retries = 5
        ) { error: HttpError?, result: HttpResult?, params ->
            if (error != null) {
                sendEvent(callback, null)
                return@request
            }
            // Any exception here, including a missing result or body hit by !!, is reported to
            // SdkDiagnostics and becomes null for the callback.
            try {
                val json = result!!.jsonBody!!
                val content = json.getObject("content") ?: throw Exception("content empty")
                val dataText = content.getStringOrNull("data") ?: throw Exception("content[data] empty")
                // 格式：订单号,产品类型,时间
                val parts = BusinessApi.splitData(dataText)
                // data must yield at least order number, product type and time, e.g. parts [S1, 2,
                // T] give orderSn S1 and productType 2.
                if (parts.size < 3) {
                    throw Exception("content[data] invalid=$dataText")
                }
                val orderSn = parts[0]
                val productType = parts[1].toIntOrNull()
                    ?: throw Exception("content[data]productType invalid=$dataText")
                // The echoed time must equal the time entry in the params this callback received,
                // so a reply that does not match the request is rejected.
                if (parts[2] != params["time"]) {
                    throw Exception("content[data]time invalid=$dataText")
                }
                val extra = content.getObject("extra")
                val productId = content.getStringOrNull("product_id")
                sendEvent(callback, Data(productType, orderSn, extra, productId))
            } catch (e: Throwable) {
                SdkDiagnostics.reportException(e.wrapAsSdkException("HandlerCharge_requestOrder_error"))
                sendEvent(callback, null)
            }
        }
    }

    /**
     * 根据产品代码获取对应的产品，通过回调返回结果码（0：无产品列表，1：成功，2：找不到该产品）和产品
     */
    fun lookupProduct(
        productId: String,
        callback: (Int, PlatformProduct?) -> Unit
    ) {
        // The handler receives a map keyed by product id, or null when no list was fetched, and
        // maps these to codes 0, 2 or 1.
        getBus().registerHandler(1, { code, products: Map<String, PlatformProduct>?, _ ->
            if (products == null) {
                logger.debug {
                    productsMissingMessage( productId)
                }
                callback(0, null)
                return@registerHandler
            }
            val product = products[productId]
            if (product == null) {
                logger.debug {
                    productMissingMessage(productId)
                }
                callback(2, null)
                return@registerHandler
            }
            callback(1, product)
        }).let {
            // The registered handler is passed with a one-id list, so only the requested product
            // is queried.
            manager.loadProducts(listOf(productId),2, it)
        }
    }

    /**
     * 主入口
     */
    fun charge(
        options: Stardust_ChargeOptions
    ) {
        logger.info { handlerStartMessage() }
        // Only code 0 stops here. With code 2 the product is null and requestOrder goes on,
        // relying on gameProductId.
        if (options.productId.isNotEmpty()) {
            lookupProduct(options.productId) { code, product ->
                if(code == 0){
                    postEvent(EventCode.Charge.ordinal, 0, TextKey.ChargeProductFail.ordinal,)
                    return@lookupProduct
                }
                requestOrder(product, options)
            }
        } else {
            requestOrder(null, options)
        }
    }

    /**
     * Parsed order reply: order_sn and productType come from the first two data fields, and extra
     * and productId come straight from content.
     */
    data class Data(
        val productType: Int,
        val orderSn: String?,
        val extra: JsonObject?,
        val productId: String?
    )

    companion object {

        private val logger = ClassLogger(ChargeHandler::class)

        /**
         * Message builders used inside the logger lambdas above; the two product messages include
         * the looked-up id.
         */
        fun handlerStartMessage(): String{
            return "HandlerCharge start"
        }

        fun productsMissingMessage(productId: String): String{
            return "getProductLocale,no products=$productId"
        }

        fun productMissingMessage(productId: String): String{
            return "getProductLocale,no product=$productId"
        }

        fun requestFailMessage(): String{
            return "requestOrder,fail"
        }

        fun missingProductIdMessage(): String{
            return "requestOrder,product null && gameProductId empty"
        }
    }
}
