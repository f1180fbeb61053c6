/*
 * Shows a bottom popup over PayAct in which the user picks a payment channel, possibly combined
 * with the account balance, and sees the resulting amount and fee before paying. PayPopup reads
 * its amounts from the activity when it is built. Its inner MyBottomPopupView hides the channels
 * that AppState.commonSetting switches off, picks a default, and then runs resetPayIcons,
 * refreshPayAmounts and bindClickListeners in that order. The chosen channel is held only in
 * activity.payType, an integer code: 1 to 7, 21 to 26 and 31 to 34 each mean one channel, and a
 * leading 1 added to a channel code (12, 121, 13, 16…) adds a balance deduction. Each click
 * rewrites that code and redraws icons and amounts, and the pay button passes payAmount and
 * poundage to activity.submitOrder.
 */
package com.bradavia.bbl.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.core.BottomPopupView
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.settlement.pay.PayAct
import app.net.SupplierUrls
import popup.XPopupHelper
import app.session.AppState
import toast.ToastUtil
import app.common.CollectionUtils
import app.common.NumberFormatter

/**
 * Holds the amounts the popup works with. All except payAmount and poundage are read from the
 * activity once, when the PayPopup is created, so later changes the activity makes to them are not
 * seen here.
 */
class PayPopup(var activity: PayAct) {

    /**
     * Stock type string, distinct from the integer activity.payType. When it is "2", online
     * channels are shown only if zcOnlineSetting is "1".
     */
    val payType = activity.stockType
    /**
     * Snapshot of the balance used by the insufficient-balance checks and the label. The
     * combined-payment branches of refreshPayAmounts read activity.presenter.accountBalance again
     * instead.
     */
    var balance = activity.presenter.accountBalance
    var shouldPayAmount = activity.goodsAmount
    /**
     * Coupon deduction, or 0.0 when no coupon is chosen, so the subtraction in refreshPayAmounts
     * needs no null check.
     */
    var couponAmount = activity.coupon?.subAmt ?: 0.0
    /**
     * Goods amount after deductions, without freight or fee. refreshPayAmounts sets it and the pay
     * button sends it, so it has no meaning before the first refresh.
     */
    var payAmount = 0.0

    /**
     * Channel fee for the current choice. Each refresh resets it to 0.0, and only the WeChat and
     * Alipay branches with a positive rate switched on set it again.
     */
    var poundage = 0.0

    fun showPopup() {
        // Each call builds a new MyBottomPopupView, so the view cache, visibility setup and
        // listeners start over for every showing.
        XPopupHelper.Builder(activity).asCustom(MyBottomPopupView()).show()
    }

    /**
     * Inner class so that it can read and write the outer amounts and activity.payType directly.
     */
    inner class MyBottomPopupView : BottomPopupView(activity) {
        /**
         * Settings read when the view is built. A channel switch here counts as on only when it
         * equals "1".
         */
        val cs = AppState.commonSetting
        /**
         * Views by id, filled lazily by findCachedView so that repeated redraws skip the lookup.
         */
        private val viewCache = mutableMapOf<Int, View>()
        /**
         * Layout inflated by the popup library, which holds every row id used below.
         */
        override fun getImplLayoutId(): Int = R.layout.popup_pay

        /**
         * Runs once per view. It sets which rows are visible and what the labels say, picks a
         * default code when none is chosen, and then draws marks and amounts before it binds the
         * clicks.
         */
        @SuppressLint("SetTextI18n")
        override fun onCreate() {
            (findCachedView(R.id.ll_deductionBalance) as LinearLayout).visibility = View.GONE
            // Every online channel row below uses the same rule: it is hidden when its own switch
            // is not "1", or when the stock type is "2" and zcOnlineSetting is not "1". Example:
            // wxPay "1", stock type "2" and zcOnlineSetting "0" hide the WeChat row.
            if (cs.czPay != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_balance) as LinearLayout).visibility = View.GONE

            if (cs.wxPay != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_wechat) as LinearLayout).visibility = View.GONE

