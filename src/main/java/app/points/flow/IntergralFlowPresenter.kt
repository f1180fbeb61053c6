/*
 * Loads a supplier's points-change records and current points total for the view, using one
 * request each. For the flow request, a callback object holds the list, which is built fresh for
 * each call, together with the presenter. It drops zero-amount entries, sorts the rest by
 * operation date with the newest first, and always passes the list to the view, even on failure.
 * The total request updates the view only when the response parses to an integer; otherwise it
 * does nothing.
 */
package app.points.flow

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.IntergralFlow
import app.base.BasePresenter
import app.common.NumberFormatter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONException
import java.util.Comparator

/**
 * 积分流水 Presenter，加载积分变动记录并排序
 */
class IntergralFlowPresenter(var activity: RxAppCompatActivity) : BasePresenter<IntergralFlowView>() {

    fun loadIntegralFlows() {
        // A new list for each call means results from an earlier load never mix with this one.
        val flowList = mutableListOf<IntergralFlow>()
        val params = SupplierUrls.getCommonParams()
        ApiClient
            .request(activity, SupplierUrls.findSupplyAcclistUrl(), params, FlowLoadCallback(flowList, this))
    }

    private class FlowLoadCallback(
        private val flows: MutableList<IntergralFlow>,
        private val presenter: IntergralFlowPresenter
    ) : ApiObserver() {

        override fun onFailed(errorCode: Int, errorMeg: String) {
            ToastUtil.showError(errorMeg)
            // On failure or a business error, the view still receives the list, which is empty
            // here, so it can leave its loading state.
            presenter.getAttachedView()!!.showIntegralFlows(flows)
        }

        override fun onBizError(baseBean: BaseBean) {
            ToastUtil.showMessage(baseBean.msg)
            presenter.getAttachedView()!!.showIntegralFlows(flows)
        }

        override fun onSucceed(baseBean: BaseBean) {
            try {
                val data = JSONArray(ApiClient.gson.toJson(baseBean.data))
                var i = 0
                val length = data.length()
                while (i < length) {
                    val intergralFlow = ApiClient.gson.fromJson(data.getJSONObject(i).toString(), IntergralFlow::class.java)
                    // Entries whose accNum is exactly 0.0 are left out of the list.
                    if (intergralFlow.accNum != 0.0) {
                        flows.add(intergralFlow)
                    }
                    i++
                }
            } catch (e: JSONException) {
                // Only JSONException is caught. Entries added before the failure stay in the list
                // and are still sorted and shown.
                e.printStackTrace()
            }
            if (flows.size > 1) {
                flows.sortWith(FlowDateComparator())
            }
            presenter.getAttachedView()!!.showIntegralFlows(flows)
        }
    }

    /** 按操作日期倒序 */
    private class FlowDateComparator : Comparator<IntergralFlow> {
        override fun compare(left: IntergralFlow?, right: IntergralFlow?): Int {
            // compareValues(right, left) reverses the natural order, giving the newest first.
            // Because compareValues treats null as the smallest value, entries with a null
            // operDate end up last.
            return compareValues(right!!.operDate, left!!.operDate)
        }
    }

    fun loadIntegral() {
        val params = SupplierUrls.getCommonParams()
        ApiClient
            .request(activity, SupplierUrls.getBranchPointUrl(), params, object : ApiObserver() {

                // Both failure callbacks are empty, so on error the view's points display is
                // simply not updated.
                override fun onFailed(errorCode: Int, errorMeg: String) {}

                override fun onBizError(baseBean: BaseBean) {}

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val totalLine = NumberFormatter.scaleString(baseBean.data.toString())
                        // toInt accepts only plain integer text, so any formatted value that isn't
                        // one throws, the exception is caught below, and showIntegral is not
                        // called.
                        getAttachedView()!!.showIntegral(totalLine.toInt())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }
}
