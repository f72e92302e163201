package com.pridavo.sdk

data class Stardust_InitOptions(val appv: String, val showSdkPrivacy: Boolean = false)

data class Stardust_DataInit(
    val deviceId: String,
    val appName: String,
    val appv: String,
    val appKey: String,
    val sdkVersion: String,
    val features: String,
    val debug: Boolean,
    val native: Boolean,
    val consolidated: Boolean
)

/**
 * The shell reads getUid()/getSid(); the SDK fills userId/sessionId.
 */
data class Stardust_DataLogin(
    @get:JvmName("getUid") val userId: String,
    @get:JvmName("getSid") val sessionId: String,
    val username: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val accessToken: String = ""
)

/**
 * productId is the store's id, gameProductId the game's own one (the shell's payId and productId).
 */
data class Stardust_ChargeOptions @JvmOverloads constructor(
    val productId: String,
    val ext: String? = null,
    val roleId: String? = null,
    val roleName: String? = null,
    val serverId: String? = null,
    val gameProductId: String? = null,
    val roleLevel: String? = null
) {
    fun hasExt(): Boolean = !ext.isNullOrEmpty()

    fun clone(productId: String) = copy(productId = productId)
}

/**
 * expires is kept as an int for the shell; the SDK hands in a Long time.
 */
data class Stardust_DataCharge(
    val orderSn: String,
    val consume_ext: String,
    val productId: String,
    val productType: Int,
    val is_effect: Boolean,
    val expires: Int
) {
    constructor(orderSn: String, consumeExt: String, productId: String, productType: Int, isEffect: Boolean, expires: Long) :
            this(orderSn, consumeExt, productId, productType, isEffect, expires.toInt())
}

data class Stardust_DataChargeProduct(
    val productId: String,
    val title: String,
    val price: String,
    val currencyCode: String,
    val extra: Any?
)

/**
 * type selects the target ("fb", "messenger", ...); url is shared before imgPath.
 */
data class Stardust_SocialShareOptions(val type: String, val url: String? = null, val imgPath: String? = null)

data class Stardust_TransferInfoOptions(val roleName: String, val roleId: String, val force: Boolean = false)

data class Stardust_DataTransferInfo(val transferId: String, val transferPwd: String)

data class Stardust_DataGetUser(val name: String, val avatar: String, val level: String, val serverId: String, val vip: String)

data class Stardust_DataLbQuery(val userId: String, val name: String, val score: Int)

/**
 * Names the server's board that stands for a board type; without it a type's board is its name.
 */
data class Stardust_LbQueryInitOptions(val type: Type, val board: String) {
    enum class Type { global }
}

data class Stardust_LbUserUpdateOptions(val name: String)
