/*
 * Posts the common parameters plus the bill's sheet number to the reconciliation-detail URL. Every
 * outcome hands the attached view a list: an empty one after a transport failure or a business
 * error (each toasted first), otherwise the rows parsed from the response data.
 */
package app.billdetail

import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Bill
import com.bradavia.bbl.bean.BillDetail
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import org.json.JSONArray
import org.json.JSONException
import toast.ToastUtil

/**
 * Loads the rows of one reconciliation bill (getStoresReconciliationDetail) by its sheet number.
 */
class BillDetailPresenter(var activity: RxAppCompatActivity) : BasePresenter<BillDetailView>() {

    fun loadBillDetails(bill: Bill) {
        val map = SupplierUrls.getCommonParams()
        map["sheetNo"] = bill.sheetNo
        // Whichever callback fires, attachedView is read at that moment, so a view that is gone by
        // then is not told.
        ApiClient.post(activity, SupplierUrls.getStoresReconciliationDetailUrl(), map, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                attachedView?.onDetailsLoaded(ArrayList())
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showInfo(baseBean.msg)
                attachedView?.onDetailsLoaded(ArrayList())
            }

            override fun onSucceed(baseBean: BaseBean) {
                val details = ArrayList<BillDetail>()
                try {
                    // The data object is turned back into JSON text and read as an array, then
                    // each element is parsed on its own. If data is not an array, or element 2 of
                    // 3 is not an object, the JSONException is caught and the rows parsed so far
                    // (none, or just the first) are delivered.
                    val array = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    for (i in 0 until array.length()) {
                        details.add(ApiClient.gson.fromJson(array.getJSONObject(i).toString(), BillDetail::class.java))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                attachedView?.onDetailsLoaded(details)
            }
        })
    }
}
