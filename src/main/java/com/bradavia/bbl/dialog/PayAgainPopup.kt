/*
 * Shows a bottom-sheet dialog where the user picks how to pay a sheet again, then passes the
 * chosen amount and fee to AgainPayAct.submitPay. The choice is kept in activity.payType as an
 * integer code. 1 means balance alone; single codes such as 2, 3, 4, 5, 6, 7, 21–26 and 31–34 mean
 * one method; codes 12, 13, 16, 121–126 and 131–134 pair the balance with a method. onCreate hides
 * rows according to the settings in cs, may pick a default code, and then calls refreshPayIcons,
 * refreshPayAmounts and bindClickListeners in that order. Each row's click handler rewrites
 * payType and calls the same two refresh methods. refreshPayAmounts is the only place that sets
 * payAmount and poundage, which the balance checks and onPayClick read.
 */
package com.bradavia.bbl.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.settlement.again_pay.AgainPayAct
import app.common.NumberFormatter
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil

class PayAgainPopup(val activity : AgainPayAct) {

    /**
     * Amount to charge, before the transport fee and the payment fee. Every refreshPayAmounts call
     * resets it to activity.payMoney, and codes 6 and 16 lower it by discounts. It stays 0.0 until
     * the first refresh, so the balance comparisons in the click handlers depend on onCreate
     * having refreshed first.
     */
    var payAmount = 0.0
    /**
     * Fee added on top for WeChat-group or Alipay-group codes when the matching rate is switched
     * on. Each refresh first resets it to 0.0, so it stays 0 for every other code. It is passed to
     * submitPay as it stands.
     */
    var poundage = 0.0
    /**
     * Read once from the activity's sheet. The rules below compare it to "ZC", and for that value
     * zcOnlineSetting decides whether the online rows may appear.
     */
    val transNo = activity.sheet.transNo
    /**
     * A snapshot used for every "is balance enough" check. The deduction rows and their totals
     * instead read presenter.balance again on each refresh.
     */
    val balance = activity.presenter.balance

    /**
     * Builds a fresh MyBottomPopupView on each call, so its onCreate reruns every visibility and
     * default rule. The selected code survives between showings because it is stored in
     * activity.payType, not in the view.
     */
    fun showPopup() {
        // 实例化
        val builder = XPopup.Builder(activity)
        // New instance per showing; the outer payAmount and poundage are shared by every instance
        // created from this PayAgainPopup.
        val popupView = MyBottomPopupView()
        builder.asCustom(popupView).show() // 显示弹窗
    }


