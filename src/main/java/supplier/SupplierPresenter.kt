/*
 * Loads supplier classes and suppliers for a fragment and hands them to a SupplierListener.
 * loadSupplierCls continues with loadSuppliers whether its request succeeds, fails or returns a
 * business error, so suppliers are requested after classes. loadSuppliers refills supplierList,
 * sorts it and passes it to filterSuppliers. filterSuppliers narrows the list locally by class
 * number; that number is never sent with the request. filteredList is reused for every filter
 * result.
 */
package supplier

import app.base.BasePresenter
import app.common.CollectionUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Supplier
import com.bradavia.bbl.bean.SupplierCls
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.base.BaseFragment

class SupplierPresenter(private val fragment: BaseFragment) : BasePresenter<SupplierListener>() {

    val clsList: MutableList<SupplierCls> = mutableListOf()
    val supplierList: MutableList<Supplier> = mutableListOf()
    private val filteredList: MutableList<Supplier> = mutableListOf()

    fun loadSupplierCls() {
        val map = SupplierUrls.getCommonParams()
        ApiClient.requestFromFragment(fragment, SupplierUrls.searchItemClsUrl(), map, object : ApiObserver() {
            override fun onSucceed(e: BaseBean) {
                try {
                    // The data is re-serialized to JSON and read through its modularCls array; a
                    // JSONException ends the loop, and any classes already parsed are kept.
                    val json = JSONObject(ApiClient.gson.toJson(e.data))
                    val array = json.getJSONArray("modularCls")
                    for (i in 0 until array.length()) {
                        val cls = ApiClient.gson.fromJson(array.getJSONObject(i).toString(), SupplierCls::class.java)
                        clsList.add(cls)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
                // With zero or one class, no "all" entry is added and onSupplierClsLoaded is not
                // called. With two or more, the "all" entry is inserted at the front.
                if (clsList.size > 1) {
                    val cls = SupplierCls()
                    cls.supcustName = "全部"
                    cls.supcustCls = "all"
                    clsList.add(0, cls)
                    view!!.onSupplierClsLoaded(clsList)
                }
                loadSuppliers()
            }

            override fun onFailed(code: Int, msg: String) {
                loadSuppliers()
            }

            override fun onBizError(e: BaseBean) {
                loadSuppliers()
            }
        })
    }

    fun loadSuppliers(supplierClsNo: String = "all") {
        // The list is cleared before the request, so a failed request leaves an empty list, which
        // filterSuppliers still reports to the view.
        supplierList.clear()
        val map = SupplierUrls.getCommonParams()
        ApiClient.requestFromFragment(fragment, SupplierUrls.searchSupcustUrl(), map, object : ApiObserver() {
            override fun onSucceed(e: BaseBean) {
                try {
                    val array = JSONArray(ApiClient.gson.toJson(e.data))
                    for (i in 0 until array.length()) {
                        val supplier = ApiClient.gson.fromJson(array.getJSONObject(i).toString(), Supplier::class.java)
                        supplierList.add(supplier)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
                // Sorting uses SupplierSortComparator, so the highest sortNum comes first.
                if (supplierList.size > 1) {
                    supplierList.sortWith(SupplierSortComparator<Supplier>())
                }
                filterSuppliers(supplierClsNo)
            }

            override fun onFailed(i: Int, errMsg: String) {
                // Failures still report the cleared list to the view before the error toast is
                // shown.
                filterSuppliers(supplierClsNo)
                ToastUtil.showErrorToast(errMsg)
            }

            override fun onBizError(e: BaseBean) {
                filterSuppliers(supplierClsNo)
                ToastUtil.showToast(e.msg)
            }
        })
    }

    fun filterSuppliers(supplierClsNo: String) {
        filteredList.clear()
        // An empty list or the "all" class passes supplierList itself. For example, class "2"
        // keeps only suppliers whose managementType is "2".
        if (CollectionUtils.isListEmpty(supplierList) || supplierClsNo == "all") {
            view!!.onSuppliersLoaded(supplierList)
        } else {
            for (supplier in supplierList) {
                if (supplier.managementType == supplierClsNo) {
                    filteredList.add(supplier)
                }
            }
            view!!.onSuppliersLoaded(filteredList)
        }
    }
}
