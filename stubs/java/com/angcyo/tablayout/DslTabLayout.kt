/*
 * Stand-in for DslTabLayout (com.angcyo.tablayout, not served by a registry here): a row of tabs,
 * one per child view. A tap selects a tab; the selected child is marked selected, and the
 * config's onSelectIndexChange hears of each change. It can follow a ViewPager through the app's
 * TabStateListener.
 */
package com.angcyo.tablayout

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import app.tablayout.TabStateListener

class DslTabLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val config = DslTabLayoutConfig()
    private var pagerListener: TabStateListener? = null
    private var currentIndex = -1

    /** The tab selected when the tabs are first laid out. */
    var tabDefaultIndex = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun configTabLayoutConfig(action: DslTabLayoutConfig.() -> Unit) {
        config.action()
    }

    fun setupViewPager(listener: TabStateListener) {
        pagerListener = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener { setCurrentItem(indexOfChild(it), true) }
        if (currentIndex < 0 && indexOfChild(child) == tabDefaultIndex) select(tabDefaultIndex, false)
        else child.isSelected = indexOfChild(child) == currentIndex
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        if (childCount == 0) currentIndex = -1
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (currentIndex < 0 && tabDefaultIndex in 0 until childCount) select(tabDefaultIndex, false)
        super.onLayout(changed, l, t, r, b)
    }

    fun setCurrentItem(index: Int, fromUser: Boolean = false) {
        if (index !in 0 until childCount) return
        val from = currentIndex
        select(index, fromUser)
        if (from != index) pagerListener?.onTabChanged(from, index)
    }

    private fun select(index: Int, fromUser: Boolean) {
        val from = currentIndex
        currentIndex = index
        for (i in 0 until childCount) getChildAt(i).isSelected = i == index
        config.onSelectIndexChange(from, listOf(index), from == index, fromUser)
    }

    fun onPageScrollStateChanged(state: Int) {
    }

    fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    fun onPageSelected(position: Int) {
        if (position != currentIndex) select(position, false)
    }
}

/** What the tab layout tells its owner. */
class DslTabLayoutConfig {
    var onSelectIndexChange: (fromIndex: Int, selectIndexList: List<Int>, reselect: Boolean, fromUser: Boolean) -> Unit =
        { _, _, _, _ -> }
}

/** One density-independent pixel, in pixels. */
val dp: Float
    get() = android.content.res.Resources.getSystem().displayMetrics.density

/** One density-independent pixel, in whole pixels. */
val dpi: Int
    get() = dp.toInt()

/** The colour [fraction] of the way from [startColor] to [endColor]. */
fun evaluateColor(fraction: Float, startColor: Int, endColor: Int): Int =
    android.animation.ArgbEvaluator().evaluate(fraction, startColor, endColor) as Int

/** Tints the view's background drawable with [color]. */
fun View.tintDrawableColor(color: Int) {
    background?.mutate()?.setTint(color)
}
