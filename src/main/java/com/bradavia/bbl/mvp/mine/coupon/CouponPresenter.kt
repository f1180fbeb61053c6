/*
 * Loads the coupon list for one status at a time from the server and passes it to the attached
 * CouponListView. searchCouponList first resets the list for that status and builds the request
 * parameters. On success it parses each response element into a Coupon, appends it to the matching
 * list, sorts the lists and calls showCouponList. The error paths call showCouponList too. The
 * three list fields are shared state keyed by status "1", "2" or "3". showCouponList needs a prior
 * search for the same status, because it dereferences the list with !!.
 */
package com.bradavia.bbl.mvp.mine.coupon

import app.base.BasePresenter
import app.coupon.CouponListView
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Coupon
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONException

class CouponPresenter(private val activity: RxAppCompatActivity) : BasePresenter<CouponListView>() {

    /**
     * Coupons for status "1". This is null until the first search with that status, and each such
     * search replaces it with a new empty list.
     */
    var availableCoupons: MutableList<Coupon>? = null
    var usedCoupons: MutableList<Coupon>? = null
    var expiredCoupons: MutableList<Coupon>? = null


    /**
     * 加载会员优惠券
     */
    fun searchCouponList(status: String, startDate: String, endDate: String) {
        // Only the list for the requested status is reset, so the other two keep their earlier
        // results.
        if (status == "1") {
            availableCoupons = mutableListOf()
        } else if (status == "2") {
            usedCoupons = mutableListOf()
        } else if (status == "3") {
            expiredCoupons = mutableListOf()
        }

        val supplierUrls: SupplierUrls = SupplierUrls
        val params: MutableMap<String, String?> = supplierUrls.getCommonParams()
        params.put("status", status)
        params.put("dbranchNo", AppState.admin.dbBranchNo)

        // Status "2" sends no date range. Every other status, including unrecognised values, sends
        // startDate and endDate.
        if (status != "2") {
            params.put("startDate", startDate)
            params.put("endDate", endDate)
        }
        ApiClient.request(activity, supplierUrls.searchCouponListUrl(), params, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // Converting data back to JSON text with Gson lets each array element be
                    // parsed into a Coupon.
                    val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    val size = jsonArray.length()
                    for (i in 0..<size) {
                        val couponBean: Coupon = ApiClient.gson.fromJson(
                            jsonArray.getJSONObject(i).toString(), Coupon::class.java
                        )
                        if (status == "1") {
                            availableCoupons!!.add(couponBean)
                        } else if (status == "2") {
                            usedCoupons!!.add(couponBean)
                        } else if (status == "3") {
                            expiredCoupons!!.add(couponBean)
                        }
                    }
                } catch (e: JSONException) {
                    // If parsing fails partway, the coupons already added stay in the list, and
                    // the code still sorts and shows it.
                    e.printStackTrace()
                }
                // Orders by larger limitAmt first, then larger subAmt, then earlier endDate; for
                // example, limitAmt 100 comes before 50. All non-null lists are re-sorted, not
                // only the one for this status.
                availableCoupons?.sortWith(compareBy<Coupon>({ -it.limitAmt }, { -it.subAmt }, { it.endDate }))
                usedCoupons?.sortWith(compareBy<Coupon>({ -it.limitAmt }, { -it.subAmt }, { it.endDate }))
                expiredCoupons?.sortWith(compareBy<Coupon>({ -it.limitAmt }, { -it.subAmt }, { it.endDate }))
                showCouponList(status)
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                // The view still gets the list, which was reset to empty when the search started.
                showCouponList(status)
            }

            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                showCouponList(status)
            }
        })
    }

    /**
     * 展示优惠券列表
     */
    fun showCouponList(status: String) {
        // A status other than "1", "2" or "3" leaves the view unchanged.
        if (status == "1") {
            getAttachedView()!!.showCoupons(availableCoupons!!)
        } else if (status == "2") {
            getAttachedView()!!.showCoupons(usedCoupons!!)
        } else if (status == "3") {
            getAttachedView()!!.showCoupons(expiredCoupons!!)
        }
    }

}
