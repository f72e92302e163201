/*
 * Sorts ad pads by eCPM, descending, by swapping the operands of compareTo.
 */
package com.pridavo.sdk.business.ad

/** Highest eCPM first. */
class AdPadComparator : Comparator<AdPad> {
    override fun compare(a: AdPad, b: AdPad): Int = b.ecpm.compareTo(a.ecpm)
}
