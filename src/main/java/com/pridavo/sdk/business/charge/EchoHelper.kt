/*
 * Three functions that each return their argument unchanged.
 */
package com.pridavo.sdk.business.charge

object EchoHelper {
    fun echo(p: String) = p
    fun echoList(list: List<String>) = list
    fun echoCopy(p: String) = p
}
