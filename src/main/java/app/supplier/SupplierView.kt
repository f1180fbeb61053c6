/*
 * Callbacks SupplierPresenter uses to show loading state, a supplier that may be null, its
 * categories and its goods.
 */
package app.supplier

import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsClsFirst
import com.bradavia.bbl.bean.Supplier

interface SupplierView {

    fun showSupplier(supplier: Supplier?)

    fun hideLoading()

    fun showLoading()

    fun showGoodsList(goodsList: List<Goods>)

    fun showClsList(clsList: MutableList<GoodsClsFirst>)
}
