/*
 * Pairs a label with an amount string; both default to empty.
 */
package com.bradavia.bbl.bean

class SheetDetailMoney(
    var moneyName: String = "",
    var money: String = ""
)
