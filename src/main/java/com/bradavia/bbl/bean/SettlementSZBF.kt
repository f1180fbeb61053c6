/*
 * One promotion option with its gift goods; isChoose marks selection, false by default.
 */
package com.bradavia.bbl.bean

class SettlementSZBF {
    var isChoose = false
    var reachVal = 0.00
    var promotionSheetNo = ""
    var promotionType = ""
    var memo = ""
    var message = ""
    var groupNo = ""
    var giftList: List<Goods> = ArrayList()
}
