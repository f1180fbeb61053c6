package app.goodslist

import com.bradavia.bbl.bean.Goods

/**
 * @Describe: 商品列表相关回调
 */
interface GoodsListView {

    /**
     * 加载
     */
    fun showLoading()

    /**
     * 隐藏加载
     */
    fun hideLoading()

    /**
     * 设置商品数据
     */
    fun showGoods(goodsList: List<Goods>)


}
