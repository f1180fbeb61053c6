/*
 * Receives the presenter's goods list when a load attempt ends, successful or not.
 */
package goodslist2

import com.bradavia.bbl.bean.Goods

interface GoodsListView {
    fun onGoodsLoaded(goodsList: List<Goods>?)
}
