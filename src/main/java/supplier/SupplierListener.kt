/*
 * Receives the supplier and supplier-class lists that SupplierPresenter loads and filters.
 */
package supplier

import com.bradavia.bbl.bean.Supplier
import com.bradavia.bbl.bean.SupplierCls

interface SupplierListener {
    fun onSuppliersLoaded(supplierList: List<Supplier>)
    fun onSupplierClsLoaded(supplierClsList: List<SupplierCls>)
}
