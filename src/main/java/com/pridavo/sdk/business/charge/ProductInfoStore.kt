package com.pridavo.sdk.business.charge

/**
 * The products the server names for this app: type 1 and 2 are one-time products, 3 a
 * subscription. Prices come later from the store. Filled by update; isReady until then is false.
 */
class ProductInfoStore {
    class Entry(var type: Int, val gameProductId: String?, val extra: String?) {
        var price: String? = null
        var currency: String? = null
    }

    private val entries = LinkedHashMap<String, Entry>()
    var source: String? = null
        private set

    @Synchronized
    fun update(types: Map<String, Entry>, source: String?) {
        entries.putAll(types)
        this.source = source
    }

    @Synchronized
    fun isReady() = source != null

    @Synchronized
    fun products(): Map<String, Entry> = LinkedHashMap(entries)

    @Synchronized
    fun product(id: String): Entry? = entries[id]

    @Synchronized
    fun typeOf(id: String): Int? = entries[id]?.type

    /** Type 0 gives every product. */
    @Synchronized
    fun load(type: Int): List<String> = entries.filter { type == 0 || it.value.type == type }.keys.toList()

    @Synchronized
    fun lookup(gameProductId: String): String? = entries.entries.firstOrNull { it.value.gameProductId == gameProductId }?.key

    @Synchronized
    fun updatePrice(id: String, price: String, currency: String) {
        entries.getOrPut(id) { Entry(0, null, null) }.also { it.price = price; it.currency = currency }
    }

    @Synchronized
    fun saveProductType(productId: String, productType: Int) {
        entries.getOrPut(productId) { Entry(productType, null, null) }.type = productType
    }

    fun updateStatus(productId: String, productType: Int) = saveProductType(productId, productType)
}