            if (cs.smfWqfPay != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_smfWqfPay) as LinearLayout).visibility = View.GONE

            if (cs.smfPayWx != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_smfPayWx) as LinearLayout).visibility = View.GONE

            if (cs.fbPayWx != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_fbPayWx) as LinearLayout).visibility = View.GONE

            if (cs.heLiPayWx != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_heLiPayWx) as LinearLayout).visibility = View.GONE

            if (cs.yeePayWx != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_yeePayWx) as LinearLayout).visibility = View.GONE

            if (cs.wxBPA != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_wxbpa) as LinearLayout).visibility = View.GONE

            if (cs.zfbPay != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_alipay) as LinearLayout).visibility = View.GONE

            if (cs.smfPayZFB != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_smfPayZFB) as LinearLayout).visibility = View.GONE

            if (cs.fbPayZFB != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_fbPayZFB) as LinearLayout).visibility = View.GONE

            if (cs.heLiPayZFB != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_heLiPayZFB) as LinearLayout).visibility = View.GONE

            if (cs.yeePayZFB != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_yeePayZFB) as LinearLayout).visibility = View.GONE

            if (cs.fastPay != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_bank) as LinearLayout).visibility = View.GONE

            if (cs.tlPay != "1" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_ccb) as LinearLayout).visibility = View.GONE

            // Cash on delivery ignores the stock-type rule. Only its own switch hides it.
            if (cs.codPay != "1")
                (findCachedView(R.id.ll_codPay) as LinearLayout).visibility = View.GONE

            // The scan row depends on AppState.admin.openSmg being "2", not on a commonSetting
            // switch, but it still follows the stock-type rule.
            if (AppState.admin.openSmg != "2" || (payType == "2" && cs.zcOnlineSetting != "1"))
                (findCachedView(R.id.ll_scan) as LinearLayout).visibility = View.GONE

            if (payType == "2") {
                // For stock type "2" with client number 3 and this exact sourceNo, cash on
                // delivery is hidden. Each WeChat and Alipay row whose switch is "1" is shown
                // again even if zcOnlineSetting hid it. The bank, ccb and scan rows keep the state
                // set above.
                if (SupplierUrls.getClientNo() == 3 && activity.sourceNo == "2021012101") {
                    (findCachedView(R.id.ll_codPay) as LinearLayout).visibility = View.GONE
                    if (cs.wxPay == "1")
                        (findCachedView(R.id.ll_wechat) as LinearLayout).visibility = View.VISIBLE
                    if (cs.smfWqfPay == "1")
                        (findCachedView(R.id.ll_smfWqfPay) as LinearLayout).visibility = View.VISIBLE
                    if (cs.smfPayWx == "1")
                        (findCachedView(R.id.ll_smfPayWx) as LinearLayout).visibility = View.VISIBLE
                    if (cs.fbPayWx == "1")
                        (findCachedView(R.id.ll_fbPayWx) as LinearLayout).visibility = View.VISIBLE
                    if (cs.heLiPayWx == "1")
                        (findCachedView(R.id.ll_heLiPayWx) as LinearLayout).visibility = View.VISIBLE
                    if (cs.yeePayWx == "1")
                        (findCachedView(R.id.ll_yeePayWx) as LinearLayout).visibility = View.VISIBLE
                    if (cs.wxBPA == "1")
                        (findCachedView(R.id.ll_wxbpa) as LinearLayout).visibility = View.VISIBLE

                    if (cs.zfbPay == "1")
                        (findCachedView(R.id.ll_alipay) as LinearLayout).visibility = View.VISIBLE
                    if (cs.smfPayZFB == "1")
                        (findCachedView(R.id.ll_smfPayZFB) as LinearLayout).visibility = View.VISIBLE
                    if (cs.heLiPayZFB == "1")
                        (findCachedView(R.id.ll_heLiPayZFB) as LinearLayout).visibility = View.VISIBLE
                    if (cs.fbPayZFB == "1")
                        (findCachedView(R.id.ll_fbPayZFB) as LinearLayout).visibility = View.VISIBLE
                    if (cs.yeePayZFB == "1")
                        (findCachedView(R.id.ll_yeePayZFB) as LinearLayout).visibility = View.VISIBLE

                }
            }
            (findCachedView(R.id.tv_shouldPayAmt) as TextView).text = shouldPayAmount.toString()
            // The freight row is shown only for a positive transportFee. refreshPayAmounts adds
            // the fee to the displayed totals either way.
            if (activity.transportFee <= 0)
                (findCachedView(R.id.ll_transportFee) as LinearLayout).visibility = View.GONE
            else
                (findCachedView(R.id.tv_transportFee) as TextView).text = activity.transportFee.toString()

            // The coupon row appears only when a coupon is chosen. The !! is reached only in the
            // non-null branch.
            if (activity.coupon == null)
                (findCachedView(R.id.ll_coupon) as LinearLayout).visibility = View.GONE
            else
                (findCachedView(R.id.tv_coupon) as TextView).text = activity.coupon!!.subAmt.toString()

            // mjDiscount fills tv_mjmq here, but refreshPayAmounts overwrites that text with its
            // own promotion sum at the end of onCreate.
            if (activity.mjDiscount <= 0)
                (findCachedView(R.id.ll_mjmq) as LinearLayout).visibility = View.GONE
            else
                (findCachedView(R.id.tv_mjmq) as TextView).text = activity.mjDiscount.toString()

            (findCachedView(R.id.ll_vouchers) as LinearLayout).visibility = View.GONE

            // The fee row is shown when either WeChat or Alipay has a positive rate switched on,
            // whichever channel is selected at the moment.
            if (cs.wxPayRateOpen == "1" && cs.wxPayRate > 0.0 ||
                cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0.0
            )
                (findCachedView(R.id.ll_poundage) as LinearLayout).visibility = View.VISIBLE
            else
                (findCachedView(R.id.ll_poundage) as LinearLayout).visibility = View.GONE

            // A nonzero activity.payType is kept as is. Otherwise defaultPayWay maps "0"→6, "1"→1
            // (only with a positive balance), "2"→2, "3"→3, "4"→4 and "6"→26, each only when its
            // switch or the stock-type rule allows it. Any other value leaves 0, so the user must
            // pick.
            if (activity.payType == 0) {
                // nothing chosen yet: preselect the configured default pay way
                when (cs.defaultPayWay) {
                    "0" -> if (cs.codPay == "1") activity.payType = 6
                    "1" -> if (balance > 0.0 && (cs.czPay == "1" || (payType == "2" && cs.zcOnlineSetting == "1"))) activity.payType =
                        1
                    "2" -> if (cs.wxPay == "1" || (payType == "2" && cs.zcOnlineSetting == "1")) activity.payType =
                        2
                    "3" -> if (cs.zfbPay == "1" || (payType == "2" && cs.zcOnlineSetting == "1")) activity.payType =
                        3
                    "4" -> if (cs.yeePayWx == "1" || (payType == "2" && cs.zcOnlineSetting == "1")) activity.payType =
                        4
                    "6" -> if (cs.wxBPA == "1" || (payType == "2" && cs.zcOnlineSetting == "1")) activity.payType =
                        26
                }
            }
            (findCachedView(R.id.tv_balance) as TextView).text =
                "可用下单余额${if (balance <= 0) 0.0 else balance}元"
            // The fee note replaces the WeChat row's layout text only when WeChat is on and its
            // rate applies. The Alipay line below does the same.
            if (cs.wxPay == "1" && cs.wxPayRateOpen == "1" && cs.wxPayRate > 0.0) //收取费用
                (findCachedView(R.id.tv_wechat) as TextView).text = "收取${cs.wxPayRate}%手续费"

            if (cs.zfbPay == "1" && cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0.0) //收取费用
                (findCachedView(R.id.tv_alipay) as TextView).text = "收取${cs.zfbPayRate}%手续费"

            // Builds, in the cash-on-delivery row, a list of the promotions that this way of
            // paying loses. Each flag that is not "1" adds its label. When all three are "1", the
            // layout's text stays.
            if (cs.codPay == "1") {
                // codPayMjFlag   满减  可用
                // codPayMzFlag   满赠  可用
                // autoCoupons    优惠券 可用
                val buffer = StringBuffer()
                if (cs.codPayMjFlag != "1") buffer.append("满减")
                if (cs.codPayMzFlag != "1") buffer.append("满赠首赠")
                if (cs.autoCoupons != "1") buffer.append("优惠券")
                // Example: only autoCoupons is "0", so the text reads 货到付款不享受优惠券.
                if (buffer.length > 0) {
                    (findCachedView(R.id.tv_codPay) as TextView).text = "货到付款不享受${buffer}"
                }
            }

            if (cs.wxPay == "1") {
                // wxPayWay "1" swaps the WeChat icon. Any other value keeps the layout's image.
                if (cs.wxPayWay == "1") //1微信小程序
                    (findCachedView(R.id.iv_wechatType) as ImageView).setImageResource(R.mipmap.pay_mini)
            }

            // Order matters here. Icons follow the code picked above, the refresh sets payAmount,
            // and the listeners bound next compare balance against that payAmount.
            resetPayIcons()
            refreshPayAmounts()
            bindClickListeners()
        }

        /**
         * Looks each id up once and reuses the result. A lookup that finds nothing returns null
         * without being stored, so a missing id is searched again on every call.
         */
        fun findCachedView(id: Int): View? {
            if (viewCache[id] == null)
                viewCache[id] = findViewById(id) ?: return null
            return viewCache[id]
        }

        /**
         * Recomputes the promotion deduction, payAmount and poundage from activity.payType, and
         * writes them to the amount, fee, promotion and balance-deduction rows. Call it after
         * every change to the code.
         */
        @SuppressLint("SetTextI18n")
        fun refreshPayAmounts() {
            // Promotion bonus to subtract from shouldPayAmount. It stays 0.0 when the presenter
            // has no promotion goods.
            var unbeckonedAmount = 0.0
            poundage = 0.0
            if (!CollectionUtils.isListEmpty(activity.presenter.promotionGoods)) {
                // With balance, cash on delivery or both (1, 6, 16), only goods with onlinePayFlag
                // "0" or a sheet number starting with "MQ" count. Every other code counts all
                // goods. Example: bonuses of 5 (flag "0"), 3 ("MQ…") and 2 (online) sum to 8 for
                // code 6 and to 10 for code 2.
                if (activity.payType == 1 || activity.payType == 6 ||  activity.payType == 16) {
                    // 是否线上支付  0：否 1：是
                    // 单品策略为“MQ”
                    for (goods in activity.presenter.promotionGoods) {
                        if (goods.onlinePayFlag == "0" || goods.promotionSheetNo.startsWith("MQ")){
                            unbeckonedAmount += goods.bonousAmt
                        }
                    }
                } else {
                    for (goods in activity.presenter.promotionGoods) {
                        unbeckonedAmount += goods.bonousAmt
                    }
                }
                // Rounded with NumberFormatter.scaleDouble before it is shown or subtracted.
                unbeckonedAmount = NumberFormatter.scaleDouble(unbeckonedAmount)
            }
            (findCachedView(R.id.tv_mjmq) as TextView).text = unbeckonedAmount.toString()
            // Base amount before freight and fee. Example: shouldPayAmount 120, promotions 10 and
            // coupon 5 give 105. Codes 6 and 16 rebuild it below with their own rules.
            payAmount = NumberFormatter.scaleDouble(shouldPayAmount - unbeckonedAmount - couponAmount)
            when (activity.payType) {
                // All WeChat-side codes hide the balance-deduction row and charge the WeChat rate
                // on goods plus freight.
                2, 21, 22, 23, 24, 25, 26 -> {
                    (findCachedView(R.id.ll_deductionBalance) as LinearLayout).visibility = View.GONE

                    val amount = payAmount + activity.transportFee
                    if (cs.wxPayRateOpen == "1" && cs.wxPayRate > 0.0) {
                        // Grosses the amount up so that, after the channel keeps wxPayRate percent
                        // of the total, the full amount remains: fee = amount / (1 − r/100) −
                        // amount. Example: amount 115 and rate 0.6 give 115 / 0.994 − 115 ≈ 0.694,
                        // shown as 115.69.
                        poundage = NumberFormatter.scaleDouble(amount / (1 - cs.wxPayRate / 100) - amount)
                        (findCachedView(R.id.tv_payAmt) as TextView).text =
                            NumberFormatter.formatDouble(amount + poundage)
                    } else
                        (findCachedView(R.id.tv_payAmt) as TextView).text = NumberFormatter.formatDouble(amount)

                    (findCachedView(R.id.tv_poundage) as TextView).text = poundage.toString()
                }
                // The Alipay-side codes mirror the WeChat branch, using zfbPayRate in the same
                // formula.
                3, 31, 32, 33, 34 -> {
                    (findCachedView(R.id.ll_deductionBalance) as LinearLayout).visibility = View.GONE

                    val amount = payAmount + activity.transportFee
                    if (cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0.0) {
                        // Example: amount 105 and zfbPayRate 1 give 105 / 0.99 − 105 ≈ 1.06.
                        poundage = NumberFormatter.scaleDouble(amount / (1 - cs.zfbPayRate / 100) - amount)
                        (findCachedView(R.id.tv_payAmt) as TextView).text =
                            NumberFormatter.formatDouble(amount + poundage)
                    } else
                        (findCachedView(R.id.tv_payAmt) as TextView).text = NumberFormatter.formatDouble(amount)

                    (findCachedView(R.id.tv_poundage) as TextView).text = poundage.toString()
                }
                // No fee for these types. payAmount plus freight is shown.
                0, 1, 5, 4, 7 -> {
                    (findCachedView(R.id.ll_deductionBalance) as LinearLayout).visibility = View.GONE
                    (findCachedView(R.id.tv_payAmt) as TextView).text = NumberFormatter.formatDouble(payAmount + activity.transportFee)
                    (findCachedView(R.id.tv_poundage) as TextView).text = "0.0"
                }
                // Cash on delivery subtracts promotions only when codPayMjFlag is "1", and the
                // coupon only when autoCoupons is "1". Example: shouldPayAmount 120, promotions 8,
                // coupon 5, codPayMjFlag "1" and autoCoupons "0" give 112. No fee is added.
                6 -> {
                    (findCachedView(R.id.ll_deductionBalance) as LinearLayout).visibility = View.GONE
                    // Overwrites the payAmount computed above, so the flags alone decide which
                    // deductions apply.
                    payAmount = shouldPayAmount
                    if (cs.codPayMjFlag == "1")
                        payAmount -= unbeckonedAmount
                    if (cs.autoCoupons == "1")
                        payAmount -= couponAmount
                    payAmount = NumberFormatter.scaleDouble(payAmount)

                    (findCachedView(R.id.tv_payAmt) as TextView).text =
                        NumberFormatter.formatDouble(payAmount + activity.transportFee)
                    (findCachedView(R.id.tv_poundage) as TextView).text = poundage.toString()
                }
                // Balance plus cash on delivery: payAmount is built as in code 6, the whole live
                // accountBalance is shown as deducted, and only the remainder is displayed, with
                // no fee.
                16 -> {
                    val amount = activity.presenter.accountBalance
                    payAmount = shouldPayAmount
                    if (cs.codPayMjFlag == "1")
                        payAmount -= unbeckonedAmount
                    if (cs.autoCoupons == "1")
                        payAmount -= couponAmount

                    (findCachedView(R.id.ll_deductionBalance) as LinearLayout).visibility = View.VISIBLE
                    (findCachedView(R.id.tv_deductionBalance) as TextView).text = amount.toString() + ""
                    // Example: payAmount 112, freight 10 and balance 50 show 72.
                    val sumAmt = payAmount + activity.transportFee - amount
                    (findCachedView(R.id.tv_payAmt) as TextView).text = NumberFormatter.formatDouble(sumAmt)
                    (findCachedView(R.id.tv_poundage) as TextView).text = poundage.toString()
                }

                // balance deduction combined with a WeChat channel
                12, 121, 122, 123, 124, 125, 126 -> {
                    (findCachedView(R.id.ll_deductionBalance) as LinearLayout).visibility = View.VISIBLE
                    (findCachedView(R.id.tv_deductionBalance) as TextView).text = activity.presenter.accountBalance.toString() + ""
                    // Remainder after the full live balance is applied, and the fee is charged on
                    // that remainder only. Example: 105 + 10 − 50 = 65 at rate 0.6 gives a fee ≈
                    // 0.392, shown as 65.39.
                    val sumAmt = payAmount + activity.transportFee - activity.presenter.accountBalance
                    if (cs.wxPayRateOpen == "1" && cs.wxPayRate > 0.0) {
                        poundage = NumberFormatter.scaleDouble(sumAmt / (1 - cs.wxPayRate / 100) - sumAmt)
                        (findCachedView(R.id.tv_payAmt) as TextView).text = NumberFormatter.formatDouble(sumAmt + poundage)
                    } else {
                        (findCachedView(R.id.tv_payAmt) as TextView).text = NumberFormatter.formatDouble(sumAmt)
                    }
                    (findCachedView(R.id.tv_poundage) as TextView).text = poundage.toString()
                }
                // balance deduction combined with an Alipay channel
                13, 131, 132, 133, 134 -> {
                    (findCachedView(R.id.ll_deductionBalance) as LinearLayout).visibility = View.VISIBLE
                    (findCachedView(R.id.tv_deductionBalance) as TextView).text = activity.presenter.accountBalance.toString() + ""
                    // Same remainder-and-fee rule as the WeChat combination, using the Alipay
                    // rate.
                    val sumAmt = payAmount + activity.transportFee - (activity.presenter.accountBalance)
                    if (cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0.0) {
                        poundage = NumberFormatter.scaleDouble(sumAmt / (1 - cs.zfbPayRate / 100) - sumAmt)
                        (findCachedView(R.id.tv_payAmt) as TextView).text = NumberFormatter.formatDouble(sumAmt + poundage)
                        (findCachedView(R.id.tv_poundage) as TextView).text = poundage.toString()
                    } else {
                        (findCachedView(R.id.tv_payAmt) as TextView).text = NumberFormatter.formatDouble(sumAmt)
                    }
                    (findCachedView(R.id.tv_poundage) as TextView).text = poundage.toString()
                }

            }
        }

        /**
         * Clears every check mark and then sets the ones for activity.payType. A combined code
         * lights the balance mark plus the mark of its channel, so 1xx lights the same channel row
         * as xx. Unknown codes, including 0, leave every mark off.
         */
        fun resetPayIcons() {
            // clear every check mark, then mark the ones for the current pay type
            (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_wechat) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_smfPayWx) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_fbPayWx) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_heLiPayWx) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_yeePayWx) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_smfWqfPay) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_wxbpa) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_alipay) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_smfPayZFB) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_fbPayZFB) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_heLiPayZFB) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_yeePayZFB) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_bank) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_ccb) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_codPay) as ImageView).setImageResource(R.mipmap.check_off)
            (findCachedView(R.id.iv_scan) as ImageView).setImageResource(R.mipmap.check_off)

            // Each code here has a matching branch in refreshPayAmounts. A new code needs a case
            // in both methods and in the click handlers.
            when (activity.payType) {
                12 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_wechat) as ImageView).setImageResource(R.mipmap.check_on)
                }
                13 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_alipay) as ImageView).setImageResource(R.mipmap.check_on)
                }
                16 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_codPay) as ImageView).setImageResource(R.mipmap.check_on)
                }
                121 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_smfPayWx) as ImageView).setImageResource(R.mipmap.check_on)
                }
                122 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_fbPayWx) as ImageView).setImageResource(R.mipmap.check_on)
                }
                123 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_heLiPayWx) as ImageView).setImageResource(R.mipmap.check_on)
                }
                124 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_yeePayWx) as ImageView).setImageResource(R.mipmap.check_on)
                }
                125 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_smfWqfPay) as ImageView).setImageResource(R.mipmap.check_on)
                }
                126 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_wxbpa) as ImageView).setImageResource(R.mipmap.check_on)
                }
                131 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_smfPayZFB) as ImageView).setImageResource(R.mipmap.check_on)
                }
                132 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_fbPayZFB) as ImageView).setImageResource(R.mipmap.check_on)
                }
                133 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_heLiPayZFB) as ImageView).setImageResource(R.mipmap.check_on)
                }
                134 -> {
                    (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                    (findCachedView(R.id.iv_yeePayZFB) as ImageView).setImageResource(R.mipmap.check_on)
                }
                // Single-channel codes light only their own row.
                1 -> (findCachedView(R.id.iv_balance) as ImageView).setImageResource(R.mipmap.check_on)
                2 -> (findCachedView(R.id.iv_wechat) as ImageView).setImageResource(R.mipmap.check_on)
                3 -> (findCachedView(R.id.iv_alipay) as ImageView).setImageResource(R.mipmap.check_on)
                4 -> (findCachedView(R.id.iv_bank) as ImageView).setImageResource(R.mipmap.check_on)
                5 -> (findCachedView(R.id.iv_ccb) as ImageView).setImageResource(R.mipmap.check_on)
                6 -> (findCachedView(R.id.iv_codPay) as ImageView).setImageResource(R.mipmap.check_on)
                7 -> (findCachedView(R.id.iv_scan) as ImageView).setImageResource(R.mipmap.check_on)
                21 -> (findCachedView(R.id.iv_smfPayWx) as ImageView).setImageResource(R.mipmap.check_on)
                22 -> (findCachedView(R.id.iv_fbPayWx) as ImageView).setImageResource(R.mipmap.check_on)
                23 -> (findCachedView(R.id.iv_heLiPayWx) as ImageView).setImageResource(R.mipmap.check_on)
                24 -> (findCachedView(R.id.iv_yeePayWx) as ImageView).setImageResource(R.mipmap.check_on)
                25 -> (findCachedView(R.id.iv_smfWqfPay) as ImageView).setImageResource(R.mipmap.check_on)
                26 -> (findCachedView(R.id.iv_wxbpa) as ImageView).setImageResource(R.mipmap.check_on)
                31 -> (findCachedView(R.id.iv_smfPayZFB) as ImageView).setImageResource(R.mipmap.check_on)
                32 -> (findCachedView(R.id.iv_fbPayZFB) as ImageView).setImageResource(R.mipmap.check_on)
                33 -> (findCachedView(R.id.iv_heLiPayZFB) as ImageView).setImageResource(R.mipmap.check_on)
                34 -> (findCachedView(R.id.iv_yeePayZFB) as ImageView).setImageResource(R.mipmap.check_on)

            }

            // The explanation row shows for every code except 0, 1, 6 and 16. INVISIBLE keeps its
            // space so that the sheet does not change height.
            if (activity.payType != 0 && activity.payType != 1 && activity.payType != 6 && activity.payType != 16)
                (findCachedView(R.id.ll_payExplain) as LinearLayout).visibility = View.VISIBLE
            else
                (findCachedView(R.id.ll_payExplain) as LinearLayout).visibility = View.INVISIBLE
        }

        /**
         * Each row toggles activity.payType between its plain and balance-combined codes and then
         * redraws. The balance checks compare the snapshot balance with payAmount + transportFee
         * from the last refresh.
         */
        fun bindClickListeners() {
            (findCachedView(R.id.ll_balance) as LinearLayout).setOnClickListener { view ->
                if (balance <= 0.0) {
                    // A zero or negative balance can never be selected. The toast says the balance
                    // is not enough.
                    ToastUtil.show("余额不足")
                    return@setOnClickListener
                }
                // Already paying by balance alone, so a second tap changes nothing.
                if (activity.payType == 1) return@setOnClickListener
                // Tapping balance while it is combined removes the balance part. Every 12x code
                // falls back to 2, every 13x code to 3, and 16 to 6.
                if (activity.payType == 12 ||
                    activity.payType == 121 ||
                    activity.payType == 122 ||
                    activity.payType == 123 ||
                    activity.payType == 124 ||
                    activity.payType == 125 ||
                    activity.payType == 126
                ) {
                    activity.payType = 2
                } else if (activity.payType == 13 ||
                    activity.payType == 131 ||
                    activity.payType == 132 ||
                    activity.payType == 133 ||
                    activity.payType == 134
                ) {
                    activity.payType = 3
                } else if (activity.payType == 16)
                    activity.payType = 6
                else if (balance >= payAmount + activity.transportFee) {
                    // A balance that covers goods plus freight replaces any channel. Example:
                    // balance 200 against a total of 115 gives code 1.
                    activity.payType = 1
                } else when (activity.payType) {
                    // Otherwise balance is joined to the current channel by putting 1 in front of
                    // its code. Example: balance 50, total 115 and code 21 give 121. Codes with no
                    // combined form, such as 0, 4, 5 and 7, fall to the else branch and become 1.
                    2 -> activity.payType = 12
                    3 -> activity.payType = 13
                    6 -> activity.payType = 16

                    21 -> activity.payType = 121
                    22 -> activity.payType = 122
                    23 -> activity.payType = 123
                    24 -> activity.payType = 124
                    25 -> activity.payType = 125
                    26 -> activity.payType = 126

                    31 -> activity.payType = 131
                    32 -> activity.payType = 132
                    33 -> activity.payType = 133
                    34 -> activity.payType = 134
                    else -> activity.payType = 1
                }
                // Redraws after every change, so the marks and the payAmount read by the next tap
                // match the new code.
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_wechat) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 2) return@setOnClickListener
                // Tapping WeChat while it is combined with balance drops the channel and leaves
                // pure balance (12 → 1).
                if (activity.payType == 12)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    // A code whose decimal form starts with "1" (1, 12x, 13x, 16) involves
                    // balance. If the balance is short of the total, the choice stays combined
                    // with WeChat as 12. Otherwise it becomes plain WeChat, and any balance use is
                    // dropped. Example: code 131, balance 50 and total 115 give 12.
                    activity.payType = 12
                else
                    activity.payType = 2
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_alipay) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 3) return@setOnClickListener
                // Same toggle as WeChat, using 13 and 3.
                if (activity.payType == 13)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 13
                else
                    activity.payType = 3
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_bank) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 4) return@setOnClickListener
                // Bank has no combined form, so it replaces any choice, including one that uses
                // balance.
                activity.payType = 4
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_ccb) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 5) return@setOnClickListener
                // Same as the bank row, with code 5.
                activity.payType = 5
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_codPay) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 6) return@setOnClickListener
                // Same toggle as WeChat, using 16 and 6. From pure balance with enough funds, this
                // switches to cash on delivery alone.
                if (activity.payType == 16)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 16
                else
                    activity.payType = 6
                resetPayIcons()
                refreshPayAmounts()
            }

            (findCachedView(R.id.ll_scan) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 7) return@setOnClickListener
                // Scan also has no combined form and replaces any choice.
                activity.payType = 7
                resetPayIcons()
                refreshPayAmounts()
            }

            (findCachedView(R.id.ll_smfPayWx) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 21) return@setOnClickListener
                // Each of the WeChat-side channel rows below repeats the WeChat toggle with its
                // own pair, here 121 and 21, then 122/22, 123/23, 124/24, 125/25 and 126/26.
                if (activity.payType == 121)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 121
                else
                    activity.payType = 21
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_fbPayWx) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 22) return@setOnClickListener
                if (activity.payType == 122)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 122
                else
                    activity.payType = 22
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_heLiPayWx) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 23) return@setOnClickListener
                if (activity.payType == 123)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 123
                else
                    activity.payType = 23
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_yeePayWx) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 24) return@setOnClickListener
                if (activity.payType == 124)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 124
                else
                    activity.payType = 24
                resetPayIcons()
                refreshPayAmounts()
            }

            (findCachedView(R.id.ll_smfWqfPay) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 25) return@setOnClickListener
                if (activity.payType == 125)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 125
                else
                    activity.payType = 25
                resetPayIcons()
                refreshPayAmounts()
            }

            (findCachedView(R.id.ll_wxbpa) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 26) return@setOnClickListener
                if (activity.payType == 126)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 126
                else
                    activity.payType = 26
                resetPayIcons()
                refreshPayAmounts()
            }

            (findCachedView(R.id.ll_smfPayZFB) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 31) return@setOnClickListener
                // The Alipay-side channel rows follow the same toggle with 131/31, 132/32, 133/33
                // and 134/34.
                if (activity.payType == 131)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 131
                else
                    activity.payType = 31
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_fbPayZFB) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 32) return@setOnClickListener
                if (activity.payType == 132)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 132
                else
                    activity.payType = 32
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_heLiPayZFB) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 33) return@setOnClickListener
                if (activity.payType == 133)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 133
                else
                    activity.payType = 33
                resetPayIcons()
                refreshPayAmounts()
            }
            (findCachedView(R.id.ll_yeePayZFB) as LinearLayout).setOnClickListener { view ->
                if (activity.payType == 34) return@setOnClickListener
                if (activity.payType == 134)
                    activity.payType = 1
                else if (activity.payType.toString().startsWith("1") && balance < payAmount + activity.transportFee)
                    activity.payType = 134
                else
                    activity.payType = 34
                resetPayIcons()
                refreshPayAmounts()
            }

            (findCachedView(R.id.tv_pay) as TextView).setOnClickListener { view ->
                if (activity.payType == 0) {
                    // A choice is required, and 0 means none has been made. The toast asks the
                    // user to choose a payment method.
                    ToastUtil.show("请选择支付方式")
                    return@setOnClickListener
                }
                // Only pure balance is checked here. The combined codes already send the remainder
                // to a channel or to cash on delivery.
                if (activity.payType == 1 && balance < payAmount + activity.transportFee) {
                    ToastUtil.show("余额不足")
                    return@setOnClickListener
                }
                // submitOrder receives payAmount without freight, along with the fee from the last
                // refresh. The popup closes right after.
                activity.submitOrder(payAmount, poundage)
                dismiss()
            }
        }
    }
}
