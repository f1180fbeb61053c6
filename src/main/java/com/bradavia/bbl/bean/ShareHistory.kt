/*
 * Serializable snapshot pairing a date string with a mutable ScanGoods list, initially empty.
 */
package com.bradavia.bbl.bean

import java.io.Serializable

class ShareHistory : Serializable {
    /**
     * date : 时间
     * goodsList : 扫描商品列表
     */
    var date = ""
    var goodsList: MutableList<ScanGoods> = java.util.ArrayList()
}
