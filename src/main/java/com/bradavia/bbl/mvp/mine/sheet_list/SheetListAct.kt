/*
 * Shows a searchable list of order sheets that can be refreshed by pulling down, and whose kind is
 * picked by the integer supplyFlag passed in the "bundle" extra. initData sets the title, asks
 * SheetListPresenter for the matching data and builds one of two adapters: a regular-order adapter
 * for flags 0-4, 6 and 7, and a return-sheet adapter for 5 and 8. The presenter answers through
 * onSheetsLoaded, which fills whichever adapter sheetAdapter holds and updates the sheet count and
 * money total. Typing in the sheet-number box calls the presenter's filterSheets on each change,
 * and pull-to-refresh repeats the load for the current flag.
 */
package com.bradavia.bbl.mvp.mine.sheet_list

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.dialog.QrcodePopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.drsheet_detail.DrSheetDetailAct
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import app.session.AppState
import app.sheet2.SheetListCallback
import app.sheet2.SheetListPresenter
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import ui.RecyclerLayouts
import toast.ToastUtil
import adapter.QuickAdapter

class SheetListAct : BaseMvpActivity<SheetListCallback, SheetListPresenter>(), SheetListCallback {
    /**
     * Also takes 6, 7 and 8, which initData maps to their own titles and loaders; the flag decides
     * the loader, the card layout and which amount field is totalled.
     */
    private var supplyFlag = 0//0：全部，1：待付款，2：待收货，3：已完成，4：已取消，5：退货单
    /**
     * Assigned only by initSheetAdapter or initDrSheetAdapter and read by onSheetsLoaded, so it
     * must be set before a load result is delivered.
     */
    private lateinit var sheetAdapter: QuickAdapter<Sheet, BaseViewHolder>
    /**
     * Date range from the launching bundle, passed only to the loaders for flags 5 to 8; empty
     * when the bundle lacks the key.
     */
    private var startDate = ""
    private var endDate = ""

    override fun initData(savedInstanceState: Bundle?) {
        // The "bundle" extra is required, since the !! throws if the intent lacks it; missing keys
        // inside it fall back to empty dates and flag 0.
        val bundle = intent.getBundleExtra("bundle")!!
        startDate = bundle.getString("startDate", "")
        endDate = bundle.getString("endDate", "")
        supplyFlag = bundle.getInt("supplyFlag", 0)

        // A flag outside 0-8 leaves the title as the layout sets it.
        when (supplyFlag) {
            0 -> findViewById<TextView>(R.id.tv_topTitle).text = "全部订单"
            1 -> findViewById<TextView>(R.id.tv_topTitle).text = "待付款"
            2 -> findViewById<TextView>(R.id.tv_topTitle).text = "待收货"
            3 -> findViewById<TextView>(R.id.tv_topTitle).text = "已完成"
            4 -> findViewById<TextView>(R.id.tv_topTitle).text = "已取消"
            5 -> findViewById<TextView>(R.id.tv_topTitle).text = "退货单"
            6 -> findViewById<TextView>(R.id.tv_topTitle).text = "在途单"
            7 -> findViewById<TextView>(R.id.tv_topTitle).text = "到货单"
            8 -> findViewById<TextView>(R.id.tv_topTitle).text = "退货单"
        }

        initListeners()
        // Branch order matters: flag 6 fails the first two tests and lands in the third, while 5
        // and 8 must be caught before it because 5 < 8. A flag above 8 matches no branch, so no
        // load starts and no adapter is created; negative flags take the first branch.
        when {
            supplyFlag < 5 -> {
                // Flags 0-4 load without a date range or search text.
                presenter.loadSupplySheets(supplyFlag)
                initSheetAdapter()
            }

            supplyFlag == 5 || supplyFlag == 8 -> {
                presenter.loadSheetsByType(supplyFlag, startDate, endDate)
                initDrSheetAdapter()
            }

            supplyFlag < 8 -> {
                presenter.loadSheetsWithDetails(supplyFlag, startDate, endDate)
                initSheetAdapter()
            }
        }
    }

