/*
 * Puts goods that are in stock first: an item below minSupplyQty or with fillState "1" maps to
 * true, which sorts after false.
 */
package app.cart

import com.bradavia.bbl.bean.Goods
import java.util.Comparator

/**
 * @Describe: 库存不足或补货中的商品，放在后面
 */
class StockFirstComparator : Comparator<Goods> {
    override fun compare(o1: Goods, o2: Goods): Int {
        return compareValues(
            o1.stockQty < o1.minSupplyQty || o1.fillState == "1",
            o2.stockQty < o2.minSupplyQty || o2.fillState == "1"
        )
    }
}
