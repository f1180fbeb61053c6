/*
 * Shows one existing order sheet and lets the user set, per item, a return quantity, a return type
 * and a production date before submitting a return. The activity reads the stock type and sheet
 * from the intent bundle, fills the header from the sheet, and asks the presenter to load data for
 * the sheet number; the presenter answers through the RefundView callbacks. Every edit changes the
 * Goods objects in presenter.goodsList directly, and each count change re-sums the totals.
 * Submitting passes the stock type and a typed memo to the presenter, and the success callback
 * posts a refresh event and closes the screen.
 */
package com.bradavia.bbl.mvp.mine.return_by_sheet

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.net.SupplierUrls
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.goods.promo.GoodsItemBinder as GoodsManager
import kotlinx.android.synthetic.main.act_mine_return_by_sheet.*
import org.greenrobot.eventbus.EventBus
import app.refund.RefundPresenter
import app.refund.RefundView
import toast.ToastUtil
import ui.RecyclerLayouts

/**
 * 按单退货
 *
 * 根据订单商品信息，手动录入退货商品数量、退货类型和生产日期后提交退货单。
 */
class ReturnBySheetAct : BaseMvpActivity<RefundView, RefundPresenter>(), RefundView {

    /**
     * Created in setupRecyclerView, which initData calls before any presenter request, so
     * showGoods never reaches it uninitialized.
     */
    lateinit var adapter: BaseQuickAdapter<Goods, BaseViewHolder>
    lateinit var sheet: Sheet

    /**
     * 库存类型
     */
    lateinit var stockType: String

    /**
     * Running totals are rebuilt from zero by updateTotals on every count change and are never
     * adjusted step by step.
     */
    private var totalCount = 0.0
    private var totalMoney = 0.0

    override fun getLayoutId(): Int = R.layout.act_mine_return_by_sheet

    override fun createPresenter(): RefundPresenter = RefundPresenter(this)

    /**
     * Order matters: the listeners and the adapter are set up first, then the sheet is read, and
     * only after both does the presenter get the sheet number, because bindSheetInfo and the
     * request both read the lateinit sheet.
     */
    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "按单退货"
        setupClickListeners()
        setupRecyclerView()

