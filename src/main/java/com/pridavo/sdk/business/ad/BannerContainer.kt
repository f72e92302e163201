/*
 * Holds the banner views on screen: a center FrameLayout that spans the width and, in dual mode,
 * left and right halves nested inside it. initContainers must run first, because showContainer
 * dereferences the center container. showContainer then attaches the center container to the
 * window's root view once and places it at the top or bottom. The controllers swap ads in and out
 * per slot with addView and clearContainer.
 */
package com.pridavo.sdk.business.ad

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.pridavo.sdk.common.AdContext
import com.pridavo.sdk.helper.DeviceSettings
import com.pridavo.sdk.helper.DisplayHelper

abstract class BannerContainer {

    private var centerContainer: FrameLayout? = null
    fun getCenterContainer(): FrameLayout? {
        return centerContainer
    }

    fun setCenterContainer(container: FrameLayout?) {
        centerContainer = container
    }

    /**
     * Banner size in dp as (width, height), computed once; only the height is used here, converted
     * to pixels for every container.
     */
    open val adSize: Pair<Int, Int> by lazy { computeAdSize() }
    private var leftContainer: FrameLayout? = null
    fun getLeftContainer(): FrameLayout? {
        return leftContainer
    }

    fun setLeftContainer(container: FrameLayout?) {
        leftContainer = container
    }

    private var rightContainer: FrameLayout? = null
    fun getRightContainer(): FrameLayout? {
        return rightContainer
    }

    fun setRightContainer(container: FrameLayout?) {
        rightContainer = container
    }

    /**
     * Fixed to true here; subclasses can change the answer by overriding isAutoRefreshable.
     */
    private val autoRefreshable: Boolean = true
    /**
     * Read once, when the container is created.
     */
    private val largeScreen: Boolean = DeviceSettings.isLargeScreen()

    open fun isLargeScreen(): Boolean {
        return largeScreen
    }

    open fun isAutoRefreshable(): Boolean {
        return autoRefreshable
    }

    /**
     * Set only in dual mode, from the activity's pixel width at init time.
     */
    private var screenWidth: Int = 0

    fun initContainers(isSupportsDualAd: Boolean) {
        centerContainer = FrameLayout(AdContext.activity!!).apply {
            setBackgroundColor(Color.TRANSPARENT)
        }
        if (isSupportsDualAd) {
            screenWidth = AdContext.activity!!.resources.displayMetrics.widthPixels
            leftContainer = FrameLayout(AdContext.activity!!).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }
            // Each side gets half the screen, pinned to start or end; on a 1080 px wide screen
            // that is 540 px.
            leftContainer?.layoutParams = FrameLayout.LayoutParams(
                screenWidth / 2,
                DisplayHelper.dpToPx(
                    AdContext.activity!!,
                    adSize.second
                ), Gravity.START
            )
            rightContainer = FrameLayout(AdContext.activity!!).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }
            rightContainer?.layoutParams = FrameLayout.LayoutParams(
                screenWidth / 2,
                DisplayHelper.dpToPx(
                    AdContext.activity!!,
                    adSize.second
                ), Gravity.END
            )
            centerContainer?.addView(leftContainer)
            centerContainer?.addView(rightContainer)
        }
    }

    fun showContainer(atBottom: Boolean) {
        val showGravity = if (atBottom) {
            Gravity.BOTTOM
        } else {
            Gravity.TOP
        }
        // The params are rebuilt only when they are not FrameLayout params or sit on the other
        // edge, so repeated shows on the same edge keep the existing ones.
        if (centerContainer!!.layoutParams !is FrameLayout.LayoutParams || (centerContainer!!.layoutParams as FrameLayout.LayoutParams).gravity != showGravity) {
            centerContainer!!.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                DisplayHelper.dpToPx(AdContext.activity!!, adSize.second),
                showGravity
            )
        }
        centerContainer!!.visibility = View.VISIBLE
        // Attached only when it has no parent, so repeated shows never add it twice.
        if (centerContainer!!.parent == null) {
            val decorView: View = AdContext.activity!!.window.decorView
            val rootView = decorView.rootView as ViewGroup
            rootView.addView(centerContainer!!)
        }
    }

    /**
     * INVISIBLE keeps the views and their ads in place. isContainerVisible turns false, which
     * makes the controllers skip showing.
     */
    fun hideContainer() {
        if (null != centerContainer) {
            centerContainer!!.visibility = View.INVISIBLE
        }
    }

    fun isContainerVisible(): Boolean {
        return centerContainer?.visibility == View.VISIBLE
    }

    /**
     * Each slot holds one ad: existing children are removed before the new view goes in, and the
     * slot is made visible.
     */
    fun addView(bannerAd: View, position: BannerManager.AdPosition) {
        when (position) {
            BannerManager.AdPosition.CENTER -> {
                centerContainer?.visibility = View.VISIBLE
                centerContainer?.removeAllViews()
                centerContainer?.addView(bannerAd)
            }

            BannerManager.AdPosition.LEFT -> {
                leftContainer?.visibility = View.VISIBLE
                leftContainer?.removeAllViews()
                leftContainer?.addView(bannerAd)
            }

            BannerManager.AdPosition.RIGHT -> {
                rightContainer?.visibility = View.VISIBLE
                rightContainer?.removeAllViews()
                rightContainer?.addView(bannerAd)
            }
        }
    }

    /**
     * Removes the ad views of one slot without changing its visibility.
     */
    fun clearContainer(position: BannerManager.AdPosition) {
        when (position) {
            BannerManager.AdPosition.CENTER -> {
                centerContainer?.removeAllViews()
            }

            BannerManager.AdPosition.LEFT -> {
                leftContainer?.removeAllViews()
            }

            BannerManager.AdPosition.RIGHT -> {
                rightContainer?.removeAllViews()
            }
        }
    }

    companion object {
        /**
         * Large screens get 728×90 dp, others 320×50 dp.
         */
        fun computeAdSize(): Pair<Int, Int> {
            if (DeviceSettings.isLargeScreen()) {
                return Pair(728, 90)
            }
            return Pair(320, 50)
        }
    }
}
