/*
 * Sorts goods by serialNo read as a number, ascending; a blank serialNo becomes Double.MAX_VALUE,
 * so it sorts after every parsed value.
 */
package app.cart

import app.common.NumberFormatter
import app.common.StringUtils
import com.bradavia.bbl.bean.Goods
import java.util.Comparator

/**
 * @Describe: 按照商品的序号asc排列
 */
class SerialNoComparator : Comparator<Goods> {
    override fun compare(o1: Goods, o2: Goods): Int {
        // 若为空时，放置到最后
        val f1 = if (StringUtils.isBlank(o1.serialNo)) Double.MAX_VALUE else
            NumberFormatter.scaleString(o1.serialNo)
        val f2 = if (StringUtils.isBlank(o2.serialNo)) Double.MAX_VALUE else
            NumberFormatter.scaleString(o2.serialNo)
        return compareValues(f1, f2)
    }
}
