/*
 * Shows a payment summary built from the "bundle" extra, starts the matching payment through
 * PayPresenter and reports WeChat mini-program results in a dialog. bindPayInfo runs from initData
 * and again from onNewIntent. It reads payWay, the amount and order or recharge data, then labels
 * the screen. It sets the buttons for recharge (42, 43), driver collection (52, 53) or an ordinary
 * order, and asks the presenter to pay when the amount is positive. showMessage builds the WeChat
 * API from the app id it receives and passes it the current intent, whose answers return through
 * onResp. onPayResult forwards the same details to WebPayAct.
 */
package com.bradavia.bbl.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.dialog.ConfirmDialog
import app.pay.PayPresenter
import app.pay.PayView
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Recharge
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.mine.balance.BalanceAct
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.bbl.mvp.settlement.webpay.WebPayAct
import toast.ToastUtil

class WXPayEntryActivity : BaseMvpActivity<PayView, PayPresenter>(), PayView, IWXAPIEventHandler {
    /**
     * Null until showMessage builds it, so the ?. call in onNewIntent skips WeChat handling before
     * then.
     */
    var wxApi: IWXAPI? = null


    var recharge: Recharge? = null
    /**
     * These defaults stand when no bundle arrives; payWay 0 then makes the main button open
     * MainAct.
     */
    var payWay = 0
    var payAmount = 0.0
    var goodsName = ""
    var sheetNo = ""

    override fun getLayoutId(): Int {
        return R.layout.act_wxentry
    }

    /**
     * Listeners are bound before the bundle check so the buttons work even without a bundle, in
     * which case nothing is filled in and no payment starts.
     */
    override fun initData(intent: Bundle?) {
        findViewById<ImageView>(R.id.iv_back).visibility = View.GONE
        findViewById<TextView>(R.id.tv_topTitle).setText("支付")
        findViewById<LinearLayout>(R.id.ll_payExplain).visibility = View.GONE

        bindClickListeners()

        val bundle = getIntent().getBundleExtra("bundle")
        if (bundle == null) {
            return
        }
        bindPayInfo(bundle)
    }

    override fun showMessage(appid: String) {
        wxApi = WXAPIFactory.createWXAPI(this, appid)
        wxApi!!.handleIntent(getIntent(), this)
    }

    override fun createPresenter(): PayPresenter {
        return PayPresenter(this)
    }

    /**
     * Missing keys fall back to 0, 0.0 and empty text, so a bundle without payAmt ends at the
     * zero-amount toast.
     */
    fun bindPayInfo(bundle: Bundle) {
        payWay = bundle.getInt("payWay", 0)
        payAmount = bundle.getDouble("payAmt", 0.0)
        goodsName = bundle.getString("goodsName", "")

        findViewById<TextView>(R.id.tv_payAmt).setText(payAmount.toString())
        // Codes 2, 42 and 52 share the WeChat label, and 3, 43 and 53 share another. An unlisted
        // code leaves the label as the layout sets it.
        when (payWay) {
            2, 42, 52 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("微信支付")
            }

            3, 43, 53 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("支付宝支付")
            }

