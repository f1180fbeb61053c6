/*
 * Stores one search-history item name as a LitePal table row.
 */
package com.bradavia.bbl.bean

import org.litepal.annotation.Column
import org.litepal.crud.LitePalSupport

/**
 * 搜索历史
 */
class GoodsName : LitePalSupport() {
    @Column(index = true)
    var itemName: String = "" //商品名称
}
