package app.cart

/**
 * @Describe: 购物车相关回调
 */
interface CartView {

    /**
     * 加载
     */
    fun showLoading()

    /**
     * 隐藏加载
     */
    fun hideLoading()

    /**
     * 设置购物车中的优惠券信息。
     */
    fun showCoupons()

    /**
     * Called after the add-to-cart popup reports its selection is finished.
     */
    fun refreshCart()
}
