/*
 * Puts goods with a non-blank promotionNos ahead of those without, because the two flags are
 * compared in swapped order.
 */
package app.cart

import app.common.StringUtils
import com.bradavia.bbl.bean.Goods
import java.util.Comparator

/**
 * @Describe: 有活动的放置在最前面。
 */
class PromotionComparator : Comparator<Goods> {
    override fun compare(o1: Goods?, o2: Goods?): Int {
        return compareValues(
            !StringUtils.isBlank(o2!!.promotionNos), !StringUtils.isBlank(o1!!.promotionNos)
        )
    }
}
