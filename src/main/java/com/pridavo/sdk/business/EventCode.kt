package com.pridavo.sdk.business

/**
 * Bus event codes: the ordinal is the code, so every code stays inside the bus's 0..9999 range.
 */
enum class EventCode {
    AbtestConfig,
    AbtestConfigStop,
    AdAppOpenPreload,
    AdAppOpenShow,
    AdAppOpenStop,
    AdBannerHide,
    AdBannerInit,
    AdBannerShow,
    AdInterPreload,
    AdInterShow,
    AdRewardPreload,
    AdRewardShow,
    CanLogout,
    Charge,
    ChargeBonus,
    ChargeCan,
    ChargeFinished,
    ChargeProductTypes,
    ChargeProducts,
    ChargeRecovery,
    ChargeRecoverySilent,
    ChargeSetCallback,
    ChargeTransactions,
    ChargeUnfinish,
    CustomerEvent,
    CustomerService,
    CustomerServiceDot,
    FAIDReady,
    Init,
    LeaderboardQuery,
    LeaderboardQueryInit,
    LeaderboardScore,
    LeaderboardUserUpdate,
    Link,
    Login,
    Logout,
    ManageSubscriptions,
    OnBecomeActive,
    OnCreate,
    OnResume,
    PushRoleData,
    RequestView,
    SetRegion,
    ShowAccountCenter,
    SocialShare,
    StoreGuide,
    SwitchAccount,
    TransferGet,
    TransferLoad,
    TransferSave,
    Unlink,
}

/**
 * Bus ids that are not event codes: activity results and the toyo popup. They sit above every
 * EventCode ordinal and below the handler ids (10000 up).
 */
object ResultCodes {
    const val activityResult = 1001
    const val toyoPopup = 1003
}
