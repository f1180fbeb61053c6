/*
 * Orders goods by serialNo, with blank serial numbers sorting last.
 */
package com.bradavia.bbl.mvp.goods.scan_order

import com.bradavia.bbl.bean.Goods
import app.common.NumberFormatter
import app.common.StringUtils

class SerialNoComparator : Comparator<Goods> {

    override fun compare(o1: Goods, o2: Goods): Int {
        // 无序号的排在最后
        val serial1 = if (StringUtils.isBlank(o1.serialNo))
            Double.MAX_VALUE
        else
            NumberFormatter.scaleString(o1.serialNo)

        val serial2 = if (StringUtils.isBlank(o2.serialNo))
            Double.MAX_VALUE
        else
            NumberFormatter.scaleString(o2.serialNo)

        return compareValues(serial1, serial2)
    }
}