    /**
     * Replaces the adapter's whole list and stops the pull-to-refresh spinner, so the same path
     * serves the first load and every refresh.
     */
    override fun onSheetsLoaded(sheetList: List<Sheet>) {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        sheetAdapter.setList(sheetList)
        findViewById<TextView>(R.id.tv_sheetNum).text = sheetList.size.toString()
        // Return sheets (flags 5 and 8) total sheetAmt, all others orgiSheetAmt; e.g. two sheets
        // of 10.0 and 2.5 give 12.5 before formatting, and an empty list sums to 0.
        val allAmt = sheetList.sumOf { if (supplyFlag == 5 || supplyFlag == 8) it.sheetAmt else it.orgiSheetAmt }
        findViewById<TextView>(R.id.tv_sheetMoney).text = NumberFormatter.formatDouble(allAmt)
        // An empty result replaces the loading placeholder set when the adapter was built with the
        // no-data view.
        if (CollectionUtils.isListEmpty(sheetList)) {
            sheetAdapter.setEmptyView(createEmptyView())
        }
    }

    /**
     * Inflated against the sheet RecyclerView for its layout params without attaching; the empty
     * click listener makes the placeholder consume taps.
     */
    private fun createEmptyView(message: String = "没有数据..."): View {
        val emptyView =
            layoutInflater.inflate(R.layout.layout_empty, findViewById<RecyclerView>(R.id.rcv_sheet), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = message
        emptyView.setOnClickListener {}
        return emptyView
    }

    /**
     * Same pattern as createEmptyView; used as the adapter's empty view until the first result
     * arrives.
     */
    private fun createLoadingView(message: String = "正在加载..."): View {
        val loadingView =
            layoutInflater.inflate(R.layout.layout_loading, findViewById<RecyclerView>(R.id.rcv_sheet), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = message
        loadingView.setOnClickListener {}
        return loadingView
    }

    //常规订单适配器
    private fun initSheetAdapter() {
        // Lays out rcv_sheet vertically with item spacing before the adapter below is attached.
        RecyclerLayouts.setBaseVertical(activity2, findViewById(R.id.rcv_sheet))
        RecyclerLayouts.setItemDecoration(findViewById(R.id.rcv_sheet), 5, 5, 0, 0)
        // Regular-order cards for flags 0-4, 6 and 7; the list starts empty and is filled only
        // through setList in onSheetsLoaded.
        sheetAdapter = object : QuickAdapter<Sheet, BaseViewHolder>(R.layout.item_mine_sheet, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: Sheet) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.getDatePart(item.createDate))
                holder.setText(R.id.tv_time, DateUtils.getTimePart(item.createDate))

                // The QR icon appears only when self pickup is enabled globally and deliveryType,
                // supplyFlag and approveFlag are all "1"; onItemClick repeats this exact test
                // before opening the popup, so the two must change together.
                if (AppState.instance.commonSetting.openSelfPickup == "1" && item.deliveryType == "1" && item.supplyFlag == "1" && item.approveFlag == "1") {
                    holder.setGone(R.id.ivQrcode, false)

                } else {
                    holder.setGone(R.id.ivQrcode, true)
                }

                holder.getView<LinearLayout>(R.id.llSheetNo).setOnClickListener {
                    onItemClick(item, this@SheetListAct, it)
                }
                holder.getView<LinearLayout>(R.id.llSheetNo).setOnLongClickListener {
                    onItemLongClick(this@SheetListAct, item, it)
                }

                // Salesperson and car-sale sources append orderName to their label; unknown
                // sources show blank.
                holder.setText(
                    R.id.tv_source, when (item.sheetSource) {
                        "yewuyuan" -> "业务员${item.orderName}"//业务员下单
                        "car" -> "车销${item.orderName}"//车销下单
                        "erp" -> "系统"//后台开单
                        "mini" -> "小程序"//小程序下单
                        "shanghu" -> "APP"//商户APP下单
                        else -> ""
                    }
                )
                holder.setText(
                    R.id.tv_count, if (item.detailSize > 0) {
                        item.detailSize.toInt().toString() + "种" + item.sheetQty.toInt().toString() + "件"
                    } else {
                        item.sheetQty.toInt().toString()
                    }
                )
                holder.setText(R.id.tv_sheetMoney, NumberFormatter.formatDouble(item.orgiSheetAmt))
                // Discount is the original amount minus the paid and voucher parts, e.g. 100 − 80
                // − 5 = 15, while the due amount below is 80 + 5 = 85, so the two add back to
                // orgiSheetAmt.
                holder.setText(
                    R.id.tv_yhMoney,
                    NumberFormatter.formatDouble(item.orgiSheetAmt - item.realPayAmt - item.vouchersAmt)
                )
                holder.setText(
                    R.id.tv_shouldPayMoney,
                    NumberFormatter.formatDouble(item.realPayAmt + item.vouchersAmt)
                )
                // Status comes from supplyFlag; for "1", approveFlag "0" picks the unreviewed text
                // instead of the submitted one, and unlisted codes show blank.
                holder.setText(
                    R.id.tv_state, when (item.supplyFlag) {
                        "1" -> if (item.approveFlag == "0") "未审核" else "已提交"
                        "2" -> "已拣货"
                        "3" -> "待装车"
                        "32" -> "配送中"
                        "31" -> "已装车"
                        "10" -> "部分退货完成"
                        "51" -> "已完成"
                        "5" -> "已完成"
                        "6" -> "拣货中"
                        "7" -> "退货中"
                        "8" -> "全部退货完成"
                        "4" -> "已取消"
                        "9" -> "退货驳回"
                        else -> ""
                    }
                )
                // Cancelled sheets (supplyFlag "4") show no method; otherwise the payWay label and
                // the onlinePayway label are joined, so payWay "4" with codPayAmt 12 and
                // onlinePayway "WX" gives the mixed cash-on-delivery text followed by the WeChat
                // Pay text. Either part is blank when its code is unmatched.
                holder.setText(
                    R.id.tv_payWay, when {
                        item.supplyFlag == "4" -> ""
                        else -> when (item.payWay) {
                            "0" -> "货到付款"
                            "2" -> "预付款支付"
                            "3" -> "积分兑换"
                            "4" -> when {
                                item.codPayAmt > 0 -> "混合货到付款"
                                else -> "混合"
                            }

                            "5" -> "兑换券"
                            "7" -> "包装物"
                            "8" -> "订货会"
                            else -> ""
                        } + when (item.onlinePayway) {
                            "CCB" -> "建行支付"
                            "FB" -> "付呗支付"
                            "UMS" -> "银联支付"
                            "WX" -> "微信支付"
                            "ZFB" -> "支付宝支付"
                            "CCBSFT" -> "建行支付"
                            "YEE" -> "易宝支付"
                            else -> ""
                        }
                    }
                )
                // Payment state is blank for cancelled sheets and, for acctFlag "0" or "2", also
                // for cash on delivery or mixed payment with a positive codPayAmt, matching the
                // payWay rule above.
                holder.setText(
                    R.id.tv_payState, when {
                        item.supplyFlag == "4" -> ""
                        else -> when (item.acctFlag) {
                            "0" -> if (item.payWay == "0" || (item.payWay == "4" && item.codPayAmt > 0)) "" else "未支付"
                            "2" -> if (item.payWay == "0" || (item.payWay == "4" && item.codPayAmt > 0)) "" else "已支付"
                            "3" -> "支付中"
                            else -> ""
                        }
                    }
                )
                // The difference marker shows only when diffQty is positive.
                holder.setGone(R.id.tv_diffQty, item.diffQty <= 0)

                //备注
                if (StringUtils.isBlank(item.memo)) {
                    // Both branches set visibility because holders are reused, so a memo row left
                    // visible by an earlier item would otherwise remain.
                    holder.setGone(R.id.ll_memo, true)
                } else {
                    holder.setGone(R.id.ll_memo, false)
                    holder.setText(R.id.tv_memo, item.memo)
                }

                //查看详情
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    onDetailClick(item, this@SheetListAct, it)
                }

                //商售显示图片
                holder.setGone(R.id.rcv_pic, true)
                // The picture strip is hidden first on every bind for the same reuse reason, then
                // shown only when orderIsShowImage is "1" and the sheet has detail lines.
                if (AppState.instance.commonSetting.orderIsShowImage == "1" && !CollectionUtils.isListEmpty(item.sheetDetail)) {
                    holder.setGone(R.id.rcv_pic, false)
                    holder.getView<RecyclerView>(R.id.rcv_pic).apply {
                        RecyclerLayouts.setHorizontalBase(activity2, this)
                        // A new GoodsPicAdapter over a copy of sheetDetail is built on each bind,
                        // and the horizontal layout is reapplied each time.
                        adapter = GoodsPicAdapter(item.sheetDetail.toMutableList())
                    }
                }
            }

