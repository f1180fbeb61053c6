/*
 * Loads and shows the detail of one sheet. loadSheetDetail posts the sheet number taken from the
 * host activity to the detail URL from SupplierUrls, then parses the response into sheet and a
 * goods list. bindSheetInfo fills the header fields and a two-column list of amount rows.
 * refreshGoods puts either all goods, or only those with a positive quantity difference, into the
 * list the goods adapter shows. Both adapters must exist before the request goes out, because its
 * callbacks write to them, and initView keeps that order.
 */
package app.mvp.sheet

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.bean.SheetDetailMoney
import com.bradavia.bbl.dialog.CallPhonePopup
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.bbl.utils.view.WaterMarkView
import adapter.QuickAdapter
import app.base.BaseViewFragment
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.goods.promo.GoodsItemBinder
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import org.json.JSONObject
import ui.RecyclerLayouts

class SheetDetailFragment : BaseViewFragment() {

    /**
     * Set in initView by casting the host activity. It supplies sheetNo for the request and
     * receives updateActionButtons once a sheet is parsed.
     */
    lateinit var sheetDetailAct: SheetDetailAct
    /**
     * Stays null until a response is parsed. bindSheetInfo and the goods row binder dereference it
     * with !!.
     */
    var sheet: Sheet? = null
    /**
     * When true, refreshGoods keeps only goods whose ordered quantity exceeds the shipped
     * quantity. It is toggled by the llOnllyDiff row.
     */
    private var showOnlyDiff: Boolean = false

    lateinit var goodsAdapter: QuickAdapter<Goods, BaseViewHolder>
    lateinit var moneyAdapter: QuickAdapter<SheetDetailMoney, BaseViewHolder>

    override fun getLayoutId(): Int = R.layout.fragment_mine_sheet_detail

    @SuppressLint("SetTextI18n")
    override fun initView(savedInstanceState: Bundle?, view: View) {
        // The watermark text is set only when currentAddress equals "1". Otherwise the view keeps
        // whatever its layout gives it.
        if (AppState.currentAddress == "1") {
            requireView().findViewById<WaterMarkView>(R.id.wmv).setMarkText(AppState.admin.branchNo)
        }
        // The cast throws if the fragment is hosted by any activity other than SheetDetailAct.
        sheetDetailAct = activity as SheetDetailAct
        // The adapters are built before loadSheetDetail, because the request callbacks call
        // setEmptyView and setNewData on these lateinit fields.
        initGoodsList()
        initMoneyList()
        loadSheetDetail()
        requireView().findViewById<TextView>(R.id.tv_call).setOnClickListener { onCallClick(it) }
        requireView().findViewById<LinearLayout>(R.id.llOnllyDiff).setOnClickListener { onDiffOnlyClick(it) }
    }

    private fun onCallClick(view: View) {
        // Does nothing until a sheet has loaded. A transNo of "ZC" dials the sheet's supTel, and
        // any other value dials the admin's customerTel.
        sheet?.let { currentSheet ->
            val phoneNumber = if (currentSheet.transNo == "ZC") {
                currentSheet.supTel
            } else {
                AppState.admin.customerTel
            }
            CallPhonePopup(this.hostActivity).callPhone(phoneNumber)
        }
    }

    private fun onDiffOnlyClick(view: View) {
        // Only the already loaded goods are re-filtered; no new request is sent.
        showOnlyDiff = !showOnlyDiff
        requireView().findViewById<ImageView>(R.id.ivOnllyDiff).setImageResource(
            if (showOnlyDiff) R.mipmap.check_on else R.mipmap.check_off
        )
        refreshGoods()
    }

    /**
     * Inflates against rcv_goods only to get layout params; attachToRoot is false, so the adapter
     * decides where the view goes. The text argument lets request failures show their message in
     * place of the default.
     */
    fun createEmptyView(text: String = "没有数据..."): View {
        return layoutInflater.inflate(
            R.layout.layout_empty,
            requireView().findViewById(R.id.rcv_goods),
            false
        ).also { view ->
            view.findViewById<TextView>(R.id.tv_notData).text = text
            view.setOnClickListener { onEmptyClick(it) }
        }
    }

