/*
 * Shows a store's orders that can still be returned, split by a stock type read from the launching
 * intent, and lets the user narrow them by sheet number. The presenter loads or filters the orders
 * and hands the result back through showSheetList, which fills the list adapter. A
 * "refresh_return" string posted on EventBus triggers a reload with the same stock type. Tapping
 * an order opens ReturnBySheetAct for that sheet.
 */
package com.bradavia.bbl.mvp.mine.return_can_list

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.return_by_sheet.ReturnBySheetAct

import app.net.SupplierUrls

import kotlinx.android.synthetic.main.act_mine_return_can_list.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import kotlinx.android.synthetic.main.layout_loading.view.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import returncan.ReturnCanListPresenter
import returncan.ReturnCanListView

import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils

import ui.RecyclerLayouts

class ReturnCanListAct : BaseMvpActivity<ReturnCanListView, ReturnCanListPresenter>(), ReturnCanListView {

    lateinit var adapter: BaseQuickAdapter<Sheet, BaseViewHolder>
    /**
     * Holds only "0" or "1" once initData has run, and is reused for every reload and passed on to
     * ReturnBySheetAct.
     */
    lateinit var stockType: String

    override fun initData(savedInstanceState: Bundle?) {
        // Registered before any load so a refresh event can be received; it is paired with the
        // unregister in onDestroy.
        EventBus.getDefault().register(this)
        // Both the "bundle" extra and its "stockType" value are force-unwrapped, so the caller
        // must supply the bundle; a missing key falls back to "0".
        val stockType = intent.getBundleExtra("bundle")!!.getString("stockType", "0")!!
        this.stockType = stockType
        var topTitle = tv_topTitle
        if (stockType == "0") {
            // When SupplierUrls.getClientNo() returns 16, a different pair of titles is used for
            // both stock types.
            val title = if (SupplierUrls.getClientNo() == 16) "统配可退货订单" else "常温可退货订单"
            topTitle.text = title
        } else {
            // Any value other than "0" is normalised to "1", so an incoming "2" still loads the
            // second list.
            this.stockType = "1"
            val title = if (SupplierUrls.getClientNo() == 16) "中转可退货订单" else "低温可退货订单"
            topTitle.text = title
        }
        initListeners()
        initRecyclerView()

        // The load must come after initRecyclerView, because showSheetList writes into the adapter
        // created there.
        presenter.loadSheets(this.stockType)
    }


    override fun getLayoutId(): Int = R.layout.act_mine_return_can_list

    override fun createPresenter(): ReturnCanListPresenter = ReturnCanListPresenter(this)

