package com.pridavo.sdk.business.init

/**
 * SDK 远程配置拉取结果实体。
 *
 * @property status 远程配置拉取状态码
 * @property throttleEndTimeMillis 限流截止时间（毫秒），默认为 0
 */
data class RemoteConfigResult(
    val status: Int,
    val throttleEndTimeMillis: Long = 0L,
)
