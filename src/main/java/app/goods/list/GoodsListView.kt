/*
 * Callbacks the goods list presenter drives: loading on, loading off, then the list to show.
 */
package app.goods.list

import com.bradavia.bbl.bean.Goods

interface GoodsListView {
    fun showLoading()
    fun hideLoading()
    fun showGoodsList(goods: List<Goods>)
}
