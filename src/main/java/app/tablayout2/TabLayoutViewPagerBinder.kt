/*
 * Keeps a ViewPager and an optional DslTabLayout in step. Page scroll and selection events from
 * the pager are forwarded to the tab layout, and tab changes made in the layout move the pager.
 * tabCount comes from the pager adapter and is 0 when the pager has no adapter.
 */
package app.tablayout2

import androidx.viewpager.widget.ViewPager
import com.angcyo.tablayout.DslTabLayout
import app.tablayout.TabStateListener

/**功用类
 *
 * @property viewPager ViewPager
 */
class TabLayoutViewPagerBinder(
    val viewPager: ViewPager,
    private val tabLayout: DslTabLayout?
) : ViewPager.OnPageChangeListener,
    TabStateListener {

    companion object {
        /**绑定[ViewPager]和[DslTabLayout]*/
        fun bind(viewPager: ViewPager, dslTabLayout: DslTabLayout?) {
            // The new instance is not returned. It stays reachable through the pager's listener
            // list, which init adds it to.
            TabLayoutViewPagerBinder(viewPager, dslTabLayout)
        }
    }

    init {
        viewPager.addOnPageChangeListener(this)
        // With a null tab layout, only the pager listener is registered, and the forwarded events
        // go nowhere.
        tabLayout?.setupViewPager(this)
    }

    //region---TabStateListener---

    override val tabCount: Int
        get() = viewPager.adapter?.count ?: 0

    override fun onTabChanged(oldIndex: Int, newIndex: Int) {
        // Scrolls smoothly only between neighbouring tabs: a change from 1 to 2 animates, while a
        // change from 0 to 3 jumps straight there.
        viewPager.setCurrentItem(newIndex, Math.abs(newIndex - oldIndex) <= 1)
    }

    //endregion---TabStateListener---

    //region---OnPageChangeListener---

    override fun onPageScrollStateChanged(state: Int) {
        tabLayout?.onPageScrollStateChanged(state)
    }

    override fun onPageScrolled(
        position: Int,
        positionOffset: Float,
        positionOffsetPixels: Int
    ) {
        tabLayout?.onPageScrolled(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageSelected(position: Int) {
        tabLayout?.onPageSelected(position)
    }

    //endregion---OnPageChangeListener---


}
