/*
 * Sorts in-stock goods before out-of-stock ones, because compareValues ranks false before true.
 */
package com.bradavia.bbl.mvp.goods.scan_order

import com.bradavia.bbl.bean.Goods

class FillStateComparator : Comparator<Goods> {

    override fun compare(o1: Goods, o2: Goods): Int {
        // 判断是否缺货（库存小于最小补货量 或 补货状态为 1）
        val isOutOfStock1 = o1.stockQty < o1.minSupplyQty || o1.fillState == "1"
        val isOutOfStock2 = o2.stockQty < o2.minSupplyQty || o2.fillState == "1"

        // The same state gives 0, so a stable sort keeps the earlier order.
        return compareValues(isOutOfStock1, isOutOfStock2)
    }
}
