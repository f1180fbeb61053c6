/*
 * Puts goods in stock before out-of-stock goods; in1 and in2 are true when a goods is out of
 * stock.
 */
package com.bradavia.bbl.mvp.goods.scan_order

import com.bradavia.bbl.bean.Goods

class FillStateSortComparator : Comparator<Goods> {

    override fun compare(o1: Goods, o2: Goods): Int {
        // 判断是否有货
        // 缺货: 库存 < 最小补货量 或 补货状态 = 1
        val in1 = o1.stockQty < o1.minSupplyQty || o1.fillState == "1"
        val in2 = o2.stockQty < o2.minSupplyQty || o2.fillState == "1"

        return compareValues(in1, in2)
    }
}
