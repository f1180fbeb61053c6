/*
 * A loading view that can also display a list of goods.
 */
package app.goods2

import app.base.LoadingView
import com.bradavia.bbl.bean.Goods

interface GoodsCategoryView : LoadingView {
    fun showGoods(goodsList: List<Goods>)
}
