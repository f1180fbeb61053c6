package com.bradavia.bbl.bean

/**
 * All fields are val with fixed defaults; nothing in this class assigns them.
 */
class BalanceDetail {
    val availableCzAmt = 0.0        //可用余额
    val busiAmt = 0.0               //余额变动
    val busiFrozenAmt = 0.0         //冻结金额
    val preCzAmt = 0.0              //变化前余额
    val memo = ""                   //相关单号
    val dmMemo = ""                 //备注
    val createDate = ""             //变更时间
    val sheetNo = ""

}
