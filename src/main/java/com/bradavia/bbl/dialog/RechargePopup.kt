/*
 * Shows a centered payment dialog for one recharge option, either at a fixed price or with a field
 * for a custom amount. A blank recharge id means custom entry; otherwise the prices come from the
 * Recharge bean. Payment buttons appear according to the flags in AppState.commonSetting. Either
 * button calls startPayment, which checks a custom amount, stores it on the bean and hands the
 * bean to RechargeAct.startPay.
 */
package com.bradavia.bbl.dialog

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Recharge
import com.bradavia.bbl.mvp.mine.recharge.RechargeAct
import app.common.NumberFormatter
import app.common.StringUtils
import app.session.AppState
import toast.ToastUtil
import popup.XPopupHelper

/**
 * Typed to RechargeAct rather than any activity because payment is delegated to its startPay.
 */
class RechargePopup(val activity: RechargeAct) {
    fun showRechargeDialog(rechargeName: String, recharge: Recharge) {
        XPopupHelper.Builder(activity)
            .asCustom(MyCenterPopupView(rechargeName, recharge))
            .show()
    }

    inner class MyCenterPopupView(
        var rechargeName: String,
        var recharge: Recharge
    ) : CenterPopupView(
        activity
    ) {
        override fun getImplLayoutId(): Int {
            return R.layout.popup_mine_recharge
        }

        override fun getPopupWidth(): Int {
            return (XPopupUtils.getAppWidth(context) * 0.8f).toInt()
        }
        @SuppressLint("SetTextI18n")
        override fun onCreate() {
            findViewById<TextView>(R.id.tv_title).text = "${rechargeName}充值"
            findViewById<TextView>(R.id.tv_rechargeName).text = rechargeName

            //id为空 手动输入金额 否则展示固定金额
            if (StringUtils.isBlank(recharge.id)) {
                // Custom entry hides the fixed-price text and keeps the amount field and name.
                // Fixed entry hides the field and name and shows payAmt and rechargeAmt, both
                // formatted with NumberFormatter.formatDouble.
                findViewById<TextView>(R.id.tv_pay).visibility = View.GONE
            } else {
                findViewById<EditText>(R.id.et_pay).visibility = View.GONE
                findViewById<TextView>(R.id.tv_rechargeName).visibility = View.GONE
                findViewById<TextView>(R.id.tv_pay).apply {
                    text = "¥" + NumberFormatter.formatDouble(recharge.payAmt)
                }
                findViewById<TextView>(R.id.tv_rechargehint).text = "充值${NumberFormatter.formatDouble(recharge.rechargeAmt)}$rechargeName"
            }

            // A button stays only when its flag is exactly "1"; any other value hides it.
            if (AppState.commonSetting.zfbPay != "1"){
                findViewById<Button>(R.id.bt_alipay).visibility = View.GONE
            }
            if (AppState.commonSetting.wxPay != "1"){
                findViewById<Button>(R.id.bt_wxpay).visibility = View.GONE
            }

            findViewById<Button>(R.id.bt_alipay).setOnClickListener {
                startPayment("ZFB")
            }

            findViewById<Button>(R.id.bt_wxpay).setOnClickListener {
                startPayment("WX")
            }
        }

        /**
         * payWay is passed straight to startPay: "ZFB" from one button and "WX" from the other.
         */
        fun startPayment(payWay: String) {
            // Fixed-price recharges skip this check entirely and pay payAmt as the bean holds it.
            if (StringUtils.isBlank(recharge.id)) {
                val pay = findViewById<EditText>(R.id.et_pay).text.toString()
                val payAmt = NumberFormatter.scaleString(pay)
                // The parsed amount is written to the shared Recharge bean before the check, so a
                // rejected value still overwrites payAmt.
                recharge.payAmt = payAmt
                // Zero or negative amounts stop here with a toast prompt.
                if (payAmt <= 0.0) {
                    ToastUtil.showToast("请输入金额")
                    return
                }
            }
            activity.startPay(recharge, payWay)
            // dismiss() runs only after startPay has been called, never on a rejected amount.
            this.dismiss()
        }
    }
}
