package cart

/**
 * 购物车页视图契约。
 *
 * <p>Presenter 通过该契约通知 UI 展示加载、刷新分组和清空状态。</p>
 */
interface CartView {

    /** 隐藏购物车加载视图。 */
    fun hideLoading()

    /** 显示购物车加载视图。 */
    fun showLoading()

    /**
     * 根据 AppState 中的购物车数据刷新分组 UI。
     */
    fun refreshGoodsGroups()

    /** 展示购物车为空的状态。 */
    fun showEmpty()
}
