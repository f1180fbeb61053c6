/*
 * Callbacks the goods list presenter uses to drive loading state and display.
 */
package cylario

import com.bradavia.bbl.bean.Goods

interface GoodsListView {
    fun showLoading()
    fun showGoods(goods: MutableList<Goods?>?)
    fun hideLoading()
}
