package com.bradavia.bbl.bean

import java.io.Serializable

/*
sheetNo:"D0022100072",         单号
sheetAmt:10,                   总价
workDate:"2022-01-01",         完成时间
payStatus:1,                   支付状态
receiptStatus:1,               未处理
transNo:"A0001",               表示该结算单为“资金数据传输”导入的结算单
imgName:"imgName",             签收图片
arrearsAmt:100,                欠款金额
*/

class Bill : Serializable {
    /**
     * Bill is Serializable, so any field type added later must be Serializable too.
     */
    var sheetNo: String = ""//   单号
    var sheetAmt: Double = 0.0//    总价
    var workDate: String = ""//  完成时间
    /**
     * Kept as String, though the sample above shows numeric 1 for both statuses.
     */
    var payStatus: String = ""//  支付状态
    var receiptStatus: String = ""// 未处理
    var transNo: String = ""//  表示该结算单为“资金数据传输”导入的结算单
    var imgName: String = ""// 签收图片
    var arrearsAmt: Double = 0.0//  欠款金额

    var branchName: String = ""// 门店名称
    var branchNo: String = ""//  门店编号
    var branchTel: String = ""// 门店电话
}
