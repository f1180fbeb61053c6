package app.home2

/**
 * 首页视图接口
 * 定义首页需要显示的数据展示方法
 */
interface HomeView {
    /**
     * 显示单据数量
     */
    fun showCount(amount: Int)

    /**
     * 显示统计数值
     */
    fun showAmount(amount: Int)

    /**
     * 显示优惠券统计信息
     */
    fun showCouponCounts(coupons: Int, vouchers: Int)

    /**
     * 显示用户信息
     */
    fun showProfile(name: String, phone: String)

    /**
     * 显示金额汇总
     */
    fun showAmountSummary(supDiAmt: Double, supDoAmt: Double, amount: Double, memo:String)

    /**
     * 显示订单状态统计
     */
    fun showOrderStatusCounts(unPay: Int, unReceive: Int, received: Int, canceled: Int)
}
