/*
 * Declares the single callback through which a list of coupons is handed over for display.
 */
package app.coupon

import com.bradavia.bbl.bean.Coupon

interface CouponListView {
    fun showCoupons(couponList: List<Coupon>)
}
