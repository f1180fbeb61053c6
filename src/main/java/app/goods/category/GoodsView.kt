/*
 * Declares screen callbacks for loading state, goods lists and category groups.
 */
package app.goods.category

import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsClsFirst

interface GoodsView {
    fun showLoading()
    fun hideLoading()
    fun showGoods(goods: List<Goods>)
    fun showCategories(categories: List<GoodsClsFirst>)
}
