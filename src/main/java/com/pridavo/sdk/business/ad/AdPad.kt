/*
 * Describes a loaded ad that a loader stores. It reports its own freshness and ecpm, and its
 * network and adName default to the loader's name. The ecpm hint callbacks do nothing unless
 * implemented.
 */
package com.pridavo.sdk.business.ad

interface AdPad {
    fun isStale(timeTillNow: Long): Boolean
    /**
     * The opposite of isStale unless overridden.
     */
    fun isFresh(timeTillNow: Long): Boolean = !isStale(timeTillNow)

    val network: String
        get() = loader.name
    val ecpm: Double

    fun onFirstEcpmHint(ecpm: Double, firstName: String) {
    }

    fun onSecondEcpmHint(ecpm: Double, secondName: String) {
    }

    val adName: String
        get() = loader.name
    val loader: AdLoader

}
