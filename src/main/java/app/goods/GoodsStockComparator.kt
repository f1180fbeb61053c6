/*
 * Puts goods with enough stock and a fillState other than "1" first, because false compares below
 * true.
 */
package app.goods

import com.bradavia.bbl.bean.Goods
import app.compare.compareNullable

class GoodsStockComparator : Comparator<Goods> {
    override fun compare(a: Goods, b: Goods): Int {
        val aStock = a.stockQty < a.minSupplyQty || "1" == a.fillState
        val bStock = b.stockQty < b.minSupplyQty || "1" == b.fillState
        return compareNullable(aStock, bStock)
    }
}
