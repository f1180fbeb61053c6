/*
 * Lets a goods-group loader report start, a possibly null result, and finish.
 */
package cart.goods

import com.bradavia.bbl.bean.GoodsGroup

interface GoodsGroupCallback {
    fun onGroupsLoaded(goodsGroups: List<GoodsGroup>?)
    fun onLoadFinished()
    fun onLoadStarted()
}
