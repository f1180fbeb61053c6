/*
 * Orders goods by createDate ascending; compareValues places null dates before all others.
 */
package com.bradavia.bbl.goods_utils

import com.bradavia.bbl.bean.Goods

class CreateDateComparator : Comparator<Goods> {

    override fun compare(o1: Goods, o2: Goods): Int {

        return compareValues(o1.createDate, o2.createDate)

    }

}
