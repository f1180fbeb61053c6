package promotion2

import com.bradavia.bbl.bean.PromotionGoods

/**
 * 促销商品列表回调接口
 */
interface PromotionListCallback {
    /**
     * 显示商品列表
     * @param goods 促销商品列表
     */
    fun showGoods(goods: List<PromotionGoods>)
}
