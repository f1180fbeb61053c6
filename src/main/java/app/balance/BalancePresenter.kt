/*
 * Fetches store reconciliation bills for a date range and pay/receipt status filter, turns them
 * into Bill objects and hands them to the attached BalanceView. loadBills empties the presenter's
 * single bills list before the request and refills it only in onSucceed. The failure and
 * business-error callbacks still hide loading and show that list, so the view gets an empty list
 * instead of stale rows. attachedView is dereferenced with !!, so a view must be attached when
 * loadBills is called and while its callbacks run.
 */
package app.balance

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Bill
import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONException

public class BalancePresenter(var activity: RxAppCompatActivity) : BasePresenter<BalanceView>() {

    /**
     * getBills returns this same mutable instance rather than a copy, so a later loadBills clears
     * and refills what callers already hold.
     */
    private val bills: MutableList<Bill> = ArrayList()

    fun getBills(): List<Bill> {
        return bills
    }

    fun loadBills(
        startDate: String,
        endDate: String,
        payStatus: Int,
        receiptStatus: Int,
        showLoading: Boolean = false
    ) {
        if (showLoading) {
            attachedView!!.showLoading()
        }
        // The list is cleared before the request is sent, so a failed or rejected call shows zero
        // bills.
        bills.clear()
        var map = SupplierUrls.getCommonParams()
        map["startDate"] = startDate
        map["endDate"] = endDate
        map["payStatus"] = payStatus.toString()
        map["receiptStatus"] = receiptStatus.toString()
        ApiClient.post(activity,
            SupplierUrls.getStoresReconciliationUrl(), map,
            object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String) {
                    attachedView!!.hideLoading()
                    ToastUtil.showError(errorMeg)
                    attachedView!!.showBills(bills)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.hideLoading()
                    ToastUtil.showInfo(baseBean.msg)
                    attachedView!!.showBills(bills)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // data is turned back into JSON so it can be walked as a JSONArray, and
                        // each element becomes a Bill. If data is not an array, the JSONException
                        // is caught and any bills already added are still shown.
                        val billsStr: String = ApiClient.gson.toJson(baseBean.data)
                        val documentsJson = JSONArray(billsStr)
                        val len = documentsJson.length()
                        for (i in 0 until len) {
                            val bill = ApiClient.gson.fromJson(
                                documentsJson.getJSONObject(i).toString(),
                                Bill::class.java
                            )
                            bills.add(bill)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    attachedView!!.hideLoading()
                    attachedView!!.showBills(bills)
                }
            }
        )
    }

}
