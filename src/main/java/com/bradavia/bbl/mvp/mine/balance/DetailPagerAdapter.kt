/*
 * Serves a fixed, pre-built fragment list to the ViewPager by position; titles are empty because
 * tab labels come from views added to the tab layout.
 */
package com.bradavia.bbl.mvp.mine.balance

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import app.base.BaseFragment

class DetailPagerAdapter (private val list: List<BaseFragment>, fm: FragmentManager) : FragmentPagerAdapter(fm, 0) {
    override fun getItem(position: Int): BaseFragment {
        return list[position]
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return ""
    }
}
