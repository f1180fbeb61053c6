/*
 * Sorts ShareHistory items newest first by comparing their date strings with arguments swapped.
 */
package com.bradavia.bbl.mvp.goods.share_history

import com.bradavia.bbl.bean.ShareHistory
import java.util.Comparator

class DateDescComparator<T> : Comparator<Any> {
    override fun compare(o0: Any, o1: Any) = compareValues((o1 as ShareHistory).date, (o0 as ShareHistory).date)
}
