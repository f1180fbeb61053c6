/*
 * Callback interface that delivers a nullable list of Goods.
 */
package goods

import com.bradavia.bbl.bean.Goods

interface GoodsListCallback {
    fun onGoodsList(goodsList: List<Goods>?)
}