            // Tapping the sheet number only acts for sheets passing the pickup test; other taps do
            // nothing.
            private fun onItemClick(item: Sheet, act: SheetListAct, view: View) {
                if (AppState.instance.commonSetting.openSelfPickup == "1" && item.deliveryType == "1" && item.supplyFlag == "1" && item.approveFlag == "1") {
                    QrcodePopup(act).showQrcode(item.sheetNo)
                }
            }

            // Copies sheetNo to the clipboard as plain text and returns true so the long press
            // counts as handled.
            private fun onItemLongClick(act: SheetListAct, item: Sheet, it: View): Boolean {
                // 创建一个剪贴板管理器
                val clipboardManager: ClipboardManager =
                    act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // 创建一个剪贴数据对象
                val clip: ClipData = ClipData.newPlainText("label", item.sheetNo)
                // 将剪贴板数据设置到剪贴板管理器
                clipboardManager.setPrimaryClip(clip)
                ToastUtil.show("订单号已复制")
                return true
            }

            // Passes only sheetNo under "sheetNo", unlike the return adapter, which passes the
            // whole Sheet.
            private fun onDetailClick(item: Sheet, act: SheetListAct, view: View) {
                val bundle = Bundle().apply {
                    putString("sheetNo", item.sheetNo)
                }
                act.openActivity(SheetDetailAct::class.java, bundle)
            }
        }
        // The loading placeholder stays until onSheetsLoaded delivers a list.
        findViewById<RecyclerView>(R.id.rcv_sheet).adapter = sheetAdapter
        sheetAdapter.setEmptyView(createLoadingView())
    }

    //退货单适配器
    private fun initDrSheetAdapter() {
        RecyclerLayouts.setBaseVertical(activity2, findViewById(R.id.rcv_sheet))
        RecyclerLayouts.setItemDecoration(findViewById(R.id.rcv_sheet), 5, 5, 0, 0)
        // Return-sheet cards for flags 5 and 8, bound from operType, refundState, sheetQty and
        // sheetAmt rather than the order fields.
        sheetAdapter = object : QuickAdapter<Sheet, BaseViewHolder>(R.layout.item_mine_drsheet, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: Sheet) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.getDatePart(item.createDate))
                holder.setText(R.id.tv_time, DateUtils.getTimePart(item.createDate))
                // operType codes 2-9 map to return workflow texts; any other code shows blank.
                holder.setText(
                    R.id.tv_operType, when (item.operType) {
                        "2" -> "已保存"
                        "3" -> "申请提交"
                        "4" -> "申请驳回"
                        "5" -> "申请通过"
                        "6" -> "指配司机"
                        "7" -> "退货回收中"
                        "8" -> "退货完成"
                        "9" -> "退货取消"
                        else -> ""
                    }
                )
                // refundState is shown exactly as received, with no code mapping.
                holder.setText(R.id.tv_refundState, item.refundState)
                // Quantity is truncated to a whole number, e.g. 4.9 shows as 4.
                holder.setText(R.id.tv_count, item.sheetQty.toInt().toString())
                holder.setText(R.id.tv_sheetAmt, NumberFormatter.formatDouble(item.sheetAmt))


                //备注
                if (StringUtils.isBlank(item.memo)) {
                    holder.setGone(R.id.ll_memo, true)
                } else {
                    holder.setGone(R.id.ll_memo, false)
                    holder.setText(R.id.tv_memo, item.memo)
                }

                //详情点击
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    onDrDetailClick(item, this@SheetListAct, it)
                }
            }

            // Sends the whole Sheet as a Serializable under "drSheet" to DrSheetDetailAct.
            private fun onDrDetailClick(item: Sheet, act: SheetListAct, view: View) {
                val bundle = Bundle().apply {
                    putSerializable("drSheet", item)
                }
                act.openActivity(DrSheetDetailAct::class.java, bundle)
            }
        }
        findViewById<RecyclerView>(R.id.rcv_sheet).adapter = sheetAdapter
        sheetAdapter.setEmptyView(createLoadingView())
    }

    /**
     * The activity passes itself as the SheetListCallback that the presenter reports to.
     */
    override fun createPresenter(): SheetListPresenter {
        return SheetListPresenter(this)
    }

    private fun initListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // Every text change, each keystroke and deletion included, asks the presenter to filter by
        // the trimmed text, with no delay or batching.
        findViewById<EditText>(R.id.et_sheetNo).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                presenter.filterSheets(s.toString().trim())
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Pull-to-refresh reloads flags 0-4 keeping the current search text, and reloads
            // flags 5-8 the same way initData loads them.
            if (supplyFlag < 5) {
                presenter.loadSupplySheets(supplyFlag, findViewById<EditText>(R.id.et_sheetNo).text.toString().trim())
            } else if (supplyFlag == 5 || supplyFlag == 8) {
                presenter.loadSheetsByType(supplyFlag, startDate, endDate)
            } else if (supplyFlag < 8) {
                presenter.loadSheetsWithDetails(supplyFlag, startDate, endDate)
            }
        }
    }

    /**
     * Supplies rcv_sheet, refreshLayout, et_sheetNo and the title and summary views looked up
     * throughout this class.
     */
    override fun getLayoutId(): Int {
        return R.layout.act_mine_sheet_list
    }
}
