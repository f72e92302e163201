/*
 * Sorts banner ads by eCPM, descending, by swapping compareTo's operands.
 */
package com.pridavo.sdk.business.ad

/** Highest eCPM first. */
class AdPriorityComparator : Comparator<BannerAd> {
    override fun compare(a: BannerAd, b: BannerAd): Int = b.ecpm.compareTo(a.ecpm)
}