    /**
     * Used as the first empty view in initGoodsList, so the list shows a loading message until the
     * request answers.
     */
    fun createLoadingView(text: String = "正在加载..."): View {
        return layoutInflater.inflate(
            R.layout.layout_loading,
            requireView().findViewById(R.id.rcv_goods),
            false
        ).also { view ->
            view.findViewById<TextView>(R.id.tv_loading).text = text
            view.setOnClickListener { onLoadingClick(it) }
        }
    }

    private fun onEmptyClick(view: View) {}
    private fun onLoadingClick(view: View) {}

    /**
     * The full goods list from the last successful parse. It is cleared at the start of each load,
     * so reloading does not duplicate rows.
     */
    val goods = mutableListOf<Goods>()

    // Goods currently shown in the list, optionally only those with a quantity difference
    private val filteredGoods = mutableListOf<Goods>()

    fun loadSheetDetail() {
        // Clearing happens before the request, so while it is pending refreshGoods would see no
        // goods.
        goods.clear()
        val payload = SupplierUrls.getCommonParams().apply {
            put("sheetNo", sheetDetailAct.sheetNo)
        }
        ApiClient.postFragment(this, SupplierUrls.getOrderDetailUrl(), payload, object : ApiObserver() {
            override fun onFailed(code: Int, message: String) {
                // On failure the loading view is replaced by an empty view carrying the error
                // message. sheet and goods are left as they are.
                goodsAdapter.setEmptyView(createEmptyView(message))
            }

            override fun onBizError(response: BaseBean) {
                goodsAdapter.setEmptyView(createEmptyView(response.msg))
            }

            override fun onSucceed(response: BaseBean) {
                bShowLoading()
                try {
                    // The response data is serialised back to JSON so it can be read both as a
                    // JSONObject, for the orderDetails array, and as a Sheet through Gson.
                    val json = ApiClient.gson.toJson(response.data)
                    val jsonObject = JSONObject(json)
                    val detailsArray = jsonObject.getJSONArray("orderDetails")
                    sheet = ApiClient.gson.fromJson(json, Sheet::class.java)
                    jsonObject.has("ticketInvoices")
                    jsonObject.has("distributionEvaluationRecord")
                    for (index in 0 until detailsArray.length()) {
                        val goodsItem = ApiClient.getGson()
                            .fromJson(detailsArray.get(index).toString(), Goods::class.java)
                        goodsItem.picUrl = goodsItem.imgName
                        // sheet was assigned just above, so each goods item is added only after
                        // the sheet has parsed.
                        val sheetValue = sheet!!
                        // With a transNo of "YH" the item's source becomes type "0" with the
                        // admin's dbBranchNo. Any other value gives type "1" with the sheet's
                        // supplierNo.
                        if ("YH".equals(sheetValue.transNo)) {
                            goodsItem.sourceType = "0"
                            goodsItem.sourceNo = AppState.admin.dbBranchNo
                        } else {
                            goodsItem.sourceType = "1"
                            goodsItem.sourceNo = sheetValue.supplierNo
                        }
                        goods.add(goodsItem)
                    }
                } catch (e: Exception) {
                    // A parse error keeps whatever goods were added before it, and sheet may still
                    // be null. The code after the catch handles both cases.
                    e.printStackTrace()
                }
                // Header fields and the activity's buttons are updated only when a sheet exists.
                if (sheet != null) {
                    bindSheetInfo()
                    sheetDetailAct.updateActionButtons(sheet!!)
                }
                // This always runs, even after a parse error, so the loading view is replaced by
                // either rows or the empty view.
                refreshGoods()
            }
        })
    }

