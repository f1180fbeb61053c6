package com.bradavia.bbl.bean

import java.io.Serializable

import org.litepal.crud.LitePalSupport

/**
 * LitePalSupport lets instances be saved as table rows; Serializable lets ShareHistory carry them.
 */
class ScanGoods : LitePalSupport(), Serializable {
    /**
     * itemId : 商品id
     * realQty : 实际数量
     * itemName : 商品名称
     * salePrice : 销售价格
     * itemSubno : 卷烟编码68010201(商品编码010201)
     * unit : 实际单位
     * date : 时间
     */

    var itemId = ""
    var realQty = 0.00
    var itemName = ""
    var salePrice = 0.00
    var itemSubno = ""
    var unit = ""
    var date = ""
}
