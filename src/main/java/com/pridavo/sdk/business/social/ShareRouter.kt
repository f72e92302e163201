/*
 * Chooses a share backend from the options' type string. "fb" and "messenger" create a fresh
 * FacebookShare with the flag false or true. Any other type, including an empty one, goes to
 * ShareFallback, and fn receives the resulting code.
 */
package com.pridavo.sdk.business.social

import com.pridavo.sdk.Stardust_SocialShareOptions
import com.pridavo.sdk.business.facebook.FacebookShare

class ShareRouter {
    fun route(options: Stardust_SocialShareOptions, fn: (Int) -> Unit) {
        when (options.type) {
            "fb" -> {
                FacebookShare().share(false, options, fn)
            }
            "messenger" -> {
                FacebookShare().share(true, options, fn)
            }
            else -> {
                //default share
                ShareFallback.share(options, fn)
            }
        }
    }
}
