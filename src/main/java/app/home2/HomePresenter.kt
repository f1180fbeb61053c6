/*
 * Fetches the figures shown on the home screen, each through its own independent GET request, and
 * pushes the parsed result into the attached HomeView. Every load method builds its query from the
 * SupplierUrls common parameters, adds values from the AppState admin where needed, and ties the
 * request to the fragment passed to ApiClient.get. Each response's data is turned back into JSON
 * text with ApiClient.gson and re-read through org.json to pull out fields. The count and amount
 * loaders show 0 on failure, while the coupon, profile, summary and order-status loaders leave the
 * view unchanged on failure or a malformed payload. The methods share no state and may be called
 * in any order.
 */
package app.home2

import com.bradavia.bbl.api.BaseBean
import app.base.BasePresenter
import app.common.NumberFormatter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.base.BaseFragment
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 首页Presenter
 * 负责首页数据加载和业务逻辑处理
 */
class HomePresenter(private var fragment: BaseFragment) : BasePresenter<HomeView>() {

    /**
     * 加载单据数量
     */
    fun loadPendingOrderCount() {
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        params["dcBranchNo"] = AppState.instance.admin.dbBranchNo
        // Results are delivered through attachedView?., so if no view is attached when the
        // response arrives, the result is dropped without error.
        ApiClient.get(fragment, urls.getBranchOrderActivityUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                attachedView?.showCount(0)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView?.showCount(0)
            }

            override fun onSucceed(baseBean: BaseBean) {
                var count = 0
                try {
                    // The data is converted to JSON text and read as an array, and only its length
                    // is used, so a payload of three orders gives showCount(3). A non-array
                    // payload throws JSONException, count stays 0, and the view is still shown 0
                    // below.
                    val json_Array = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    count = json_Array.length()
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                attachedView?.showCount(count)
            }
        })
    }

    /**
     * 加载统计数值
     */
    fun loadReceiveAmount() {
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        // Unlike the other loaders, this one keys on branchNo rather than dbBranchNo and fixes
        // sendType to "1".
        params["receiveNo"] = AppState.instance.admin.branchNo
        params["sendType"] = "1"
        ApiClient.get(fragment, urls.getCountUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                attachedView?.showAmount(0)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView?.showAmount(0)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The raw data's toString() goes through NumberFormatter.scaleString and is
                    // then converted with toInt(). Any exception from either step is caught, not
                    // only JSON errors, and shows 0 instead.
                    val amount = NumberFormatter.scaleString(baseBean.data.toString())
                    attachedView?.showAmount(amount.toInt())
                } catch (e: Exception) {
                    e.printStackTrace()
                    attachedView?.showAmount(0)
                }
            }
        })
    }

    /**
     * 加载优惠券统计信息
     */
    fun loadCouponCounts() {
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        params["dbranchNo"] = AppState.instance.admin.dbBranchNo
        ApiClient.get(fragment, urls.getUnusedCouponsSumUrl(), params, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // getInt throws JSONException when either key is missing or not numeric. In
                    // that case the view keeps its previous counts rather than showing zeros.
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val couponsCount = json.getInt("couponsCount")
                    val vouchersCount = json.getInt("vouchersCount")
                    attachedView?.showCouponCounts(couponsCount, vouchersCount)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Network and business errors leave the view as it was, unlike the count and amount
            // loaders, which show 0.
            override fun onFailed(errorCode: Int, errorMeg: String) {
                // 失败时不更新视图
            }

            override fun onBizError(baseBean: BaseBean) {
                // 失败时不更新视图
            }
        })
    }

    /**
     * 加载用户信息
     */
    fun loadProfile() {
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        // Only the common parameters from SupplierUrls are sent, so which salesman is returned
        // depends on those alone.
        ApiClient.get(fragment, urls.findSalesManInfoUrl(), params, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val name = json.getString("name")
                    val phone = json.getString("phone")
                    attachedView?.showProfile(name, phone)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailed(errorCode: Int, errorMeg: String) {
                // 失败时不更新视图
            }

            override fun onBizError(baseBean: BaseBean) {
                // 失败时不更新视图
            }
        })
    }

    /**
     * 加载金额汇总
     */
    fun loadAmountSummary(startDate: String, endDate: String) {
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        // The dates are forwarded exactly as given, with no validation or formatting here.
        params["dbranchNo"] = AppState.instance.admin.dbBranchNo
        params["startDate"] = startDate
        params["endDate"] = endDate
        ApiClient.get(fragment, urls.sheetAmtSearchUrl(), params, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // All four keys must be present. One missing key aborts the whole update, so
                    // the view never receives a partial summary.
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val supDiAmt = json.getDouble("diAmt")
                    val supDoAmt = json.getDouble("doAmt")
                    val amount = json.getDouble("drAmt")
                    val memo = json.getString("memo5")
                    attachedView?.showAmountSummary(supDiAmt, supDoAmt, amount, memo)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailed(errorCode: Int, errorMeg: String) {
                // 失败时不更新视图
            }

            override fun onBizError(baseBean: BaseBean) {
                // 失败时不更新视图
            }
        })
    }

    /**
     * 加载订单状态统计
     */
    fun loadOrderStatusCounts() {
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        ApiClient.get(fragment, urls.searchOrderCountUrl(), params, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The server key finished is passed as the received count. As with the other
                    // object loaders, a missing key skips the update entirely.
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val unPay = json.getInt("unpay")
                    val unReceive = json.getInt("unreceive")
                    val received = json.getInt("finished")
                    val canceled = json.getInt("canceled")
                    attachedView?.showOrderStatusCounts(unPay, unReceive, received, canceled)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailed(errorCode: Int, errorMeg: String) {
                // 失败时不更新视图
            }

            override fun onBizError(baseBean: BaseBean) {
                // 失败时不更新视图
            }
        })
    }
}
