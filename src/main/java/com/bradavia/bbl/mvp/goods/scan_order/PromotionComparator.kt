/*
 * Puts goods with non-blank promotionNos before goods without them.
 */
package com.bradavia.bbl.mvp.goods.scan_order

import com.bradavia.bbl.bean.Goods
import app.common.StringUtils

class PromotionComparator : Comparator<Goods> {

    override fun compare(o1: Goods, o2: Goods): Int {
        // 有促销的排在前面
        val hasPromo1 = !StringUtils.isBlank(o2.promotionNos)
        val hasPromo2 = !StringUtils.isBlank(o1.promotionNos)

        return compareValues(hasPromo1, hasPromo2)
    }
}
