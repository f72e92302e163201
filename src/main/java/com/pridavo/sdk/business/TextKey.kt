package com.pridavo.sdk.business

/**
 * Result and UI texts. A reply carries the ordinal as its error code and the bus turns it back into
 * the text, so the ordinal of each key is its result code; key is the string resource's name.
 */
enum class TextKey(text: String) {
    Success("success"),
    Fail("fail"),
    Unknown("unknown"),
    Timeout("time_out"),
    NotReady("not_ready"),
    AdNotSupport("not_support"),
    AdFail("ad_fail"),
    AdRewardFail("ad_reward_fail"),
    AdAppOpenStop("ad_app_open_stop"),
    ChargeNotSupport("not_support"),
    ChargeParamsError("params_error"),
    ChargeNotItemRestored("charge_not_item_restore"),
    ChargeNotifyDelay("charge_notify_delay"),
    ChargeOrderFail("charge_order_fail"),
    ChargeProductError("charge_product_error"),
    ChargeProductFail("charge_product_fail"),
    ChargeTransactionCancel("charge_transaction_cancel"),
    ChargeTransactionFail("charge_transaction_fail"),
    ChargeTransactionInvalid("charge_transaction_invalid"),
    ChargeTransactionPending("charge_transaction_pending"),
    LinkAlready("link_already"),
    LinkTypeInValid("link_type_invalid"),
    LoginNoSupport("not_support"),
    LoginCancel("login_cancel"),
    LoginFail("login_fail"),
    LoginFailAccountNotExistOrPwdError("login_fail_not_exist"),
    LoginFailAccountAlreadyExists("account_already_exists"),
    LoginFailAccountFormatError("account_account_format_error"),
    LoginFailAccountPwdEmpty("account_pwd_empty"),
    LoginFailPasswordFormatError("account_pwd_format_error"),
    UIButtonOK("ui_button_ok"),
    UIButtonCancel("ui_button_cancel"),
    UIExitTitle("ui_exit_title"),
    UIExitContent("ui_exit_content");

    val key = "stardust_res_text_$text"
}

/**
 * Charge and login replies name the same result codes under these names.
 */
typealias ResultCode = TextKey
typealias SdkErrorCode = TextKey
