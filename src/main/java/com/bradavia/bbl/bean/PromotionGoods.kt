package com.bradavia.bbl.bean

import java.io.Serializable

/**
 * Serializable, so every field must stay serializable; text fields default to empty and numbers to
 * 0.0, never null.
 */
class PromotionGoods : Serializable {
    /**
     * id : 活动id
     * promotionName : 赠送商品006
     * bindType : MULTIPLE
     * promotionItemNo : 3011
     * zkText : 满赠
     */

    var id = ""
    var promotionName = ""
    var endDate = ""
    var bindType = ""
    var promotionItemNo = ""
    var zkText = ""
    /**
     * promotionId : 活动id
     * memo : 促销内容
     */

    var promotionId = ""
    var memo = ""
    /**
     * sheetNo : 单据id
     * stockType : 备货属性
     * filterValue : 赠送值
     * promotionSheetNo : 单据编号
     */

    var sheetNo = ""
    var startDate = ""
    var stockType = ""
    var filterValue = ""
    var promotionSheetNo = ""

    /**
     * giftImgName : /res/icons/flyjcxt.png
     * itemNo : 4030
     * giftListQty : 1
     * giftUnitNo : 规格,1024
     * mjType : 满赠
     */

    var giftImgName = ""
    var itemNo = ""
    /**
     * giftListQty and giftUnitNo are text, unlike the Double giftQty, so convert before doing
     * arithmetic.
     */
    var giftListQty = ""
    var giftUnitNo = ""
    var mjType = ""

    /**
     * bonousAmt : 0
     * filterType : BUY_QTY
     * buyQty : 1
     */

    var bonousAmt = 0.00
    var filterType = ""
    var buyQty = 0.00

    /**
     * explain : 此次优惠直接抵扣采购价格
     */
    var explain: String = ""

//     赠送商品名称
    var giftName = ""
//    赠送数量
    var giftQty = 0.00

    /**
     * 赠送的金额
     */
    var subMoney = 0.00

    /**
     * 活动限购数量
     */
    var limitedQty = 0.00

    var orderedQty = 0.00

//    是否支持在线支付
    var onlinePayFlag : String=""

    /**
     * 包干类型
     */
    var bgType: String = ""

    /**
     * 下单金额
     */
    var orderAmt = 0.00

    var reachVal = 0.00

    /**
     * 商品规格
     */
    var itemSize: String = ""

    /**
     * 组合套订单量
     */
    var orderQty = 0.00

    var price = 0.00

    /**
     * 满减兑换折扣价
     */
    var discount = 0.00
}
