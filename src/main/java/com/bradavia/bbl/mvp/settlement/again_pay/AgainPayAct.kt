/*
 * Shows a re-payment screen for an existing order (a Sheet read from the intent), then sends a
 * payment request for it. initData fills the summary rows, works out the amount still due and
 * lists the cart goods from AppState. The settlement button opens PayAgainPopup. submitPay builds
 * the request from the sheet, the memo, the branch numbers, the cart item numbers and payType,
 * then hands it to presenter.submitApply. onSubmitResult clears the busy state and, on success,
 * opens a follow-up screen chosen by payType and the payment settings; initData must run first
 * because sheet is only set there.
 */
package com.bradavia.bbl.mvp.settlement.again_pay

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.dialog.PayAgainPopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.settlement.pay_scan.PayScanAct
import com.bradavia.bbl.wxapi.WXEntryActivity
import com.bradavia.bbl.wxapi.WXPayEntryActivity

import app.dialog.ConfirmDialog

import app.goods.promo.GoodsItemBinder

import app.session.AppState

import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils

import app.net.SupplierUrls


import wallet.WalletPresenter
import wallet.WalletView

import ui.RecyclerLayouts

import adapter.QuickAdapter

/**
 * Activity and WalletView in one, so the presenter it creates reports back to this same object.
 */
class AgainPayAct : BaseMvpActivity<WalletView, WalletPresenter>(), WalletView {
    /**
     * Set only in initData. Reading it earlier (submitPay, itemNos excluded, or the list rows)
     * throws an uninitialized-property exception.
     */
    lateinit var sheet: Sheet
    /**
     * Payment method code read by submitPay and onSubmitResult. Nothing in this class assigns it
     * beyond the default 0, so it must be set from outside before submitPay; 0 matches no branch
     * in either when.
     */
    var payType: Int = 0
    /**
     * Amount due before transport fee. For example, realSheetAmt 100, vouchers 10, discount 5,
     * coupons 3 and czPayAmt 20 give 62.
     */
    var payMoney: Double = 0.0
        private set

    override fun getLayoutId(): Int {
        return R.layout.act_settlement_again_pay
    }

    /**
     * Order matters: the sheet must be read before the summary rows, payMoney and the goods list,
     * since all of them use it.
     */
    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "订单再支付"
        bindClickListeners()

        // 加载余额
        presenter.loadBalance()
        // Both the bundle and its "sheet" entry are required. A missing bundle throws on !!, and a
        // value that is not a Sheet fails the cast.
        val bundle = intent.getBundleExtra("bundle")!!
        sheet = bundle.getSerializable("sheet") as Sheet

        findViewById<TextView>(R.id.tv_sheetNo).text = sheet.sheetNo
        // createDate is split into separate date and time labels.
        findViewById<TextView>(R.id.tv_date).text = DateUtils.getDatePart(sheet.createDate)
        findViewById<TextView>(R.id.tv_time).text = DateUtils.getTimePart(sheet.createDate)

