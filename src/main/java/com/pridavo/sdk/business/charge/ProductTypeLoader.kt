package com.pridavo.sdk.business.charge

import com.pridavo.sdk.business.StorageKeys
import com.pridavo.sdk.business.down.DownRequest
import com.pridavo.sdk.common.storage.KeyValueStore
import com.pridavo.sdk.common.util.getLongOrNull
import com.pridavo.sdk.common.util.getStringOrNull
import com.pridavo.sdk.common.util.jsonDecode
import kotlinx.serialization.json.JsonObject

/**
 * Fetches the product table ({"<productId>": {"type", "game_product_id", "extra"}}) as the down
 * event "product_infos" and keeps the last one with its version. The callback gets the table and
 * its source text: "" when the server has none, null when neither the server nor storage has one.
 */
class ProductTypeLoader {
    fun load(cb: (Map<String, ProductInfoStore.Entry>?, String?) -> Unit) {
        val kv = KeyValueStore.getInstance()
        val version = kv.decodeString(StorageKeys.productInfosVersion) ?: ""
        DownRequest().requestDown(mapOf(StorageKeys.productInfos to version)) { res ->
            val fresh = res?.get(StorageKeys.productInfos)
            if (fresh != null) {
                kv.encodeString(StorageKeys.productInfos, fresh.second)
                kv.encodeString(StorageKeys.productInfosVersion, fresh.first)
            }
            val source = fresh?.second ?: kv.decodeString(StorageKeys.productInfos) ?: res?.let { "" }
            cb(source?.ifEmpty { null }?.jsonDecode()?.mapValues { (_, v) ->
                val o = v as? JsonObject
                ProductInfoStore.Entry(o?.getLongOrNull("type")?.toInt() ?: 0, o?.getStringOrNull("game_product_id"), o?.getStringOrNull("extra"))
            }, source)
        }
    }
}
