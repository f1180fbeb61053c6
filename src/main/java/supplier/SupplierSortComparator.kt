/*
 * Provides the comparator SupplierPresenter uses to sort loaded suppliers before filtering.
 */
package supplier

import com.bradavia.bbl.bean.Supplier
import java.util.Comparator

/**
 * Orders suppliers by descending sortNum.
 */
class SupplierSortComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val aSupplier = a as Supplier
        val bSupplier = b as Supplier
        val aSort = aSupplier.sortNum
        val bSort = bSupplier.sortNum
        // The arguments are swapped: sortNum 5 against 2 gives compareValues(2, 5) < 0, so 5 comes
        // first.
        return compareValues(bSort, aSort)
    }
}
