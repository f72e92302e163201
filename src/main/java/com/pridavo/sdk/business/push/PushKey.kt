package com.pridavo.sdk.business.push

/**
 * The keys of a push event's parameters: the user's for Reg and Login, the ad's for AdRevenue and
 * AdClick.
 */
enum class PushKey {
    UserId,
    UserMethod,
    UserRegTime,
    AdPlatform,
    AdFormat,
    AdUnitName,
    AdSource,
    AdPrecision,
    AdPlacement,
    Value,
    Currency,
}
