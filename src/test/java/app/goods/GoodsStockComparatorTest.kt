/*
 * Checks that GoodsStockComparator sorts goods whose stock meets their minimum supply ahead of
 * goods that are short of stock or have a fill state set.
 */
package app.goods

import com.bradavia.bbl.bean.Goods
import org.junit.Assert.assertEquals
import org.junit.Test

class GoodsStockComparatorTest {
    private fun goods(no: String, stock: Double, min: Double, fill: String = "") = Goods().apply {
        itemNo = no; stockQty = stock; minSupplyQty = min; fillState = fill
    }

    @Test
    fun goodsShortOfStockOrOutOfSupplySortLast() {
        // ok2's stock equals its minimum, and it still sorts with the goods that have enough.
        val list = mutableListOf(goods("short", 1.0, 5.0), goods("ok", 10.0, 5.0), goods("filled", 10.0, 5.0, "1"), goods("ok2", 5.0, 5.0))
        list.sortWith(GoodsStockComparator())
        assertEquals(listOf("ok", "ok2", "short", "filled"), list.map { it.itemNo })
    }
}
