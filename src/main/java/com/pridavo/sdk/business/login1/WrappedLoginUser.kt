/*
 * Presents an AccountData as a UserProfile by reading each field from it on every access. setInfo
 * has no effect.
 */
package com.pridavo.sdk.business.login1

@Suppress("SpellCheckingInspection", "PropertyName", "FunctionName")
open class WrappedLoginUser(val data: AccountData) : UserProfile {
    override fun setInfo(info: ExtraInfo) {

    }

    override val userId: String
        get() = data.userId

    override fun toRecord(): TokenInfo {
        return data.toTokenInfo()
    }

    override val name: String
        get() = data.name

    override val info: ExtraInfo
        get() = data.info!!

    override val icon: String?
        get() = data.icon

    override val tags: List<String>
        get() {
            // An empty tags string gives an empty list, and "a,b" gives ["a", "b"].
            return data.tags.takeIf { it.isNotEmpty() }?.split(',') ?: emptyList()
        }

}
