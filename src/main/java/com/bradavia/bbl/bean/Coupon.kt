/*
 * Holds one coupon's data in mutable fields with empty or zero defaults, so an instance can be
 * created empty and filled in field by field.
 */
package com.bradavia.bbl.bean

class Coupon {
    var id: String = ""//优惠券id
    var createDate: String = ""
    var modifyDate: String = ""
    /**
     * Validity dates are kept as plain strings, and nothing here parses or compares them.
     */
    var startDate: String = ""
    var endDate: String = ""
    var status: String = ""
    var bundling: String = ""
    var subAmt: Double = 0.0//面值
    var limitAmt: Double = 0.0//订单满满金额
    var instructions: String = ""//优惠券说明
    var couponsNo: String = ""
    var couponsType: String = ""
    var filterType: String = ""
    var filterDatas: String = ""
    //优惠券显示状态
    var displayState: Int = 0
    var isChecked: Boolean = false //是否选中该优惠券
}