    /**
     * Inner class so that it can read and write the outer payAmount, poundage, transNo and
     * balance. Every findViewById below expects its id to exist in the popup_pay layout returned
     * by getImplLayoutId.
     */
    @SuppressLint("ViewConstructor")
    inner class MyBottomPopupView : BottomPopupView(activity) {

        /**
         * Settings read by every visibility, default and fee rule. A payment switch here counts as
         * on only when it equals the string "1"; any other value keeps its row hidden.
         */
        val cs = AppState.commonSetting

        // 加载布局
        override fun getImplLayoutId(): Int {
            return R.layout.popup_pay
        }

        // 初始化显示
        @SuppressLint("SetTextI18n")
        override fun onCreate() {

            // Starts hidden. refreshPayAmounts shows it only for codes 16, 12, 121–126, 13 and
            // 131–134, where part of the total comes from the balance.
            findViewById<LinearLayout>(R.id.ll_deductionBalance).visibility = GONE
            // ui配置
            if (cs.czPay != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_balance).visibility = GONE
            }
            if (cs.wxPay != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_wechat).visibility = GONE
            }
            if (cs.smfWqfPay != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_smfWqfPay).visibility = GONE
            }
            if (cs.smfPayWx != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_smfPayWx).visibility = GONE
            }
            if (cs.fbPayWx != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_fbPayWx).visibility = GONE
            }
            if (cs.heLiPayWx != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_heLiPayWx).visibility = GONE
            }
            if (cs.yeePayWx != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_yeePayWx).visibility = GONE
            }
            if (cs.wxBPA != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_wxbpa).visibility = GONE
            }
            if (cs.zfbPay != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_alipay).visibility = GONE
            }
            if (cs.smfPayZFB != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_smfPayZFB).visibility = GONE
            }
            if (cs.fbPayZFB != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_fbPayZFB).visibility = GONE
            }
            if (cs.heLiPayZFB != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_heLiPayZFB).visibility = GONE
            }
            if (cs.yeePayZFB != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_yeePayZFB).visibility = GONE
            }
            // Besides its switch and the "ZC" rule, the bank row is hidden whenever czPayAmt is
            // above 0, that is, when stored value already covers part of the sheet.
            if (cs.fastPay != "1" || (activity.sheet.czPayAmt > 0 || (transNo == "ZC" && cs.zcOnlineSetting != "1"))) {
                findViewById<LinearLayout>(R.id.ll_bank).visibility = GONE
            }
            if (cs.tlPay != "1" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_ccb).visibility = GONE
            }
            // Cash on delivery follows only its own switch; the "ZC" rule does not apply to it
            // here.
            if(cs.codPay != "1") {
                findViewById<LinearLayout>(R.id.ll_codPay).visibility = GONE
            }
            // 扫码显示开关
            if (AppState.admin.openSmg != "2" || (transNo == "ZC" && cs.zcOnlineSetting != "1")) {
                findViewById<LinearLayout>(R.id.ll_scan).visibility = GONE
            }

            // 指定供应商：隐藏货到付款，按配置显示线上支付
            if ((transNo == "ZC" && SupplierUrls.getClientNo() == 3) && activity.sheet.supplierNo == "2021012101") {
                findViewById<LinearLayout>(R.id.ll_codPay).visibility = GONE
                if(cs.wxPay == "1") findViewById<LinearLayout>(R.id.ll_wechat).visibility = VISIBLE
                if(cs.smfWqfPay == "1") findViewById<LinearLayout>(R.id.ll_smfWqfPay).visibility = VISIBLE
                if(cs.smfPayWx == "1") findViewById<LinearLayout>(R.id.ll_smfPayWx).visibility = VISIBLE
                if(cs.fbPayWx == "1") findViewById<LinearLayout>(R.id.ll_fbPayWx).visibility = VISIBLE
                if(cs.heLiPayWx == "1") findViewById<LinearLayout>(R.id.ll_heLiPayWx).visibility = VISIBLE
                if(cs.yeePayWx == "1") findViewById<LinearLayout>(R.id.ll_yeePayWx).visibility = VISIBLE
                if(cs.wxBPA == "1") findViewById<LinearLayout>(R.id.ll_wxbpa).visibility = VISIBLE
                if(cs.zfbPay == "1") findViewById<LinearLayout>(R.id.ll_alipay).visibility = VISIBLE
                if(cs.smfPayZFB == "1") findViewById<LinearLayout>(R.id.ll_smfPayZFB).visibility = VISIBLE
                if(cs.heLiPayZFB == "1") findViewById<LinearLayout>(R.id.ll_heLiPayZFB).visibility = VISIBLE
                if(cs.fbPayZFB == "1") findViewById<LinearLayout>(R.id.ll_fbPayZFB).visibility = VISIBLE
                if(cs.yeePayZFB == "1") findViewById<LinearLayout>(R.id.ll_yeePayZFB).visibility = VISIBLE
            }
            // 赋值
            findViewById<TextView>(R.id.tv_shouldPayAmt).text = NumberFormatter.formatDouble(activity.sheet.realSheetAmt - activity.sheet.czPayAmt)
            // Each extra-charge or discount row is shown with its raw value only when that value
            // is above 0; zero or a negative value hides the row.
            if (activity.sheet.transportFee <= 0) {
                findViewById<LinearLayout>(R.id.ll_transportFee).visibility = GONE
            } else {
                findViewById<TextView>(R.id.tv_transportFee).text = activity.sheet.transportFee.toString()
            }
            if (activity.sheet.couponsAmt <= 0) {
                findViewById<LinearLayout>(R.id.ll_coupon).visibility = GONE
            } else {
                findViewById<TextView>(R.id.tv_coupon).text = activity.sheet.couponsAmt.toString()
            }
            if (activity.sheet.vouchersAmt <= 0) {
                findViewById<LinearLayout>(R.id.ll_vouchers).visibility = GONE
            } else {
                findViewById<TextView>(R.id.tv_vouchers).text = activity.sheet.vouchersAmt.toString()
            }
            if (activity.sheet.discountAmt <= 0) {
                findViewById<LinearLayout>(R.id.ll_mjmq).visibility = GONE
            } else {
                findViewById<TextView>(R.id.tv_mjmq).text = activity.sheet.discountAmt.toString()
            }
            // && binds tighter than ||, so this reads (WeChat rate on and above 0) or (Alipay rate
            // on and above 0). The fee row appears in either case, whichever method is selected,
            // and refreshPayAmounts fills in its value.
            if (cs.wxPayRateOpen == "1" && cs.wxPayRate > 0 || cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0) {
                findViewById<LinearLayout>(R.id.ll_poundage).visibility = VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_poundage).visibility = GONE
            }

            // For erp sheets with payWay "1", balance and cash on delivery are hidden after all
            // earlier rules, and no default code is chosen, so payType stays as the activity had
            // it.
            if (activity.sheet.sheetSource == "erp" && activity.sheet.payWay == "1") {
                findViewById<LinearLayout>(R.id.ll_balance).visibility = GONE
                findViewById<LinearLayout>(R.id.ll_codPay).visibility = GONE
            } else {
                // 默认支付方式
                if (activity.payType == 0) {
                    // "0" chooses cash on delivery: 16 if stored value is used, else 6. "1"
                    // chooses balance alone only when czPayAmt and the balance snapshot are both
                    // above 0. "2", "3", "4" and "6" act only when czPayAmt is above 0; otherwise
                    // they leave payType at 0, as does any other value, and onPayClick refuses 0
                    // until the user taps a row.
                    when (cs.defaultPayWay) {
                        "0" -> {
                            if (cs.codPay == "1") {
                                activity.payType = if (activity.sheet.czPayAmt > 0) 16 else 6
                            }
                        }
                        "1" -> {
                            // The czPay switch and the "ZC" online rule are alternatives here.
                            // When transNo is "ZC" and zcOnlineSetting is "1", balance alone is
                            // chosen even if czPay is off.
                            if (activity.sheet.czPayAmt > 0 && balance > 0 && (cs.czPay == "1" || (transNo == "ZC" && cs.zcOnlineSetting == "1"))) {
                                activity.payType = 1
                            }
                        }
                        "2" -> {
                            if (activity.sheet.czPayAmt > 0) {
                                // With czPayAmt above 0 and wxPay "1", this gives 12 (balance plus
                                // WeChat). With wxPay off and no "ZC" online rule, it gives plain
                                // 2.
                                activity.payType = if (cs.wxPay == "1" || (transNo == "ZC" && cs.zcOnlineSetting == "1")) 12 else 2
                            }
                        }
                        "3" -> {
                            if (activity.sheet.czPayAmt > 0) {
                                // The test is inverted compared with the WeChat case. The combined
                                // code 13 is chosen when zfbPay is "1" or the "ZC" online rule
                                // holds, and 3 only when neither does.
                                activity.payType = if (cs.zfbPay != "1" && !(transNo == "ZC" && cs.zcOnlineSetting == "1")) 3 else 13
                            }
                        }
                        "4" -> {
                            if (activity.sheet.czPayAmt > 0) {
                                // The combined code 124 depends on yeePayWx, not on fastPay;
                                // otherwise the bank code 4 is used.
                                activity.payType = if (cs.yeePayWx == "1" || (transNo == "ZC" && cs.zcOnlineSetting == "1")) 124 else 4
                            }
                        }
                        "6" -> {
                            if (activity.sheet.czPayAmt > 0) {
                                // The combined code 126 depends on the wxBPA switch or the "ZC"
                                // online rule; otherwise the single code 26 is used.
                                activity.payType = if (cs.wxBPA == "1" || (transNo == "ZC" && cs.zcOnlineSetting == "1")) 126 else 26
                            }
                        }
                    }
                }
            }


            // When stored value is already applied, the balance row states the czPayAmt used.
            // Otherwise it shows the balance snapshot, with a negative balance shown as 0.0.
            if (activity.sheet.czPayAmt > 0) {
                findViewById<TextView>(R.id.tv_balance).text = "已使用储值${activity.sheet.czPayAmt}元"
            } else {
                findViewById<TextView>(R.id.tv_balance).text = "可用下单余额${if (balance > 0) balance else 0.0}元"
            }
            // The fee hint replaces the row's layout text only when the method is on, its rate
            // switch is on, and the rate is above 0.
            if (cs.wxPay == "1" && cs.wxPayRateOpen == "1" && cs.wxPayRate > 0) {
                findViewById<TextView>(R.id.tv_wechat).text = "收取" + cs.wxPayRate + "%手续费"
            }
            if (cs.zfbPay == "1" && cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0) {
                findViewById<TextView>(R.id.tv_alipay).text = "收取" + cs.zfbPayRate + "%手续费"
            }
            // Lists the offers that cash on delivery loses. Each flag not equal to "1" adds its
            // label, so codPayMjFlag "0" with the other two flags "1" yields only the
            // full-reduction label. If all three flags are "1", the row keeps its layout text.
            if (cs.codPay == "1") {
                val sb = StringBuffer()
                if (cs.codPayMjFlag != "1") sb.append("满减")
                if (cs.codPayMzFlag != "1") sb.append("满赠首赠")
                if (cs.autoCoupons != "1") sb.append("优惠券")
                if (sb.isNotEmpty()) findViewById<TextView>(R.id.tv_codPay).text = "货到付款不享受$sb"
            }
            // wxPayWay "1" swaps the WeChat row's icon to pay_mini.
            if(cs.wxPay == "1" && cs.wxPayWay == "1"){
                findViewById<ImageView>(R.id.iv_wechatType).setImageResource(R.mipmap.pay_mini)
            }

            // Order matters. The icons and totals must reflect any default chosen above, and
            // refreshPayAmounts must run before any click, because the handlers compare the
            // balance with payAmount, which is 0.0 until this first refresh.
            refreshPayIcons()
            refreshPayAmounts()
            bindClickListeners()
        }

        /**
         * Recomputes payAmount, poundage and the payable, fee and deduction views from
         * activity.payMoney, the transport fee, the current code and, for combined codes, the live
         * presenter.balance. Each call starts again from payMoney, so the cash-on-delivery
         * deductions are never applied twice. A code that falls in none of the groups only resets
         * the two fields.
         */
        @SuppressLint("SetTextI18n")
        fun refreshPayAmounts() {
            poundage = 0.0
            payAmount = activity.payMoney
            when (activity.payType) {
                // No method, balance alone, bank, ccb and scan: the total shown is payAmount plus
                // the transport fee with no fee added, for example 80 + 5 shows 85.
                0, 1, 4, 5, 7 -> {
                    findViewById<LinearLayout>(R.id.ll_deductionBalance).visibility = GONE
                    findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(payAmount + activity.sheet.transportFee)
                    findViewById<TextView>(R.id.tv_poundage).text = poundage.toString()
                }
                // Codes 2 and 21–26 pay the payable plus the transport fee through a WeChat-group
                // method. payAmount stays at payMoney, and the fee is kept separately in poundage.
                2, 21, 22, 23, 24, 25, 26 -> { // 微信类支付
                    findViewById<LinearLayout>(R.id.ll_deductionBalance).visibility = GONE
                    val amount = payAmount + activity.sheet.transportFee
                    if (cs.wxPayRateOpen == "1" && cs.wxPayRate > 0) {
                        // Grosses the total up so that, after the rate is taken from amount +
                        // poundage, amount is left. For example, with wxPayRate / 100 at 0.02 and
                        // amount 98: 98 / 0.98 − 98 = 2, and 100 is shown.
                        poundage = NumberFormatter.scaleDouble(amount / (1 - cs.wxPayRate / 100) - amount)
                        findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(amount + poundage)
                    } else {
                        findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(amount)
                    }
                    findViewById<TextView>(R.id.tv_poundage).text = poundage.toString()
                }
                // Same rule as the WeChat group, but using zfbPayRateOpen and zfbPayRate.
                3, 31, 32, 33, 34 -> { // 支付宝类支付
                    findViewById<LinearLayout>(R.id.ll_deductionBalance).visibility = GONE
                    val amount = payAmount + activity.sheet.transportFee
                    if (cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0) {
                        poundage = NumberFormatter.scaleDouble(amount / (1 - cs.zfbPayRate / 100) - amount)
                        findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(amount + poundage)
                    } else {
                        findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(amount)
                    }
                    findViewById<TextView>(R.id.tv_poundage).text = poundage.toString()
                }
                // Cash on delivery: the discount is removed when codPayMjFlag is "0", and the
                // coupon amount when autoCoupons is "0". The reduced payAmount is what onPayClick
                // submits. For example, payMoney 100, discountAmt 10, couponsAmt 5, both flags "0"
                // and transport 6 give payAmount 85 and show 91.
                6 -> { // 货到付款
                    findViewById<LinearLayout>(R.id.ll_deductionBalance).visibility = GONE
                    if (cs.codPayMjFlag == "0") payAmount -= activity.sheet.discountAmt
                    if (cs.autoCoupons == "0") payAmount -= activity.sheet.couponsAmt
                    payAmount = NumberFormatter.scaleDouble(payAmount)
                    findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(payAmount + activity.sheet.transportFee)
                    findViewById<TextView>(R.id.tv_poundage).text = poundage.toString()
                }
                // Balance plus cash on delivery: the same deductions as code 6, then the live
                // presenter.balance is subtracted for the total shown. For example, 85 + 6 − 30
                // shows 61. payAmount itself keeps the figure before the balance is taken off.
                16 -> { // 余额+货到付款
                    if (cs.codPayMjFlag == "0") payAmount -= activity.sheet.discountAmt
                    if (cs.autoCoupons == "0") payAmount -= activity.sheet.couponsAmt
                    findViewById<LinearLayout>(R.id.ll_deductionBalance).visibility = VISIBLE
                    // Shows the whole presenter.balance as the deduction, not only the part needed
                    // to cover the sheet.
                    findViewById<TextView>(R.id.tv_deductionBalance).text = activity.presenter.balance.toString()
                    val amount = payAmount + activity.sheet.transportFee - activity.presenter.balance
                    findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(amount)
                    findViewById<TextView>(R.id.tv_poundage).text = poundage.toString()
                }
                // Balance plus a WeChat-group method: the fee is charged on what remains after the
                // balance. For example, payAmount 80 + transport 5 − balance 30 = 55 before any
                // fee. The deduction row shows the full balance, and the payAmount passed to
                // submitPay is not reduced by it.
                12, 121, 122, 123, 124, 125, 126 -> { // 余额+微信类支付
                    findViewById<LinearLayout>(R.id.ll_deductionBalance).visibility = VISIBLE
                    findViewById<TextView>(R.id.tv_deductionBalance).text = activity.presenter.balance.toString()
                    // amount already excludes the balance, and the fee is charged on that remainder.
                    val amount = payAmount + activity.sheet.transportFee - activity.presenter.balance
                    if (cs.wxPayRateOpen == "1" && cs.wxPayRate > 0) {
                        poundage = NumberFormatter.scaleDouble(amount / (1 - cs.wxPayRate / 100) - amount)
                        findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(poundage + amount)
                    } else {
                        findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(amount)
                    }
                    findViewById<TextView>(R.id.tv_poundage).text = poundage.toString()
                }
                // Balance plus an Alipay-group method: same steps as the WeChat combination, using
                // the Alipay rate settings.
                13, 131, 132, 133, 134 -> { // 余额+支付宝类支付
                    findViewById<LinearLayout>(R.id.ll_deductionBalance).visibility = VISIBLE
                    findViewById<TextView>(R.id.tv_deductionBalance).text = activity.presenter.balance.toString()
                    val amount = payAmount + activity.sheet.transportFee - activity.presenter.balance
                    if (cs.zfbPayRateOpen == "1" && cs.zfbPayRate > 0) {
                        poundage = NumberFormatter.scaleDouble(amount / (1 - cs.zfbPayRate / 100) - amount)
                        findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(amount + poundage)
                    } else {
                        findViewById<TextView>(R.id.tv_payAmt).text = NumberFormatter.formatDouble(amount)
                    }
                    findViewById<TextView>(R.id.tv_poundage).text = poundage.toString()
                }
            }
        }

        /**
         * Clears every row's check mark, then marks the rows for the current code. A combined code
         * marks the balance row and its method row, for example 122 marks balance and fbPayWx. A
         * code not listed below, such as 0, leaves every row unchecked.
         */
        fun refreshPayIcons() {
            findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_wechat).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_smfPayWx).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_fbPayWx).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_heLiPayWx).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_yeePayWx).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_smfWqfPay).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_wxbpa).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_alipay).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_smfPayZFB).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_fbPayZFB).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_heLiPayZFB).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_yeePayZFB).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_bank).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_ccb).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_codPay).setImageResource(R.mipmap.check_off)
            findViewById<ImageView>(R.id.iv_scan).setImageResource(R.mipmap.check_off)


            when (activity.payType) {
                // Balance alone marks only the balance row.
                1 -> findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                131 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_smfPayZFB).setImageResource(R.mipmap.check_on)
                }
                132 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_fbPayZFB).setImageResource(R.mipmap.check_on)
                }
                133 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_heLiPayZFB).setImageResource(R.mipmap.check_on)
                }
                134 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_yeePayZFB).setImageResource(R.mipmap.check_on)
                }
                125 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_smfWqfPay).setImageResource(R.mipmap.check_on)
                }
                26 -> findViewById<ImageView>(R.id.iv_wxbpa).setImageResource(R.mipmap.check_on)
                126 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_wxbpa).setImageResource(R.mipmap.check_on)
                }
                2 -> findViewById<ImageView>(R.id.iv_wechat).setImageResource(R.mipmap.check_on)
                121 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_smfPayWx).setImageResource(R.mipmap.check_on)
                }
                122 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_fbPayWx).setImageResource(R.mipmap.check_on)
                }
                123 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_heLiPayWx).setImageResource(R.mipmap.check_on)
                }
                124 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_yeePayWx).setImageResource(R.mipmap.check_on)
                }
                12 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_wechat).setImageResource(R.mipmap.check_on)
                }
                13 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_alipay).setImageResource(R.mipmap.check_on)
                }
                21 -> findViewById<ImageView>(R.id.iv_smfPayWx).setImageResource(R.mipmap.check_on)
                24 -> findViewById<ImageView>(R.id.iv_yeePayWx).setImageResource(R.mipmap.check_on)
                25 -> findViewById<ImageView>(R.id.iv_smfWqfPay).setImageResource(R.mipmap.check_on)
                22 -> findViewById<ImageView>(R.id.iv_fbPayWx).setImageResource(R.mipmap.check_on)
                32 -> findViewById<ImageView>(R.id.iv_fbPayZFB).setImageResource(R.mipmap.check_on)
                33 -> findViewById<ImageView>(R.id.iv_heLiPayZFB).setImageResource(R.mipmap.check_on)
                23 -> findViewById<ImageView>(R.id.iv_heLiPayWx).setImageResource(R.mipmap.check_on)
                4 -> findViewById<ImageView>(R.id.iv_bank).setImageResource(R.mipmap.check_on)
                5 -> findViewById<ImageView>(R.id.iv_ccb).setImageResource(R.mipmap.check_on)
                3 -> findViewById<ImageView>(R.id.iv_alipay).setImageResource(R.mipmap.check_on)
                31 -> findViewById<ImageView>(R.id.iv_smfPayZFB).setImageResource(R.mipmap.check_on)
                34 -> findViewById<ImageView>(R.id.iv_yeePayZFB).setImageResource(R.mipmap.check_on)
                6 -> findViewById<ImageView>(R.id.iv_codPay).setImageResource(R.mipmap.check_on)
                16 -> {
                    findViewById<ImageView>(R.id.iv_balance).setImageResource(R.mipmap.check_on)
                    findViewById<ImageView>(R.id.iv_codPay).setImageResource(R.mipmap.check_on)
                }
                7 -> findViewById<ImageView>(R.id.iv_scan).setImageResource(R.mipmap.check_on)
            }

            // No selection, balance alone, cash on delivery, scan and balance plus cash on
            // delivery make the explanation row INVISIBLE, which keeps its space in the layout.
            // Any other code shows it.
            if (activity.payType == 0 || activity.payType == 1 || activity.payType == 6 || activity.payType == 7 || activity.payType == 16) {
                findViewById<LinearLayout>(R.id.ll_payExplain).visibility = View.INVISIBLE
            } else {
                findViewById<LinearLayout>(R.id.ll_payExplain).visibility = VISIBLE
            }
        }


        /**
         * Attaches one listener to each method row and one to the pay button. Each handler returns
         * true when the tap changed nothing (already selected, or refused with a toast), and false
         * after changing payType and refreshing or, for the pay button, after submitting.
         */
        fun bindClickListeners() {
            findViewById<LinearLayout>(R.id.ll_balance).setOnClickListener {
                if (onBalanceClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_wechat).setOnClickListener {
                if (onWechatClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_smfPayWx).setOnClickListener {
                if (onSmfPayWxClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_fbPayWx).setOnClickListener {
                if (onFbPayWxClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_heLiPayWx).setOnClickListener {
                if (onHeLiPayWxClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_yeePayWx).setOnClickListener {
                if (onYeePayWxClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_smfWqfPay).setOnClickListener {
                if (onSmfWqfPayClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_wxbpa).setOnClickListener {
                if (onWxBpaClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_alipay).setOnClickListener {
                if (onAlipayClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_smfPayZFB).setOnClickListener {
                if (onSmfPayZFBClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_fbPayZFB).setOnClickListener {
                if (onFbPayZFBClick()) return@setOnClickListener
            }
            findViewById<LinearLayout>(R.id.ll_heLiPayZFB).setOnClickListener {
                if (onHeLiPayZFBClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_yeePayZFB).setOnClickListener {
                if (onYeePayZFBClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_bank).setOnClickListener {
                if (onBankClick()) return@setOnClickListener
            }

            findViewById<LinearLayout>(R.id.ll_scan).setOnClickListener {
                if (onScanClick()) return@setOnClickListener
            }
            findViewById<LinearLayout>(R.id.ll_ccb).setOnClickListener {
                if (onCcbClick()) return@setOnClickListener
            }
            
            findViewById<LinearLayout>(R.id.ll_codPay).setOnClickListener {
                if (onCodPayClick()) return@setOnClickListener
            }
            
            findViewById<TextView>(R.id.tv_pay).setOnClickListener {
                if (onPayClick()) return@setOnClickListener
            }
            
        }

        /**
         * The checks run in order; only a selection that passes all of them is submitted, after
         * which dismiss() is called.
         */
        private fun onPayClick() : Boolean {
            // Code 0 means no row was tapped and no default was set in onCreate.
            if (activity.payType == 0) {
                ToastUtil.showShort("请选择支付方式")
                return true
            }
            // When stored value is already used, balance alone is refused; the user must pick a
            // combined method.
            if(activity.sheet.czPayAmt > 0 && activity.payType == 1){
                ToastUtil.showShort("请选择混合支付方式")
                return true
            }
            // Compares the snapshot balance, not presenter.balance, with payAmount plus the
            // transport fee. For example, balance 50 against 48 + 5 = 53 is refused.
            if (activity.payType == 1 && balance < payAmount + activity.sheet.transportFee) {
                ToastUtil.showShort("余额不足")
                return true
            }
            // payAmount and poundage come from the last refreshPayAmounts. For codes 6 and 16 the
            // submitted payAmount already includes the cash-on-delivery deductions; for combined
            // codes it still includes the part covered by the balance.
            activity.submitPay(payAmount, poundage)
            dismiss()
            return false
        }

        /**
         * When czPayAmt is above 0, the only choice is 16. Otherwise: 6 stays as it is; 16 falls
         * back to balance alone (1); a balance-bearing code whose balance is short becomes 16;
         * anything else becomes 6. The shortfall test uses payAmount for the current code, before
         * the cash-on-delivery deductions apply.
         */
        private fun onCodPayClick() : Boolean {
            if(activity.sheet.czPayAmt > 0) {
                if (activity.payType == 16) {
                    return true
                }
                activity.payType = 16
            } else {
                if (activity.payType == 6) {
                    return true
                } else if (activity.payType == 16) {
                    activity.payType = 1
                } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee) {
                    activity.payType = 16
                } else {
                    activity.payType = 6
                }
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Replaces any current code, including a combined one, with 5, so the balance is dropped.
         */
        private fun onCcbClick() : Boolean {
            if (activity.payType == 5) {
                return true
            }

            activity.payType = 5
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        private fun onScanClick() : Boolean {
            if (activity.payType == 7) {
                return true
            }
            // Scan is refused with a toast while stored value is applied; otherwise it replaces
            // any current code with 7.
            if (activity.sheet.czPayAmt > 0) {
                ToastUtil.showLong("已使用储值(余额)，不能使用扫码付")
                return true
            }
            activity.payType = 7
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Replaces any current code with 4. In onCreate this row is hidden whenever czPayAmt is
         * above 0.
         */
        private fun onBankClick() : Boolean {
            if (activity.payType == 4) {
                return true
            }
            activity.payType = 4
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Tapping an online method toggles its pairing with the balance. From 131 it falls back to
         * balance alone (1). From any balance-bearing code whose balance falls short, it becomes
         * 131, so coming from 12 moves the balance over to this method. Otherwise it becomes the
         * single code 31, which drops the balance when the balance covered the whole total.
         */
        private fun onSmfPayZFBClick() : Boolean {
            if(activity.payType == 31) {
                return true
            }
            if (activity.payType == 131) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 131
            } else {
                activity.payType = 31
            }

            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle as onSmfPayZFBClick, using 32 alone and 132 when paired with the balance.
         */
        private fun onFbPayZFBClick() : Boolean {
            if(activity.payType == 32) {
                return true
            }
            if (activity.payType == 132) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 132
            } else {
                activity.payType = 32
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle as onSmfPayZFBClick, using 33 and 133.
         */
        private fun onHeLiPayZFBClick() : Boolean {
            if(activity.payType == 33) {
                return true
            }
            if (activity.payType == 133) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 133
            } else {
                activity.payType = 33
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle as onSmfPayZFBClick, using 34 and 134.
         */
        private fun onYeePayZFBClick() : Boolean {
            if(activity.payType == 34) {
                return true
            }
            if (activity.payType == 134) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 134
            } else {
                activity.payType = 34
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * When czPayAmt is above 0, the only Alipay choice is 13. Otherwise it follows the same
         * toggle as the other online methods, using 3 and 13.
         */
        private fun onAlipayClick() : Boolean {
            if (activity.sheet.czPayAmt > 0) {
                if (activity.payType == 13) {
                    return true
                }
                activity.payType = 13
            } else {
                if (activity.payType == 3) {
                    return true
                } else if (activity.payType == 13) {
                    activity.payType = 1
                } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee) {
                    activity.payType = 13
                } else {
                    activity.payType = 3
                }
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle as the other online methods, using 26 alone and 126 when paired with the
         * balance.
         */
        private fun onWxBpaClick() : Boolean {
            if (activity.payType == 26) {
                return true
            }
            if (activity.payType == 126) {
                activity.payType = 1
            }else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 126
            }else {
                activity.payType = 26
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle, using 25 and 125.
         */
        private fun onSmfWqfPayClick() : Boolean {
            if (activity.payType == 25) {
                return true
            }
            if (activity.payType == 125) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 125
            } else {
                activity.payType = 25
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle, using 24 and 124.
         */
        private fun onYeePayWxClick() : Boolean {
            if (activity.payType == 24) {
                return true
            }
            if (activity.payType == 124) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 124
            } else {
                activity.payType = 24
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle, using 23 and 123.
         */
        private fun onHeLiPayWxClick() : Boolean {
            if (activity.payType == 23) {
                return true
            }
            if (activity.payType == 123) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 123
            } else {
                activity.payType = 23
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle, using 22 and 122.
         */
        private fun onFbPayWxClick() : Boolean {
            if (activity.payType == 22) {
                return true
            }
            if (activity.payType == 122) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 122
            } else {
                activity.payType = 22
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Same toggle, using 21 and 121.
         */
        private fun onSmfPayWxClick() : Boolean {
            if (activity.payType == 21) {
                return true
            }
            if (activity.payType == 121) {
                activity.payType = 1
            } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee){
                activity.payType = 121
            } else {
                activity.payType = 21
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * When czPayAmt is above 0, the only WeChat choice is 12. Otherwise it follows the same
         * toggle as the other online methods, using 2 and 12.
         */
        private fun onWechatClick() : Boolean {
            if (activity.sheet.czPayAmt > 0) {
                if (activity.payType == 12) {
                    return true
                }
                activity.payType = 12
            } else {
                if (activity.payType == 2) {
                    return true
                } else if (activity.payType == 12) {
                    activity.payType = 1
                } else if (activity.payType.toString().startsWith("1") && balance < payAmount+activity.sheet.transportFee) {
                    activity.payType = 12
                } else {
                    activity.payType = 2
                }
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

        /**
         * Does nothing while stored value is applied, refuses with a toast when the snapshot
         * balance is 0 or less, and leaves 1 unchanged. In every other case it toggles the balance
         * on or off the current method.
         */
        private fun onBalanceClick() : Boolean {
            if (activity.sheet.czPayAmt > 0) {
                return true
            }

            if (balance <= 0) {
                ToastUtil.showShort("余额不足")
                return true
            }
            if (activity.payType == 1) {
                return true
            }

            // A combined code loses its balance part. Every WeChat-group combination (12, 121–126)
            // becomes plain 2 and every Alipay-group combination (13, 131–134) becomes plain 3,
            // rather than the matching single code; 16 becomes 6.
            if (activity.payType == 12 || activity.payType == 121 || activity.payType == 122 || activity.payType == 123 || activity.payType == 124 || activity.payType == 125 || activity.payType == 126) {
                activity.payType = 2
            } else if (activity.payType == 13 || activity.payType == 131 || activity.payType == 132 || activity.payType == 133 || activity.payType == 134) {
                activity.payType = 3
            } else if (activity.payType == 16) {
                activity.payType = 6
            } else if (balance >= payAmount+activity.sheet.transportFee){

                activity.payType = 1
            } else {
                // Otherwise the balance is paired with the current single method. Codes with no
                // combined form (0, 4, 5, 7) become 1, which onPayClick then refuses because the
                // balance is short.
                when(activity.payType) {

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
            }
            refreshPayIcons()
            refreshPayAmounts()
            return false
        }

    }
}