    fun initGoodsList() {
        val adapterList = mutableListOf<Goods>()
        goodsAdapter = object : QuickAdapter<Goods, BaseViewHolder>(R.layout.item_mine_sheet_goods, adapterList) {
            override fun convert(holder: BaseViewHolder, item: Goods) {
                GoodsItemBinder.loadGoodsPicture(context, holder.getView(R.id.iv_pic), item)
                holder.setGone(R.id.iv_select, true)
                if ("2".equals(item.itemType)) {
                    holder.setGone(R.id.tv_gift, false)
                } else {
                    holder.setGone(R.id.tv_gift, true)
                }
                holder.setText(R.id.tv_itemName, item.itemName)
                holder.setText(R.id.tv_itemSubNo, item.itemSubno)
                holder.setText(R.id.tv_itemNo, item.itemNo)
                holder.setText(R.id.tv_itemSize, item.itemSize)
                holder.setText(R.id.tv_itemPrice, NumberFormatter.formatDouble(item.price))
                holder.setText(R.id.tv_yhQty, NumberFormatter.formatDouble(item.yhQty))
                holder.setText(R.id.tv_yhAmt, NumberFormatter.formatDouble(item.subAmt))
                // Rows are only bound after refreshGoods, which follows the parse that sets sheet.
                val sheetValue = sheet!!
                // The shipped and difference blocks appear only when the sheet has a positive
                // doAmt, the same test bindSheetInfo uses for its difference rows.
                if (sheetValue.doAmt > 0.0) {
                    holder.setGone(R.id.ll_doMsg, false)
                    holder.setGone(R.id.ll_diffQty, false)
                    // For example, yhQty 10 and shippedQty 7 give diffQty 3. With a validPrice of
                    // 2.5 the difference amount is 7.5.
                    val diffQty = NumberFormatter.scaleDouble(item.yhQty - item.shippedQty)
                    holder.setText(R.id.tv_doQty, NumberFormatter.formatDouble(item.shippedQty))
                    holder.setText(R.id.tv_diffAmt, NumberFormatter.formatDouble(
                        NumberFormatter.multiplyDouble(item.validPrice, diffQty)
                    ))
                    holder.setText(R.id.tv_diffQty, NumberFormatter.formatDouble(diffQty))
                } else {
                    holder.setGone(R.id.ll_doMsg, true)
                    holder.setGone(R.id.ll_diffQty, true)
                }
                if (StringUtils.isBlank(item.memo)) {
                    holder.setGone(R.id.ll_memo, true)
                } else {
                    holder.setGone(R.id.ll_memo, false)
                    holder.setText(R.id.tv_memo, item.memo)
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.rcv_goods).apply {
            RecyclerLayouts.setBaseVertical(hostActivity, this)
            adapter = goodsAdapter
        }
        // The loading view stays until refreshGoods or a failure callback sets another empty view.
        goodsAdapter.setEmptyView(createLoadingView())
    }

    fun initMoneyList() {
        val moneyList = mutableListOf<SheetDetailMoney>()
        moneyAdapter = SheetMoneyAdapter(moneyList)
        requireView().findViewById<RecyclerView>(R.id.rcv_money).apply {
            // The amount rows are laid out two per row.
            RecyclerLayouts.setGridBase(this@SheetDetailFragment.hostActivity, this, 2)
            adapter = moneyAdapter
        }
    }

    fun refreshGoods() {
        // filteredGoods is rebuilt from goods on each call, so toggling the filter back off
        // restores every item.
        filteredGoods.clear()
        if (showOnlyDiff) {
            for (item in goods) {
                val diffQty = NumberFormatter.scaleDouble(item.yhQty - item.shippedQty)
                // Only a positive difference counts. Items shipped in full or over-shipped (yhQty
                // 5, shippedQty 6 gives -1) are left out.
                if (diffQty > 0) {
                    filteredGoods.add(item)
                }
            }
        } else {
            filteredGoods.addAll(goods)
        }
        if (CollectionUtils.isListEmpty(filteredGoods)) {
            // On an empty result setNewData is not called. The empty view is set and the adapter
            // is told to redraw.
            goodsAdapter.setEmptyView(createEmptyView())
            goodsAdapter.notifyDataSetChanged()
        } else {
            goodsAdapter.setNewData(filteredGoods)
        }
    }

    @SuppressLint("SetTextI18n")
    fun bindSheetInfo() {
        val currentSheet = sheet!!
        // For "ZC" sheets the name shown is supcustName; for all others it is yhBranchName.
        if (currentSheet.transNo == "ZC") {
            requireView().findViewById<TextView>(R.id.tv_dBranchName).text = currentSheet.supcustName
        } else {
            requireView().findViewById<TextView>(R.id.tv_dBranchName).text = currentSheet.yhBranchName
        }
        requireView().findViewById<TextView>(R.id.tv_yhSheetNo).text = currentSheet.sheetNo
        if (StringUtils.isBlank(currentSheet.doSheetNo)) {
            requireView().findViewById<LinearLayout>(R.id.ll_doSheetNo).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_doSheetNo).text = currentSheet.doSheetNo
        }

        // Any unknown sheetSource shows an empty label. The last two cases append orderName to
        // their prefix.
        requireView().findViewById<TextView>(R.id.tv_source).text = when (currentSheet.sheetSource) {
            "erp" -> "系统"
            "mini" -> "小程序"
            "shanghu" -> "APP"
            "yewuyuan" -> "业务员${currentSheet.orderName}"
            "car" -> "车销${currentSheet.orderName}"
            else -> ""
        }

        requireView().findViewById<TextView>(R.id.tv_state).text = when (currentSheet.supplyFlag) {
            "1" -> if (currentSheet.approveFlag == "0") "未审核" else "已提交"
            "2" -> "已拣货"
            "3" -> "待装车"
            "4" -> "已取消"
            "5" -> "已完成"
            "51" -> "已完成"
            "6" -> "拣货中"
            "7" -> "退货中"
            "8" -> "全部退货完成"
            "9" -> "退货驳回"
            "10" -> "部分退货完成"
            "31" -> "已装车"
            "32" -> "配送中"
            else -> ""
        }

        val payWayText = when (currentSheet.payWay) {
            "0" -> "货到付款"
            "4" -> if (currentSheet.codPayAmt > 0.0) "混合货到付款" else "混合"
            "2" -> "预付款支付"
            "3" -> "积分兑换"
            "5" -> "兑换券"
            "7" -> "包装物"
            "8" -> "订货会"
            else -> ""
        }
        val onlinePayText = when (currentSheet.onlinePayway) {
            "YEE" -> "易宝支付"
            "UMS" -> "银联支付"
            "ZFB" -> "支付宝支付"
            "WX" -> "微信支付"
            "CCBSFT" -> "建行支付"
            "CCB" -> "建行支付"
            "FB" -> "付呗支付"
            else -> ""
        }
        // The payment text is payWayText followed by onlinePayText. Both are blanked when
        // supplyFlag is "4".
        requireView().findViewById<TextView>(R.id.tv_payWay).text = if ("4" == currentSheet.supplyFlag) "" else payWayText + onlinePayText

        // For payWay "0", and for payWay "4" with a positive codPayAmt, flags "0" and "2" both
        // give an empty state.
        val payState = when (currentSheet.acctFlag) {
            "0" -> {
                if (currentSheet.payWay == "0") ""
                else if (currentSheet.payWay == "4") {
                    if (currentSheet.codPayAmt > 0.0) "" else "未支付"
                } else "未支付"
            }
            "2" -> {
                if (currentSheet.payWay == "0") ""
                else if (currentSheet.payWay == "4") {
                    if (currentSheet.codPayAmt > 0.0) "" else "已支付"
                } else "已支付"
            }
            "3" -> "支付中"
            else -> ""
        }
        requireView().findViewById<TextView>(R.id.tv_payState).text = if ("4" == currentSheet.supplyFlag) "" else payState

        if (StringUtils.isBlank(currentSheet.memo)) {
            requireView().findViewById<LinearLayout>(R.id.ll_memo).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tv_memo).text = currentSheet.memo
        }

        val orgiAmt = NumberFormatter.formatDouble(currentSheet.orgiSheetAmt)
        // For example, orgiSheetAmt 100, realPayAmt 80, vouchersAmt 5 and couponsAmt 10 give a
        // discount of 100 - 80 - 5 - 10 = 5. The payable amount on the next line is 80 + 5 = 85.
        val yhAmt = NumberFormatter.formatDouble((currentSheet.orgiSheetAmt - currentSheet.realPayAmt) - currentSheet.vouchersAmt - currentSheet.couponsAmt)
        val realPayAmt = NumberFormatter.formatDouble(currentSheet.realPayAmt + currentSheet.vouchersAmt)
        val couponsAmt = NumberFormatter.formatDouble(currentSheet.couponsAmt)
        val vouchersAmt = NumberFormatter.formatDouble(currentSheet.vouchersAmt)
        val transportFee = NumberFormatter.formatDouble(currentSheet.transportFee)

        // Paid amount depends on the account flag and the payment method
        var paidAmount = 0.0
        val acctFlag = currentSheet.acctFlag
        if ("1" == acctFlag || "2" == acctFlag) {
            // && binds tighter than ||, so this means payWay "0", or payWay "4" with a positive
            // codPayAmt. In those cases differenceAmt is subtracted: realPayAmt 80 and
            // differenceAmt 6 give 74.
            if ("0" == currentSheet.payWay || "4" == currentSheet.payWay && currentSheet.codPayAmt > 0.0) {
                paidAmount = NumberFormatter.scaleDouble(currentSheet.realPayAmt - currentSheet.differenceAmt)
            } else {
                paidAmount = NumberFormatter.scaleDouble(currentSheet.realPayAmt)
            }
        } else {
            // When acctFlag is neither "1" nor "2", only payWay "4" gets a paid amount, taken from
            // czPayAmt; every other case stays 0.
            if ("4" == currentSheet.payWay) {
                paidAmount = NumberFormatter.scaleDouble(currentSheet.czPayAmt)
            }
        }
        val paidAmt: String
        // A supplyFlag of "5" or "51" ignores the computed paidAmount and shows realPayAmt plus
        // vouchers. Otherwise vouchers are added to paidAmount, so 74 + 5 gives 79.
        if ("5" == currentSheet.supplyFlag || "51" == currentSheet.supplyFlag) {
            paidAmt = NumberFormatter.formatDouble(currentSheet.realPayAmt + currentSheet.vouchersAmt)
        } else {
            paidAmt = NumberFormatter.formatDouble(paidAmount + currentSheet.vouchersAmt)
        }

        val moneyList = mutableListOf(
            SheetDetailMoney("订单金额：", orgiAmt),
            SheetDetailMoney("优惠金额：", yhAmt),
            SheetDetailMoney("优  惠  券：", couponsAmt),
            SheetDetailMoney("应付金额：", realPayAmt),
            SheetDetailMoney("已付金额：", paidAmt)
        )
        // Delivery fee and voucher rows are added only when StatusChecker.isReceivedStatus() is false.
        if (!StatusChecker.isReceivedStatus()) {
            moneyList.add(SheetDetailMoney("配  送  费：", transportFee))
            moneyList.add(SheetDetailMoney("代  金  券：", vouchersAmt))
        }
        // The list ends up with 5, 7 or 9 rows, depending on this test and the received-status
        // check above.
        if (currentSheet.doAmt > 0.0) {
            val differenceAmt = NumberFormatter.formatDouble(currentSheet.differenceAmt)
            val outAmt = NumberFormatter.formatDouble(currentSheet.doAmt)
            moneyList.add(SheetDetailMoney("差异金额：", differenceAmt))
            moneyList.add(SheetDetailMoney("出库金额：", outAmt))
        }
        // The amount list is replaced as a whole each time a sheet is bound.
        moneyAdapter.setNewData(moneyList)
    }

    /**
     * Binds each SheetDetailMoney as a label and a preformatted amount string, with no formatting
     * of its own.
     */
    class SheetMoneyAdapter(list: MutableList<SheetDetailMoney>) :
        QuickAdapter<SheetDetailMoney, BaseViewHolder>(R.layout.item_mine_sheet_detail_money, list) {

        override fun convert(helper: BaseViewHolder, item: SheetDetailMoney) {
            helper.setText(R.id.tv_moneyName, item.moneyName)
            helper.setText(R.id.tv_money, item.money)
        }
    }
}
