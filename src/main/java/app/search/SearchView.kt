/*
 * Screen contract driven by SearchPresenter: it shows goods and batch lists and toggles loading.
 */
package app.search

import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsBatch

interface SearchView {
    /** 显示商品数据 */
    fun showGoods(goods: List<Goods>)

    /** 显示商品批次 */
    fun showBatches(batches: List<GoodsBatch>)

    /** 显示载入动画 */
    fun showLoading()

    /** 隐藏载入动画 */
    fun hideLoading()
}