            1 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("储值支付")
            }

            4 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("快捷支付")
            }

            5 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("建行支付")
            }

            6 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("货到付款")
            }

            12 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("混合微信支付")
            }

            13 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("混合支付宝支付")
            }

            16 -> {
                findViewById<TextView>(R.id.tv_payWay).setText("混合货到付款")
            }
        }


        when (payWay) {
            42, 43 -> {
                // Recharge codes need a Recharge serialized under "recharge", since the recharge
                // calls below use it with !!.
                recharge = bundle.getSerializable("recharge") as Recharge
                findViewById<LinearLayout>(R.id.ll_sheetNo).visibility = View.GONE
                findViewById<Button>(R.id.bt_detail).visibility = View.INVISIBLE

                findViewById<TextView>(R.id.tv_saveOrder).setText("充值")
                findViewById<Button>(R.id.bt_toMain).setText("返回")
            }
            52, 53 -> {
                sheetNo = bundle.getString("sheetNo", "")
                findViewById<TextView>(R.id.tv_sheetNo).setText(sheetNo)
                findViewById<Button>(R.id.bt_detail).visibility = View.INVISIBLE

                findViewById<TextView>(R.id.tv_saveOrder).setText("司机收款")
                findViewById<Button>(R.id.bt_toMain).setText("返回")
            }

            else -> {
                sheetNo = bundle.getString("sheetNo", "")
                findViewById<TextView>(R.id.tv_sheetNo).setText(sheetNo)

            }
        }

        // Checked after the screen is filled, so the details still show; an amount of 0 or less
        // only shows a toast.
        if (payAmount <= 0) {
            ToastUtil.show("支付金额为0，无需支付")
            return
        }
        // Codes 1, 4, 6 and 16 get a label above but no branch here, so no payment starts for
        // them.
        when (payWay) {
            2 -> {
                //微信支付
                presenter.payWechat(payAmount, sheetNo)
            }

            3 -> {
                // 支付宝支付
                presenter.payAlipay(payAmount, sheetNo)
            }

            5 -> {
                // 建行支付
                presenter.payCcb(payAmount, sheetNo)
            }

            42 -> {
                //微信充值
                presenter.rechargeWechat(recharge!!)
            }

            43 -> {
                //支付宝充值
                presenter.rechargeAlipay(recharge!!)
            }

            12 -> {
                //混合微信支付
                presenter.payWechat(payAmount, sheetNo)
            }

            13 -> {
                //混合支付宝支付
                presenter.payAlipay(payAmount, sheetNo)
            }

            52 -> {
                //微信支付
                presenter.payWechat(payAmount, sheetNo)
            }

            53 -> {
                // 支付宝支付
                presenter.payAlipay(payAmount, sheetNo)
            }
        }
    }

    private fun bindClickListeners() {
        findViewById<Button>(R.id.bt_toMain).setOnClickListener(this::onMainButtonClick)
        findViewById<Button>(R.id.bt_detail).setOnClickListener(this::onDetailButtonClick)
    }

    /**
     * finish() runs first. Then 42 and 43 open BalanceAct, 52 and 53 only close this screen, and
     * every other code opens MainAct.
     */
    private fun onMainButtonClick(v: View) {
        finish()
        when (payWay) {
            42, 43 -> {
                openActivity(BalanceAct::class.java as Class<*>)
            }

            52, 53 -> {

            }

            else -> {
                openActivity(MainAct::class.java as Class<*>)
            }
        }
    }

    /**
     * Passes the current sheetNo, which stays empty for recharge codes, where this button is made
     * invisible.
     */
    private fun onDetailButtonClick(v: View) {
        val bundle = Bundle()
        bundle.putString("sheetNo", sheetNo)
        openActivity(SheetDetailAct::class.java as Class<*>, bundle)
    }

    /**
     * A reused instance hands WeChat's answer to the API, which calls onResp, or receives new pay
     * details here and starts the payment again with them.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls, including the one in showMessage, see this newest
        // intent.
        if (intent != null) {
            setIntent(intent)
            wxApi?.handleIntent(intent, this)
            val bundle = intent.getBundleExtra("bundle")
            if (bundle == null) {
                return
            }
            bindPayInfo(bundle)
        }
    }

    /**
     * Requests coming from WeChat are ignored.
     */
    override fun onReq(req: BaseReq) {

    }

    // IWXAPI 的实例 handleIntent 中的回调
    override fun onResp(resp: BaseResp) {
        // 19: 拉起小程序后的返回
        if (resp.type == 19) {
            val res = resp as WXLaunchMiniProgram.Resp
            val extraData = res.extMsg
            var resultTxt = ""
            // extMsg "1" reads as success, "3" as failure and "2" as cancelled; any other value
            // shows the dialog with empty text.
            if ("1" == extraData) {
                resultTxt = "支付成功"
            } else if ("3" == extraData) {
                resultTxt = "支付失败"
            } else if ("2" == extraData) {
                resultTxt = "取消支付"
            }

            val confirmDialog = ConfirmDialog(activity)
            confirmDialog
                .showDownRightSimple(resultTxt, "确定")
        }
    }

    /**
     * Passes payWay, payAmt and sheetNo under the same keys bindPayInfo reads, with the web pay
     * type and URL text added.
     */
    override fun onPayResult(urlText: String, webType: Int) {
        val bundle = Bundle()
        bundle.putInt("webPayType", webType)
        bundle.putInt("payWay", payWay)
        bundle.putDouble("payAmt", payAmount)
        bundle.putString("sheetNo", sheetNo)
        bundle.putString("urlText", urlText)
        openActivity(WebPayAct::class.java, bundle)
    }

    //禁止返回
    override fun onBackPressed() {
    }
}