        // 读取传入的库存类型和订单
        val bundle = intent.getBundleExtra("bundle")!!
        // A missing "bundle" extra throws at the !! above; a missing stock type falls back to "0",
        // which is later passed unchanged to submitReturn.
        stockType = bundle.getString("stockType", "0")
        sheet = bundle.get("sheet") as Sheet
        bindSheetInfo()
        presenter.loadReturnTypes(sheet.sheetNo)
    }

    // ==================== 合计更新 ====================

    /** 更新合计数量和金额 */
    private fun updateTotals() {
        // Sums over the presenter's list, whose Goods the rows edit in place. Example: counts 1.5
        // and 2 at avgPrice 4 give totalCount 3.5, shown as "3" because toInt truncates, and
        // totalMoney 14.
        totalCount = 0.0
        totalMoney = 0.0
        presenter.goodsList.forEach { goods ->
            totalCount += goods.count
            totalMoney += NumberFormatter.multiplyDouble(goods.count, goods.avgPrice)
        }
        tv_allCount.text = totalCount.toInt().toString()
        tv_allMoney.text = NumberFormatter.formatDouble(totalMoney)
    }

    // ==================== UI初始化 ====================

    private fun bindSheetInfo() {
        tv_sheetNo.text = sheet.sheetNo
        tv_date.text = DateUtils.getDatePart(sheet.createDate)
        tv_time.text = DateUtils.getTimePart(sheet.createDate)

        // Salesman and car-sale sources append the order name to the label; an unknown source
        // shows nothing.
        tv_source.text = when (sheet.sheetSource) {
            "shanghu" -> "APP"
            "mini" -> "小程序"
            "yewuyuan" -> "业务员" + sheet.orderName
            "car" -> "车销" + sheet.orderName
            "erp" -> "系统"
            else -> ""
        }

        tv_count.text = sheet.sheetQty.toInt().toString()
        tv_sheetMoney.text = NumberFormatter.formatDouble(sheet.orgiSheetAmt)
        // The discount is the original amount minus the amount actually paid, e.g. 100 - 90 = 10.
        // The payable line then subtracts vouchers from the paid amount, e.g. 90 - 5 = 85.
        tv_yhMoney.text = NumberFormatter.formatDouble(sheet.orgiSheetAmt - sheet.realPayAmt)
        tv_shouldPayMoney.text = NumberFormatter.formatDouble(sheet.realPayAmt - sheet.vouchersAmt)

        // Supply flag "1" splits on approveFlag: "0" shows as not yet reviewed, and any other
        // value shows as submitted.
        tv_state.text = when (sheet.supplyFlag) {
            "1" -> if (sheet.approveFlag == "0") "未审核" else "已提交"
            "2" -> "已拣货"
            "3" -> "待装车"
            "31" -> "已装车"
            "32" -> "配送中"
            "4" -> "已取消"
            "5", "51" -> "已完成"
            "6" -> "拣货中"
            "7" -> "退货中"
            "8" -> "已退货"
            "9" -> "退货驳回"
            else -> ""
        }

        // 支付方式
        val payWay = when (sheet.payWay) {
            "0" -> "货到付款"
            "2" -> "预付款支付"
            "3" -> "积分兑换"
            "4" -> if (sheet.codPayAmt > 0) "混合货到付款" else "混合"
            "5" -> "兑换券"
            "7" -> "包装物"
            "8" -> "订货会"
            else -> ""
        }
        // The online channel label is joined directly after the pay-way label, so pay way "2" with
        // channel "WX" shows both labels with no separator.
        val payOnline = when (sheet.onlinePayway) {
            "WX" -> "微信支付"
            "UMS" -> "银联支付"
            "ZFB" -> "支付宝支付"
            "YEE" -> "易宝支付"
            "FB" -> "付呗支付"
            "CCB" -> "建行支付"
            "CCBSFT" -> "建行支付"
            else -> ""
        }
        // A cancelled sheet (supply flag "4") blanks both the pay way and the pay state below.
        tv_payWay.text = if (sheet.supplyFlag == "4") "" else payWay + payOnline

        // 支付状态
        tv_payState.text = if (sheet.supplyFlag == "4") "" else when (sheet.acctFlag) {
            "0" -> if (sheet.payWay == "0" || (sheet.payWay == "4" && sheet.codPayAmt > 0)) "" else "未支付"
            "2" -> if (sheet.payWay == "0" || (sheet.payWay == "4" && sheet.codPayAmt > 0)) "" else "已支付"
            "3" -> "支付中"
            else -> ""
        }

        // 备注
        if (StringUtils.isBlank(sheet.memo)) {
            // The memo row is hidden only when the memo is blank; otherwise it keeps its layout
            // visibility and shows the text.
            ll_memo.visibility = View.GONE
        } else {
            tv_memo.text = sheet.memo
        }
    }

    // ==================== 接口回调实现 ====================

    override fun showGoods(goodsList: MutableList<Goods>) {
        // When the result is empty, the "not found" view replaces the loading placeholder set in
        // setupRecyclerView.
        adapter.setList(goodsList)
        if (CollectionUtils.isEmpty(goodsList)) {
            adapter.setEmptyView(createEmptyView())
        }
    }

    override fun hideLoading() {
        bHideLoading()
    }

    override fun showMessage(message: String) {
        ToastUtil.showMessage(message)
    }

    /**
     * Called after a successful submission. The "refresh_return" string event lets EventBus
     * subscribers reload return data before this screen finishes.
     */
    override fun clearGoods() {
        // 退货单提交成功后通知刷新退货数据
        EventBus.getDefault().post("refresh_return")
        ToastUtil.showSuccess("退货单提交成功！")
        finish()
    }

    override fun onBackPressed() {
        // Asks for confirmation only when some item has a positive count. The dialog closes the
        // activity only when it reports type 1; any other dismissal keeps the user here.
        if (presenter.goodsList.any { it.count > 0.0 }) {
            ConfirmDialog(activity, object : DismissCallback {
                override fun onDismiss(type: Int) {
                    if (type == 1) finish()
                }
            }).showDownLeftRight("您已添加商品，确定退出退货？", "再想想", "确定退出", 1)
        } else {
            finish()
        }
    }

    // ==================== 点击事件 ====================

    private fun setupClickListeners() {
        iv_back.setOnClickListener { onBackPressed() }

        tv_submit.setOnClickListener {
            // Two checks guard submission: at least one item must have a positive count, and every
            // item with a positive count needs a return type. Items left at zero may keep a blank
            // type.
            if (!presenter.goodsList.any { it.count > 0.0 }) {
                ToastUtil.showWarning("请录入退货商品数量")
                return@setOnClickListener
            }

            if (presenter.goodsList.any { StringUtils.isBlank(it.returnType) && it.count > 0 }) {
                ToastUtil.showWarning("还有商品没有录入退货类型， 请全部录入后再提交")
                return@setOnClickListener
            }

            // The memo typed in the popup becomes the second argument to submitReturn.
            InputPopup(activity, object : InputPopup.IInput {
                override fun onInput(input: String, index: Int) {
                    presenter.submitReturn(stockType, input)
                }
            }).showWithType("请输入退货备注", 0, "", 3)
        }
    }

    // ==================== RecyclerView ====================

    private fun setupRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity, rcv_goods)
        RecyclerLayouts.setItemDecoration(rcv_goods, 5, 5, 0, 0)

        // Each bind re-attaches all click listeners, capturing this row's item and its count and
        // money views, so the handlers always write into the Goods object currently shown.
        adapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_mine_return_goods, mutableListOf()) {
            override fun convert(helper: BaseViewHolder, item: Goods) {
                GoodsManager.loadGoodsPicture(context, helper.getView(R.id.iv_pic), item)
                helper.setText(R.id.tv_itemName, item.itemName)
                helper.setText(R.id.tv_itemSubNo, item.itemSubno)
                helper.setText(R.id.tv_itemNo, item.itemNo)
                helper.setText(R.id.tv_itemSize, item.itemSize)
                helper.setText(R.id.tv_itemPrice, "¥" + NumberFormatter.formatDouble(item.avgPrice))
                helper.setText(R.id.tv_returnCount, item.realQty.toInt().toString())
                GoodsManager.bindStockType(context, helper.getView(R.id.tv_stockType), item)

                val tvMoney = helper.getView<TextView>(R.id.tv_money)
                val tvCount = helper.getView<TextView>(R.id.tv_count)
                // Items with measureFlag "1" show the raw double (e.g. 1.5); other items are
                // truncated to a whole number, so 1.5 would show as "1".
                tvCount.text = if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString()
                tvMoney.text = "¥" + NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.count, item.avgPrice))

                helper.setText(R.id.tv_productionDate, item.productionDate)
                // The stored value is a key id; findKeyCnValue turns it back into a label, so a
                // rebound row shows the same text the popup set.
                helper.setText(R.id.tv_returnType, presenter.findKeyCnValue(item.returnType))

                // 退货类型弹窗（clientNo 为 16 时不可选择退货类型）
                if (SupplierUrls.getClientNo() != 16) {
                    helper.getView<TextView>(R.id.tv_returnType).setOnClickListener { view ->
                        XPopup.Builder(activity).atView(view)
                                .asAttachList(presenter.returnTypes.map { it.keyCnValue }.toTypedArray(), intArrayOf()) { position, text ->
                                    helper.setText(R.id.tv_returnType, text)
                                    // The position indexes presenter.returnTypes in the same order
                                    // the labels were built. The keyId stored here is what the
                                    // submit check reads.
                                    item.returnType = presenter.returnTypes[position].keyId
                                }.show()
                    }
                }

                // 生产日期选择
                helper.getView<TextView>(R.id.tv_productionDate).setOnClickListener {
                    // A picked date later than the current moment is rejected with a warning and
                    // leaves the item's production date unchanged.
                    TimePickerBuilder(activity) { date, _ ->
                        if (date.time <= System.currentTimeMillis()) {
                            val productionDate = DateUtils.formatDate(date, DateUtils.getDatePattern())
                            helper.setText(R.id.tv_productionDate, productionDate)
                            item.productionDate = productionDate
                        } else {
                            ToastUtil.showWarning("日期不能超过今天")
                        }
                    }.build().show()
                }

                // 减少按钮
                helper.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                    if (item.count > 0) {
                        // Decrements by one but clamps at zero, so 2.5 becomes 1.5 and 0.4 becomes
                        // 0.0; a count already at zero is ignored by the check above.
                        item.count = if (item.count >= 1) item.count - 1 else 0.0
                        tvCount.text = if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString()
                        tvMoney.text = "¥" + NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.count, item.avgPrice))
                        updateTotals()
                    }
                }

                // 增加按钮
                helper.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                    // The cap is realQty, the returnable quantity shown on the row. With realQty 3
                    // and count 2.5, the step to 3.5 is refused, so reaching 3 needs typed input.
                    if (item.count + 1 > item.realQty) {
                        ToastUtil.showWarning("不能超过最大退货数量")
                        return@setOnClickListener
                    }
                    item.count += 1
                    tvCount.text = if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString()
                    tvMoney.text = "¥" + NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.count, item.avgPrice))
                    updateTotals()
                }

                // 手输数量
                tvCount.setOnClickListener {
                    val isWeightGoods = item.measureFlag == "1"
                    // The popup opens with the current count in the same format the row shows, and
                    // gets 2 for measured goods and 1 otherwise.
                    InputPopup(activity, object : InputPopup.IInput {
                        override fun onInput(input: String, index: Int) {
                            // Blank input counts as zero. Text that does not parse as a number
                            // hits the elvis return and leaves the count untouched. A typed value
                            // above realQty is refused the same way as with the plus button.
                            val inputCount = if (StringUtils.isBlank(input)) 0.0 else input.toDoubleOrNull() ?: return
                            if (inputCount > item.realQty) {
                                ToastUtil.showWarning("不能超过最大退货数量")
                                return
                            }
                            item.count = inputCount
                            tvCount.text = if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString()
                            tvMoney.text = "¥" + NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.count, item.avgPrice))
                            updateTotals()
                        }
                    }).show("请输入退货数量", if (isWeightGoods) 2 else 1, if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString())
                }
            }
        }
        rcv_goods.adapter = adapter
        // A loading placeholder fills the list until showGoods supplies data.
        adapter.setEmptyView(createLoadingView())
    }

    // ==================== 空视图 ====================

    private fun createEmptyView(hint: String = "没有找到商品信息..."): View {
        val view = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        view.findViewById<TextView>(R.id.tv_notData).text = hint
        // The empty listener makes the placeholder clickable, so it consumes taps without doing
        // anything.
        view.setOnClickListener { }
        return view
    }

    private fun createLoadingView(loadingTip: String = "正在加载..."): View {
        val view = layoutInflater.inflate(R.layout.layout_loading, rcv_goods, false)
        view.findViewById<TextView>(R.id.tv_loading).text = loadingTip
        view.setOnClickListener { }
        return view
    }

}
