package com.bradavia.bbl.bean

/**
 * One batch of an item sent to the branch: its sheet, quantity and dates.
 */
class GoodsBatch {
    var sheetNo: String = ""
    var outQty: Double = 0.0
    var productionDate: String = ""
    var effcetDate: String = ""
}
