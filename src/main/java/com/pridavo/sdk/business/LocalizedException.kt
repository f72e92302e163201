/*
 * Carries a TextKey for the user-facing text and uses the key's name as the default message.
 */
package com.pridavo.sdk.business

class LocalizedException(val langText: TextKey, msg: String = langText.name, cause: Throwable? = null) :
    Exception(msg, cause)
