package goodslist

import com.bradavia.bbl.bean.Goods

/**
 * 商品列表回调接口
 */
interface GoodsListCallback {
    /**
     * 显示商品列表
     * @param goods 商品列表
     */
    fun onGoodsLoaded(goods: MutableList<Goods>)
}
