/*
 * Passing the sheet numbers in swapped order gives descending order, and goods with a null sheet
 * number sort after those that have one.
 */
package app.goods

import com.bradavia.bbl.bean.Goods
import app.compare.compareNullable

class PromotionSheetComparator : Comparator<Goods> {
    override fun compare(a: Goods, b: Goods): Int {
        val aNo = a.fsPromotionSheetNo
        val bNo = b.fsPromotionSheetNo
        return compareNullable(bNo, aNo)
    }
}
