/*
 * Holds one sheet's header as plain mutable properties: quantities and amounts as Double, codes,
 * names, flags and dates as String, plus two lists of Goods lines. Every property starts at 0.0,
 * an empty string or an empty list, so a fresh instance has no nulls. The class implements
 * Serializable, so an instance can be written out whole with Java serialization.
 */
package com.bradavia.bbl.bean

import java.io.Serializable

class Sheet : Serializable {
    var sheetQty: Double = 0.0
    var discountAmt: Double = 0.0
    var vouchersAmt: Double = 0.0
    var couponsAmt: Double = 0.0
    var transportFee: Double = 0.0

    var detailSize: Double = 0.0
    var sheetAmt: Double = 0.0
    var diffQty: Double = 0.0
    var orgiSheetAmt: Double = 0.0
    var realSheetAmt: Double = 0.0
    var realPayAmt: Double = 0.0
    var onlinePayAmt: Double = 0.0
    var codPayAmt: Double = 0.0
    var czPayAmt: Double = 0.0
    var differenceAmt: Double = 0.0
    var doRealPayAmt: Double = 0.0
    var doAmt: Double = 0.0


    var supplyFlag: String = ""
    var onlinePayway: String = ""
    var payWay: String = ""
    var stockType: String = ""
    var memo: String = ""
    /**
     * Read-only and set to an empty string; unlike the properties around it, it cannot be assigned
     * after construction.
     */
    val sheetNo: String = ""
    val doSheetNo: String = ""
    var branchNo: String = ""
    var dbranchNo: String = ""
    var yhBranchName: String = ""
    var yhBranchAddress: String = ""
    var manager: String = ""
    var sheetSource: String = ""
    var branchTel: String = ""
    var branchName: String = ""
    var approveFlag: String = ""
    var acctFlag: String = ""
    var deliveryType: String = ""
    var modifyDate: String = ""
    var createDate: String = ""
    var doCreateDate: String = ""
    var orderMan: String = ""
    var orderName: String = ""
    var supTel: String = ""
    var supcustName: String = ""
    var supcustNo: String = ""
    var supplierNo: String = ""
    var replenishFlag: String = ""
    var transNo: String = ""
    var ticketType: String = ""
    var routeSendMan: String = ""
    var isEvaluation: String = ""
    var branchRule: String = ""
    var shopRule: String = ""
    var salesmanFlag: String = ""

    /**
     * A mutable list, so lines can be added in place; sheetDetail below is typed as a read-only
     * List and can only be replaced as a whole.
     */
    var details: MutableList<Goods> = ArrayList()
    var minDeliveryMomey: Double = 0.0

    var sheetDetail: List<Goods> = ArrayList()


    var operType: String = ""
    var operId: String = ""
    var phone: String = ""

    var saleManTel: String = ""
    var routeManPhone: String = "" //物流员电话
    var routeMan: String = "" //送货人（物流员）


    var branchRate: String = ""
    var refundWay: String = "" //退款方式
    var address: String = "" //address
    var refundState: String = ""

    var receiptStatus: String = ""
}
