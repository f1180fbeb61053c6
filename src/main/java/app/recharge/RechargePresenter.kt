/*
 * Fetches the account balance and the recharge package list through two independent requests, each
 * pushing its result to the view. loadBalance shows "0" on request failure and uses safe calls, so
 * a detached view just gets nothing. loadRechargeList shows rechargeList unchanged on failure and
 * dereferences the view with !!.
 */
package app.recharge

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Recharge
import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.common.NumberFormatter
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Recharge presenter.
 *
 * - Load available balance
 * - Load recharge packages
 */
class RechargePresenter(var activity: RxAppCompatActivity) : BasePresenter<RechargeView>() {

    /**
     * Handed to the view as is. Each successful load replaces its contents.
     */
    val rechargeList = mutableListOf<Recharge>()

    fun loadBalance() {
        val map = SupplierUrls.getCommonParams()
        ApiClient.request(activity, SupplierUrls.getAccBranchInfoAmtUrl(), map, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                attachedView?.showBalance("0")
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                attachedView?.showBalance("0")
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val obj = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    // A missing field counts as 0.0. getDouble throws JSONException on a
                    // non-numeric value, which ends in the catch below.
                    val availableAmt = if (obj.has("availableAccAmt")) obj.getDouble("availableAccAmt") else 0.0
                    val czAmt = if (obj.has("czAmt")) obj.getDouble("czAmt") else 0.0
                    // Pick the balance field by ERP version
                    val bal = if (NumberFormatter.scaleString(AppState.commonSetting.erpVersion) >= StatusChecker.getSiteFactorValue()) availableAmt else czAmt
                    attachedView?.showBalance(NumberFormatter.formatDouble(bal))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun loadRechargeList() {
        val map = SupplierUrls.getCommonParams()
        ApiClient.request(activity, SupplierUrls.getRechargeSettingUrl(), map, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                // Failures show the current list without a toast, so previously loaded packages
                // stay visible.
                attachedView!!.showRecharges(rechargeList)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView!!.showRecharges(rechargeList)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    // Clearing only after the array parses keeps the old list when the data is not
                    // an array. A failure inside the loop leaves a partial list, which is still
                    // shown.
                    rechargeList.clear()
                    val len = jsonArray.length()
                    for (i in 0 until len) {
                        val recharge = ApiClient.gson.fromJson(jsonArray.getJSONObject(i).toString(), Recharge::class.java)
                        rechargeList.add(recharge)
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                attachedView!!.showRecharges(rechargeList)
            }
        })
    }
}
