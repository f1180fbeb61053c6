/*
 * Groups goods under one sheet number and date range; list starts empty.
 */
package com.bradavia.bbl.bean

class Seckill {
    var startDate = ""
    var endDate = ""
    var sheetNo = ""
    var goodsList: MutableList<Goods> = ArrayList()
}
