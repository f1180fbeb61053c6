/*
 * Shows a sheet's state history as a list. initView sets up rcv_state with an adapter whose empty
 * view first shows a loading message, then requests the order flow for the host SheetDetailAct's
 * sheetNo. On success the response data is parsed into SheetState items in sheetList and handed to
 * the adapter. On failure, on a business error or when there are no items, the empty view is
 * replaced with a message. sheetList is shared between the request callback and convert, which
 * uses its size to find the last row.
 */
package app.mvp.sheet

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.SheetState
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import app.base.BaseViewFragment
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.common.CollectionUtils
import app.common.DateUtils
import ui.RecyclerLayouts
import adapter.QuickAdapter
import kotlinx.android.synthetic.main.fragment_mine_sheet_state.*
import org.json.JSONArray

class SheetStateFragment : BaseViewFragment() {

    /**
     * Cleared at the start of each loadSheetDetail and refilled from the response. convert also
     * reads its size to find the last row.
     */
    val sheetList = mutableListOf<SheetState>()
    lateinit var adapter: QuickAdapter<SheetState, BaseViewHolder>

    override fun getLayoutId(): Int {
        return R.layout.fragment_mine_sheet_state
    }

    override fun initView(savedInstanceState: Bundle?, rootView: View) {
        setupList()
        // 加载数据
        loadSheetDetail()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun createEmptyView(text: String = "没有数据..."): View {
        val view = layoutInflater.inflate(R.layout.layout_empty, rcv_state, false)
        val tv_text = view.findViewById<TextView>(R.id.tv_notData)
        tv_text.setText(text)
        // An empty listener still makes the view clickable, so a tap on it is taken but does
        // nothing.
        view.setOnClickListener {
        }
        return view
    }

    private fun createLoadingView(text: String = "正在加载..."): View {
        val view = layoutInflater.inflate(R.layout.layout_loading, rcv_state, false)
        val tv_loading = view.findViewById<TextView>(R.id.tv_loading)
        tv_loading.setText(text)
        view.setOnClickListener {
        }
        return view
    }

    private fun setupList() {
        // ui相关
        RecyclerLayouts.setBaseVertical(getHostActivity(), rcv_state)
        RecyclerLayouts.setItemDecoration(rcv_state, 7, 7, 0, 0)

        // adapter相关
        val data = ArrayList<SheetState>()
        adapter =
            object : QuickAdapter<SheetState, BaseViewHolder>(R.layout.item_mine_sheet_state, data) {
                override fun convert(holder: BaseViewHolder, item: SheetState) {
                    holder.apply {
                        // 日期
                        setText(R.id.tv_date, DateUtils.getDatePart(item.createDate))
                        setText(R.id.tv_time, DateUtils.getTimePart(item.createDate))
                        // 状态
                        setText(R.id.tv_state, item.status)
                        // 描述
                        setText(R.id.tv_operDesc, item.operDesc)

                        // 最后一条不显示虚线
                        val layoutPosition = holder.layoutPosition
                        // With 3 states, positions 0 and 1 show the dashed line and position 2
                        // hides it. This relies on sheetList holding the same items as the
                        // adapter.
                        if (layoutPosition == sheetList.size - 1) {
                            setGone(R.id.dlv, true)
                        } else {
                            setGone(R.id.dlv, false)
                        }
                    }
                }
            }
        rcv_state.adapter = adapter

        // The loading view stays until loadSheetDetail replaces it with the list or with an empty
        // view.
        adapter.setEmptyView(createLoadingView())
    }

    fun loadSheetDetail() {
        sheetList.clear()
        var parmas = SupplierUrls.getCommonParams()
        // `activity` here is Fragment.getActivity(). The cast throws if the host is not
        // SheetDetailAct or if the fragment is detached.
        parmas["sheetNo"] = (activity as SheetDetailAct).sheetNo
        ApiClient.request(this, SupplierUrls.getOrderFlowUrl(), parmas, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                adapter.setEmptyView(createEmptyView(errorMeg))
            }

            override fun onBizError(baseBean: BaseBean) {
                adapter.setEmptyView(createEmptyView(baseBean.msg))
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The data is serialised back to JSON with gson and read as a JSONArray so
                    // that each element can be parsed into a SheetState. Data that is not an array
                    // throws here, and sheetList stays empty.
                    val dataJson = ApiClient.gson.toJson(baseBean.data)
                    val dataArr = JSONArray(dataJson)
                    var len = dataArr.length()
                    // 0..len - 1 covers every index. With len 0 the range is empty and nothing is
                    // added.
                    for (i in 0..len - 1) {
                        val sheetState = ApiClient.gson.fromJson<SheetState>(
                            dataArr.get(i).toString(),
                            SheetState::class.java
                        )
                        sheetList.add(sheetState)
                    }
                } catch (e: Exception) {
                    // An element that fails to parse ends the loop, and only the states parsed
                    // before it are kept.
                    e.printStackTrace()
                }
                // An empty array and a failure on the first element both end here, and the default
                // message is shown.
                if (CollectionUtils.isListEmpty(sheetList)) {
                    adapter.setEmptyView(createEmptyView())
                } else {
                    adapter.setNewData(sheetList)
                }
            }
        })
    }

}