    fun initListeners() {
        iv_back.setOnClickListener { finish() }
        et_sheetNo.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each keystroke sends the trimmed text to the presenter, so a query of spaces
                // only becomes an empty filter.
                presenter.filterBySheetNo(s.toString().trim())
            }
        })
    }

    fun initRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity, rcv_sheet)
        RecyclerLayouts.setItemDecoration(rcv_sheet, 5, 5, 0, 0)
        adapter = object : BaseQuickAdapter<Sheet, BaseViewHolder>(R.layout.item_mine_sheet, arrayListOf()) {
            override fun convert(holder: BaseViewHolder, item: Sheet) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.getDatePart(item.createDate))
                holder.setText(R.id.tv_time, DateUtils.getTimePart(item.createDate))
                var source = ""
                // Source codes not listed here leave the label blank; the "car" and "yewuyuan"
                // labels have the order name appended.
                when (item.sheetSource) {
                    "erp" -> source = "系统"
                    "mini" -> source = "小程序"
                    "car" -> source = "车销" + item.orderName
                    "yewuyuan" -> source = "业务员" + item.orderName
                    "shanghu" -> source = "APP"
                }
                holder.setText(R.id.tv_source, source)
                // The quantity goes through toInt, so any fractional part is dropped.
                holder.setText(R.id.tv_count, item.sheetQty.toInt().toString())
                holder.setText(R.id.tv_sheetMoney, NumberFormatter.formatDouble(item.orgiSheetAmt))
                // The discount is the original amount minus the amount actually paid, e.g. 100.0 −
                // 85.5 shows 14.5 before formatting.
                holder.setText(R.id.tv_yhMoney, NumberFormatter.formatDouble(item.orgiSheetAmt - item.realPayAmt))
                // The amount due adds vouchers back onto the paid amount, e.g. 85.5 + 10.0 gives
                // 95.5.
                holder.setText(R.id.tv_shouldPayMoney, NumberFormatter.formatDouble(item.realPayAmt + item.vouchersAmt))

                //- 1：已提交，2：已拣货，3：待装车，4：已取消，5：已完成；6：拣货中；7：退货中；8：已退货
                var state = ""
                // Code "1" shows the unapproved label while approveFlag is "0". Codes "5" and "51"
                // share one label, and unknown codes show nothing.
                when (item.supplyFlag) {
                    "1" -> state = if (item.approveFlag == "0") "未审核" else "已提交"
                    "2" -> state = "已拣货"
                    "3" -> state = "待装车"
                    "4" -> state = "已取消"
                    "5" -> state = "已完成"
                    "6" -> state = "拣货中"
                    "7" -> state = "退货中"
                    "8" -> state = "已退货"
                    "9" -> state = "退货驳回"
                    "31" -> state = "已装车"
                    "32" -> state = "配送中"
                    "51" -> state = "已完成"
                }
                holder.setText(R.id.tv_state, state)
                var payway = ""
                when (item.payWay) {
                    "0" -> payway = "货到付款"
                    "2" -> payway = "预付款支付"
                    "3" -> payway = "积分兑换"
                    "4" -> payway = if (item.codPayAmt > 0) "混合货到付款" else "混合"
                    "5" -> payway = "兑换券"
                    "7" -> payway = "包装物"
                    "8" -> payway = "订货会"
                }
                val platformway = when (item.onlinePayway) {
                    "WX" -> "微信支付"
                    "FB" -> "付呗支付"
                    "UMS" -> "银联支付"
                    "YEE" -> "易宝支付"
                    "ZFB" -> "支付宝支付"
                    "CCBSFT" -> "建行支付"
                    "CCB" -> "建行支付"
                    else -> ""
                }
                // For supplyFlag "4" the payment method is cleared. Otherwise the payment-way
                // label and the online-platform label are joined, e.g. payWay "2" with "WX".
                holder.setText(R.id.tv_payWay, if (item.supplyFlag == "4") "" else (payway + platformway))
                var payState = ""
                // The unpaid and paid labels appear only when payWay is not "0" and is not "4"
                // with codPayAmt above 0. For example, payWay "4" with codPayAmt 5.0 leaves the
                // state blank.
                when (item.acctFlag) {
                    "0" -> if (item.acctFlag == "0" && "0" != item.payWay && ("4" != item.payWay || !(item.codPayAmt > 0))) payState = "未支付"
                    "2" -> if (item.acctFlag == "2" && "0" != item.payWay && ("4" != item.payWay || !(item.codPayAmt > 0))) payState = "已支付"
                    "3" -> payState = "支付中"
                }
                holder.setText(R.id.tv_payState, if (item.supplyFlag == "4") "" else payState)


                // A blank memo hides the whole memo row. Because views are recycled, both branches
                // must set visibility explicitly.
                if (StringUtils.isBlank(item.memo)) {
                    holder.setGone(R.id.ll_memo, true)
                } else {
                    holder.setGone(R.id.ll_memo, false)
                    holder.setText(R.id.tv_memo, item.memo)
                }
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    // The full Sheet is passed as a Serializable together with the normalised
                    // stock type.
                    openActivity(ReturnBySheetAct::class.java, Bundle().apply {
                        putSerializable("sheet", item)
                        putString("stockType", stockType)
                    })
                }
            }


        }.apply {
            rcv_sheet.adapter = this
            // The loading view stands in until data arrives. It is replaced only when
            // showSheetList receives an empty list.
            setEmptyView(createLoadingView())
        }
    }

    override fun showSheetList(sheetList: MutableList<Sheet>) {
        adapter.setNewData(sheetList)
        if (CollectionUtils.isEmpty(sheetList)) {
            // Only an empty result swaps in the empty-state view. With data present the adapter
            // does not show the empty view at all.
            adapter.setEmptyView(createEmptyView("没有可退货订单..."))
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onGetEventBus(event: String) {
        // Any other string posted on the bus is ignored.
        if (event == "refresh_return") {
            presenter.loadSheets(stockType)
        }
    }

    /**
     * 创建EmptyView
     */
    fun createEmptyView(tips: String = "没有可退货订单..."): View {
        return layoutInflater.inflate(R.layout.layout_empty, rcv_sheet, false).apply {
            tv_notData.text = tips
            // The empty click listener makes the placeholder consume taps itself.
            setOnClickListener { }
        }
    }

    /**
     * 创建LoadingView
     */
    fun createLoadingView(tips: String = "正在加载..."): View {
        return layoutInflater.inflate(R.layout.layout_loading, rcv_sheet, false).apply {
            tv_loading.text = tips
            // The click listener gives the loading placeholder the same tap handling as the empty
            // view.
            setOnClickListener { }
        }
    }
}
