/*
 * Shows the account flow records fetched from the server as a vertical list. initView first builds
 * the adapter with a loading placeholder and then starts the request. The response callbacks
 * either hand the collected details to the adapter or replace the placeholder with an empty view.
 * Each row shows a signed net amount, and shows the running amount only when the precision derived
 * from the ERP version reaches the site factor value.
 */
package balance

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.BalanceDetail
import app.base.BaseViewFragment
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.Logger
import app.common.NumberFormatter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import kotlinx.android.synthetic.main.fragment_mine_balance.*
import org.json.JSONArray
import org.json.JSONException
import ui.RecyclerLayouts
import adapter.QuickAdapter

class AccountDetailFragment : BaseViewFragment() {
    /**
     * Evaluated once, when the fragment is constructed; every bound row compares it with
     * StatusChecker.getSiteFactorValue().
     */
    val precision = NumberFormatter.scaleString(AppState.commonSetting.erpVersion)
    /**
     * Null until initAdapter assigns it; all response callbacks dereference it with !!.
     */
    var adapter: QuickAdapter<BalanceDetail, BaseViewHolder>? = null
    var details: MutableList<BalanceDetail> = ArrayList()

    fun initAdapter() {
        RecyclerLayouts.setBaseVertical(getHostActivity(), rcv_detail)
        adapter = object : QuickAdapter<BalanceDetail, BaseViewHolder>(R.layout.item_mine_balance_detial, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: BalanceDetail) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_memo, item.memo)
                holder.setText(R.id.tv_dmMemo, item.dmMemo)
                holder.setText(R.id.tv_date, DateUtils.getBeforeDot(item.createDate))
                // Net change is busiAmt minus busiFrozenAmt, passed through scaleDouble; for
                // example 120.5 and 20.0 give 100.5, shown as "+100.5", while -8.0 keeps its own
                // minus sign and prints "-8.0".
                val money: Double = NumberFormatter.scaleDouble(item.busiAmt - item.busiFrozenAmt)
                if (money > 0) {
                    holder.setText(R.id.tv_money, "+" + money)
                } else {
                    holder.setText(R.id.tv_money, "" + money)
                }
                if (precision >= StatusChecker.getSiteFactorValue()) {
                    holder.setText(R.id.tv_preCzAmt, "账户：" + item.preCzAmt)
                }
            }
        }
        adapter!!.setEmptyView(createLoadingView())
        rcv_detail.setAdapter(adapter)
    }

    /**
     * 加载账户明细
     */
    fun loadDetails() {
        details.clear()
        val params = SupplierUrls.getCommonParams()
        ApiClient.request(this, SupplierUrls.getAccountFlowUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                adapter!!.setEmptyView(createEmptyView())
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                adapter!!.setEmptyView(createEmptyView())
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The payload is re-serialized with Gson and then parsed as a JSONArray. A
                    // payload that is not an array, such as null serializing to "null", makes the
                    // constructor throw JSONException, and the empty view is shown.
                    val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    for (i in 0 until jsonArray.length()) {
                        val json = jsonArray.getJSONObject(i)
                        val detailSingle: BalanceDetail = ApiClient.gson.fromJson(json.toString(), BalanceDetail::class.java)
                        // 跳过无金额变动的记录
                        if (detailSingle.busiAmt != detailSingle.busiFrozenAmt) {
                            details.add(detailSingle)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    Logger.info("账户明细解析错误")
                }
                if (CollectionUtils.isListEmpty(details)) {
                    adapter!!.setEmptyView(createEmptyView())
                } else {
                    adapter!!.setNewData(details)
                }
            }
        })
    }

    /**
     * Inflated against rcv_detail without attaching, so it gets the list's layout params. The
     * no-op listener makes the view clickable, so it consumes taps.
     */
    fun createLoadingView(text: String? = "正在加载..."): View {
        val loadingView: View = layoutInflater.inflate(R.layout.layout_loading, rcv_detail, false)
        val loadingText = loadingView.findViewById<TextView>(R.id.tv_loading)
        loadingText.text = text
        loadingView.setOnClickListener { }
        return loadingView
    }

    fun createEmptyView(text: String? = "没有数据..."): View {
        val emptyView: View = layoutInflater.inflate(R.layout.layout_empty, rcv_detail, false)
        val emptyText = emptyView.findViewById<TextView>(R.id.tv_notData)
        emptyText.text = text
        emptyView.setOnClickListener { }
        return emptyView
    }

    /**
     * initAdapter must come first, because loadDetails' callbacks use adapter!!.
     */
    override fun initView(savedInstanceState: Bundle?, rootView: View) {
        initAdapter()
        loadDetails()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine_balance
    }

}
