/*
 * Callbacks ReturnGoodsPresenter uses to show search results and refreshed expired goods.
 */
package app.returns2

import app.base.LoadingView
import com.bradavia.bbl.bean.Goods

interface ReturnGoodsView : LoadingView {
    fun showSearchResult(keyword: String, goodsList: MutableList<Goods>)
    fun refreshExpiredGoods()
}
