/*
 * Display callbacks that GoodsPresenter2 uses for the goods list and the loading indicator.
 */
package app.goods

import com.bradavia.bbl.bean.Goods

interface GoodsView {

    fun showGoods(goods: MutableList<Goods>)

    fun showLoading()

    fun hideLoading()
}