        // 更新界面
        findViewById<TextView>(R.id.tv_payGoodsAmt).text = NumberFormatter.formatDouble(sheet.realSheetAmt)
        // Counts only non-gift lines (itemType other than "2") as yhQty minus zsQty. A line with
        // yhQty 5 and zsQty 1 adds 4.
        var goodsQty = 0.0
        for (item in AppState.instance.cartGoods) {
            goodsQty += if ("2" != item.itemType) item.yhQty - item.zsQty else 0.0
        }
        // toInt truncates, so 3.7 shows as 3.
        findViewById<TextView>(R.id.tv_payGoodsQty).text = goodsQty.toInt().toString()
        // Gift lines (itemType "2") count their full yhQty here and nothing in goodsQty.
        var giftGoodsQty = 0.0
        for (item in AppState.instance.cartGoods) {
            giftGoodsQty += if ("2" == item.itemType) item.yhQty else 0.0
        }
        findViewById<TextView>(R.id.tv_giftGoodsQty).text = giftGoodsQty.toInt().toString()
        // Each optional amount row is hidden when its value is zero or negative; otherwise its
        // label gets the formatted value.
        if (sheet.czPayAmt <= 0) {
            findViewById<LinearLayout>(R.id.ll_alreadyAmt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_alreadyAmt).text = NumberFormatter.formatDouble(sheet.czPayAmt)
        }
        if (sheet.transportFee <= 0) {
            findViewById<LinearLayout>(R.id.ll_transportFee).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_transportFee).text = NumberFormatter.formatDouble(sheet.transportFee)
        }
        if (sheet.vouchersAmt <= 0) {
            findViewById<LinearLayout>(R.id.ll_vouchersAmt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_vouchersAmt).text = NumberFormatter.formatDouble(sheet.vouchersAmt)
        }
        if (sheet.couponsAmt <= 0) {
            findViewById<LinearLayout>(R.id.ll_couponAmt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_couponAmt).text = NumberFormatter.formatDouble(sheet.couponsAmt)
        }
        if (sheet.discountAmt <= 0) {
            findViewById<LinearLayout>(R.id.ll_mjAmt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_mjAmt).text = NumberFormatter.formatDouble(sheet.discountAmt)
        }
        // The already-paid stored-value amount (czPayAmt) is subtracted too, so this is only what
        // is still owed.
        payMoney = NumberFormatter.scaleDouble(sheet.realSheetAmt - sheet.vouchersAmt - sheet.discountAmt - sheet.couponsAmt - sheet.czPayAmt)
        // The label adds the transport fee, but payMoney keeps it out. With payMoney 62 and a fee
        // of 8, the label shows 70.
        findViewById<TextView>(R.id.tv_payMoney).text = NumberFormatter.formatDouble(payMoney + sheet.transportFee)

        // Called last because each row reads sheet.doAmt.
        initGoodsList()
    }

    override fun createPresenter(): WalletPresenter {
        return WalletPresenter(this)
    }

    /**
     * Back closes the screen; settlement only opens the popup, and no request is sent from here.
     */
    fun bindClickListeners() {
        // 返回
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // 结算
        findViewById<TextView>(R.id.tv_settlement).setOnClickListener {
            val popup = PayAgainPopup(this@AgainPayAct)
            popup.showPopup()
        }
    }

    /**
     * Locks touch and shows loading; onSubmitResult undoes both. payAmount goes to submitApply
     * unchanged, and poundage is sent as text.
     */
    fun submitPay(payAmount: Double, poundage: Double) {
        setTouchConsumed(true)
        bShowLoading("正在支付...")
        val paramMap = SupplierUrls.instance.getCommonParams()
        paramMap["sheetNo"] = sheet.sheetNo
        paramMap["transNo"] = sheet.transNo
        paramMap["poundage"] = poundage.toString()
        // All whitespace is stripped from the memo, not just the ends.
        paramMap["memo"] = StringUtils.removeWhitespace((findViewById<View>(R.id.et_memo) as EditText).text.toString())
        // Outgoing branch comes from dbBranchNo and incoming branch from branchNo of the logged-in
        // admin.
        paramMap["outBranchNo"] = AppState.instance.admin.dbBranchNo
        paramMap["inBranchNo"] = AppState.instance.admin.branchNo
        paramMap["couponsAmt"] = sheet.couponsAmt.toString()
        // Comma-joined item numbers of every cart line (see itemNos).
        paramMap["itemNos"] = itemNos
        paramMap["transportFee"] = sheet.transportFee.toString()
        // When the sheet already carries a stored-value part, every handled code sends payWay "4"
        // and the sheet's czPayAmt as czPayAmtString. Codes 1 and 4 to 7 match no case here, so
        // they add no payWay key.
        if (sheet.czPayAmt > 0) {
            when (payType) {
                // Codes 2 and 21 to 26 send payAmount online. Code 2 picks "FB" when wxPayWay is
                // "1", else "WX"; the others map to fixed gateway names.
                2, 21, 22, 23, 24, 25, 26 -> {
                    paramMap["payWay"] = "4"
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                    paramMap["czPayAmtString"] = sheet.czPayAmt.toString()
                    when (payType) {
                        2 -> paramMap["onlinePayway"] =
                            if ("1" == AppState.instance.commonSetting.wxPayWay) "FB" else "WX"
                        21 -> paramMap["onlinePayway"] = "smfPayWx"
                        22 -> paramMap["onlinePayway"] = "fbPayWx"
                        23 -> paramMap["onlinePayway"] = "heLiPayWx"
                        24 -> paramMap["onlinePayway"] = "yeePayWx"
                        25 -> paramMap["onlinePayway"] = "smfWqfPay"
                        26 -> paramMap["onlinePayway"] = "WXBPA"
                    }
                }

                // Codes 3 and 31 to 34 map to the ZFB-family gateway names, with the same amount
                // fields as above.
                3, 31, 32, 33, 34 -> {
                    paramMap["payWay"] = "4"
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                    paramMap["czPayAmtString"] = sheet.czPayAmt.toString()
                    when (payType) {
                        3 -> paramMap["onlinePayway"] = "ZFB"
                        31 -> paramMap["onlinePayway"] = "smfPayZFB"
                        32 -> paramMap["onlinePayway"] = "fbPayZFB"
                        33 -> paramMap["onlinePayway"] = "heLiPayZFB"
                        34 -> paramMap["onlinePayway"] = "yeePayZFB"
                    }
                }

                // Codes 12 and 121 to 126 map to the same gateway names as 2 and 21 to 26 in this
                // branch.
                12, 121, 122, 123, 124, 125, 126 -> {
                    paramMap["payWay"] = "4"
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                    paramMap["czPayAmtString"] = sheet.czPayAmt.toString()
                    when (payType) {
                        12 -> paramMap["onlinePayway"] =
                            if ("1" == AppState.instance.commonSetting.wxPayWay) "FB" else "WX"
                        121 -> paramMap["onlinePayway"] = "smfPayWx"
                        122 -> paramMap["onlinePayway"] = "fbPayWx"
                        123 -> paramMap["onlinePayway"] = "heLiPayWx"
                        124 -> paramMap["onlinePayway"] = "yeePayWx"
                        125 -> paramMap["onlinePayway"] = "smfWqfPay"
                        126 -> paramMap["onlinePayway"] = "WXBPA"
                    }
                }

                // Codes 13 and 131 to 134 mirror 3 and 31 to 34.
                13, 131, 132, 133, 134 -> {
                    paramMap["payWay"] = "4"
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                    paramMap["czPayAmtString"] = sheet.czPayAmt.toString()
                    when (payType) {
                        13 -> paramMap["onlinePayway"] = "ZFB"
                        131 -> paramMap["onlinePayway"] = "smfPayZFB"
                        132 -> paramMap["onlinePayway"] = "fbPayZFB"
                        133 -> paramMap["onlinePayway"] = "heLiPayZFB"
                        134 -> paramMap["onlinePayway"] = "yeePayZFB"
                    }
                }

                // Code 16 sends the amount as codPayAmtString instead of an online amount.
                16 -> {
                    paramMap["payWay"] = "4"
                    paramMap["codPayAmtString"] = payAmount.toString()
                    paramMap["czPayAmtString"] = sheet.czPayAmt.toString()
                }
            }
        } else {
            // No stored-value part on the sheet: the payWay value depends on the code.
            when (payType) {
                // Code 1 sends the whole amount as the stored-value part with payWay "2".
                1 -> {
                    paramMap["payWay"] = "2"
                    paramMap["czPayAmtString"] = payAmount.toString()
                }

                // Online only, with payWay "1". Code 2 again follows wxPayWay.
                2, 21, 22, 23, 24, 25, 26 -> {
                    paramMap["payWay"] = "1"
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                    when (payType) {
                        2 -> paramMap["onlinePayway"] =
                            if ("1" == AppState.instance.commonSetting.wxPayWay) "FB" else "WX"
                        21 -> paramMap["onlinePayway"] = "smfPayWx"
                        22 -> paramMap["onlinePayway"] = "fbPayWx"
                        23 -> paramMap["onlinePayway"] = "heLiPayWx"
                        24 -> paramMap["onlinePayway"] = "yeePayWx"
                        25 -> paramMap["onlinePayway"] = "smfWqfPay"
                        26 -> paramMap["onlinePayway"] = "WXBPA"
                    }
                }

                3, 31, 32, 33, 34 -> {
                    paramMap["payWay"] = "1"
                    when (payType) {
                        3 -> paramMap["onlinePayway"] = "ZFB"
                        31 -> paramMap["onlinePayway"] = "smfPayZFB"
                        32 -> paramMap["onlinePayway"] = "fbPayZFB"
                        33 -> paramMap["onlinePayway"] = "heLiPayZFB"
                        34 -> paramMap["onlinePayway"] = "yeePayZFB"
                    }
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                }

                // Codes 4, 5 and 7 each send a fixed onlinePayway with payWay "1".
                4 -> {
                    paramMap["payWay"] = "1"
                    paramMap["onlinePayway"] = "YEE"
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                }

                5 -> {
                    paramMap["payWay"] = "1"
                    paramMap["onlinePayway"] = "CCB"
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                }

                // Code 6 is the only one with payWay "0", sending codPayAmtString.
                6 -> {
                    paramMap["payWay"] = "0"
                    paramMap["codPayAmtString"] = payAmount.toString()
                }

                7 -> {
                    paramMap["payWay"] = "1"
                    paramMap["onlinePayway"] = "WX"
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                }

                // Mixed payment with payWay "4". Unlike the branch above, the stored-value part
                // here is presenter.balance, not sheet.czPayAmt.
                12, 121, 122, 123, 124, 125, 126 -> {
                    paramMap["payWay"] = "4"
                    when (payType) {
                        12 -> paramMap["onlinePayway"] =
                            if ("1" == AppState.instance.commonSetting.wxPayWay) "FB" else "WX"
                        121 -> paramMap["onlinePayway"] = "smfPayWx"
                        122 -> paramMap["onlinePayway"] = "fbPayWx"
                        123 -> paramMap["onlinePayway"] = "heLiPayWx"
                        124 -> paramMap["onlinePayway"] = "yeePayWx"
                        125 -> paramMap["onlinePayway"] = "smfWqfPay"
                        126 -> paramMap["onlinePayway"] = "WXBPA"
                    }
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                    paramMap["czPayAmtString"] = presenter.balance.toString()
                }

                13, 131, 132, 133, 134 -> {
                    paramMap["payWay"] = "4"
                    when (payType) {
                        13 -> paramMap["onlinePayway"] = "ZFB"
                        131 -> paramMap["onlinePayway"] = "smfPayZFB"
                        132 -> paramMap["onlinePayway"] = "fbPayZFB"
                        133 -> paramMap["onlinePayway"] = "heLiPayZFB"
                        134 -> paramMap["onlinePayway"] = "yeePayZFB"
                    }
                    paramMap["onlinePayAmtString"] = payAmount.toString()
                    paramMap["czPayAmtString"] = presenter.balance.toString()
                }

                // Code 16 pairs codPayAmtString with presenter.balance.
                16 -> {
                    paramMap["payWay"] = "4"
                    paramMap["codPayAmtString"] = payAmount.toString()
                    paramMap["czPayAmtString"] = presenter.balance.toString()
                }
            }
        }
        // payAmount travels with the request; onSubmitResult takes an amount back and puts it into
        // the next screen's bundle.
        presenter.submitApply(paramMap, payAmount)
    }

    /**
     * Example: three cart lines A, B and C give "A,B,C". An empty cart gives an empty string.
     */
    val itemNos: String
        // 商品编号列表
        get() {
            val sbItemNo = StringBuffer()
            AppState.instance.cartGoods.forEachIndexed { index, goods ->
                sbItemNo.append(goods.itemNo)
                // Adds a comma after every line except the last, so there is no trailing
                // separator.
                if (index < AppState.instance.cartGoods.size - 1) {
                    sbItemNo.append(",")
                }
            }
            return sbItemNo.toString()
        }

    /**
     * The adapter is backed directly by AppState.instance.cartGoods, the same list used for the
     * counts and itemNos.
     */
    fun initGoodsList() {
        RecyclerLayouts.setBaseVertical(activity2, findViewById<RecyclerView>(R.id.rcv_goods))
        findViewById<RecyclerView>(R.id.rcv_goods).adapter =
            object : QuickAdapter<Goods, BaseViewHolder>(
                R.layout.item_mine_sheet_goods,
                AppState.instance.cartGoods
            ) {
                override fun convert(holder: BaseViewHolder, item: Goods) {
                    // 显示图片
                    GoodsItemBinder.loadGoodsPicture(
                        context,
                        holder.getView(R.id.iv_pic),
                        item
                    )
                    // The selection icon is always hidden, since this list is read-only.
                    holder.setGone(R.id.iv_select, true)
                    // The gift tag uses the same itemType "2" rule as the gift count.
                    if ("2" == item.itemType) {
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
                    // Line amount is price times yhQty, using multiplyDouble.
                    holder.setText(R.id.tv_yhAmt, NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.price, item.yhQty)))

                    // 显示出库单信息和差异
                    if (sheet.doAmt > 0) {
                        holder.setGone(R.id.ll_doMsg, false)
                        holder.setGone(R.id.ll_diffQty, false)
                        val diffQty = NumberFormatter.scaleDouble((item.yhQty.toDouble() - item.shippedQty.toDouble()))
                        holder.setText(R.id.tv_doQty, NumberFormatter.formatDouble(item.shippedQty))
                        holder.setText(R.id.tv_diffAmt, NumberFormatter.formatDouble(NumberFormatter.multiplyDouble(item.price, diffQty)))
                        holder.setText(R.id.tv_diffQty, NumberFormatter.formatDouble(diffQty))
                    } else {
                        holder.setGone(R.id.ll_doMsg, true)
                        holder.setGone(R.id.ll_diffQty, true)
                    }

                    // 显示备注
                    if (StringUtils.isBlank(item.memo)) {
                        holder.setGone(R.id.ll_memo, true)
                    } else {
                        holder.setGone(R.id.ll_memo, false)
                        holder.setText(R.id.tv_memo, item.memo)
                    }
                }
            }
    }

    /**
     * Touch and loading are restored before the result check, so they are undone on failure as
     * well.
     */
    override fun onSubmitResult(resultCode: Int, payAmount: Double, data: String) {
        setTouchConsumed(false)
        bHideLoading()
        // On success the screen finishes first, and only then the next activity opens with the
        // bundle below.
        if (resultCode == 1) {
            finish()
            val bundle = Bundle()
            // 支付方式
            bundle.putInt("payWay", payType)
            bundle.putString("sheetNo", data)
            bundle.putDouble("payAmt", payAmount)
            // 微信是否打开微信客户端
            val openWxClient = (payType == 2 || payType == 12) && "1" == AppState.instance.commonSetting.wxPayWay ||
                    payType == 121 || payType == 122 || payType == 123 || payType == 124 || payType == 125 || payType == 126 ||
                    payType == 21 || payType == 22 || payType == 23 || payType == 24 || payType == 25 || payType == 26
            // 支付宝是否打开支付宝
            val openZfbClient = (payType == 3 || payType == 13) && "1" == AppState.instance.commonSetting.zfbPayWay ||
                    payType == 131 || payType == 132 || payType == 133 || payType == 134 ||
                    payType == 31 || payType == 32 || payType == 33 || payType == 34
            // Substring checks on the decimal code. Any code whose digits include "2" (e.g. 32 or
            // 123) matches when wxpayPlatform is "MYTPAY" or "yeewx", and "12" always also
            // contains "2". The Alipay flag below works the same way with "3".
            val openWxPublicPayment =
                ((payType.toString().contains("2") || payType.toString().contains("12")) &&
                        (AppState.instance.commonSetting.wxpayPlatform == "MYTPAY" || AppState.instance.commonSetting.wxpayPlatform == "yeewx"))
            val openZfbPublicPayment =
                ((payType.toString().contains("3") || payType.toString().contains("13")) &&
                        (AppState.instance.commonSetting.zfbpayPlatform == "MYTPAY" || AppState.instance.commonSetting.zfbpayPlatform == "yeewx"))
            // Code 7 always goes to PayScanAct. If none of the four flags is set (e.g. code 1, or
            // 6 whose digits hold no 2 or 3), the next screen is WXPayEntryActivity; otherwise it
            // is WXEntryActivity.
            if (payType == 7) {
                openActivity(PayScanAct::class.java, bundle)
            } else if (!openWxClient && !openZfbClient && !openWxPublicPayment && !openZfbPublicPayment) {
                openActivity(WXPayEntryActivity::class.java, bundle)
            } else {
                openActivity(WXEntryActivity::class.java, bundle)
            }
        } else {
            // On failure, data is shown as the message text in a confirm dialog.
            ConfirmDialog(activity2).showDownRightSimple(data, "确定")
        }
    }
}
