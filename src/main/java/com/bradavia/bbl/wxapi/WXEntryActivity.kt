/*
 * Serves as the landing screen for WeChat SDK callbacks and also as a payment screen. On create, a
 * flag in the shared AppState picks one of two modes. Login mode hands the launch intent to the
 * SDK. Pay mode reads pay details from the intent's "bundle" extra. applyPayArgs stores those
 * details in the fields, adjusts the layout and starts payment through the presenter, either by a
 * direct order call or by opening a WeChat or Alipay mini program. Answers come back through
 * onNewIntent into onResp, and login outcomes arrive in onLoginResult, which always closes the
 * page.
 */
package com.bradavia.bbl.wxapi

import android.content.Intent
import android.os.Bundle
import android.view.View
import app.dialog.ConfirmDialog
import app.pay.LoginView
import app.pay.PayPresenter2
import app.session.AppState
import toast.ToastUtil
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Recharge
import com.bradavia.bbl.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.mine.balance.BalanceAct
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import kotlinx.android.synthetic.main.act_wxentry.*

class WXEntryActivity : BaseMvpActivity<LoginView, PayPresenter2>(), LoginView, IWXAPIEventHandler {

    // Set only for codes 42 and 43; the recharge calls in applyPayArgs require it to be non-null.
    private var recharge: Recharge? = null   // 充值时需要传递的参数
    private var payWay = 0                    // 支付方式
    private var payAmt = 0.0                  // 支付金额
    private var goodsName = ""                // 商品名称
    private var settlementPayWay = ""         // 结算方式
    // Shown on screen and passed to SheetDetailAct by the view button; it is not set for codes 42
    // and 43.
    private var sheetNo = ""                  // 单号

    override fun getLayoutId() = R.layout.act_wxentry

    override fun initData(savedInstanceState: Bundle?) {
        // 微信登录
        if (AppState.instance.cartCount == 1) {
            // A cartCount of 1 marks a WeChat login launch; resetting it to 0 makes the next
            // launch take the payment path.
            AppState.instance.cartCount = 0

            llOrder.visibility = View.GONE
            tv_topTitle.text = "微信登录"
            iv_back.setOnClickListener { finish() }  // 返回关闭页面

            // With a null wxApi nothing is handled, and the page stays open until the back icon is
            // tapped.
            AppState.instance.wxApi?.handleIntent(intent, this)
        } else {
            // topTitle显示支付
            iv_back.visibility = View.GONE
            ll_payExplain.visibility = View.GONE  // 默认支付说明隐藏，部分支付方式才显示
            tv_topTitle.text = "支付"
            bindButtons()         // 绑定按钮事件

            val bundle = intent.getBundleExtra("bundle")
            // Without pay details the screen keeps its default labels and no payment starts.
            bundle ?: return
            applyPayArgs(bundle)
        }
    }

    fun bindButtons() {
        // 主页/返回
        bt_toMain.setOnClickListener {
            finish()

            // The page is closed first; codes 42 and 43 then open the balance page, 52 and 53 open
            // nothing, and every other code opens the main page.
            when (payWay) {
                42, 43 -> openActivity(BalanceAct::class.java)
                52, 53 -> { }
                else -> openActivity(MainAct::class.java)
            }
        }

        // 查看
        bt_detail.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("sheetNo", sheetNo)
            openActivity(SheetDetailAct::class.java, bundle)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // WeChat brings the mini program's pay answer back here, without pay details.
        intent?.getBundleExtra("bundle")?.let { applyPayArgs(it) }
            ?: WXAPIFactory.createWXAPI(this, AppState.instance.commonSetting.wxAppId).handleIntent(intent, this)
    }

    override fun onResp(resp: BaseResp) {
        // resp.errCode::-4:拒绝;-2:取消;-1:错误;0:成功
        if (resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
            // 微信登录
            if (resp.errCode == BaseResp.ErrCode.ERR_AUTH_DENIED
                || resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL
                || resp.errCode == BaseResp.ErrCode.ERR_OK) {
                finish()    // 拒绝、取消或成功时关闭
            }
        } else if (resp.type == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            // 小程序回调
            val baseResp = resp as WXLaunchMiniProgram.Resp
            val extra = baseResp.extMsg
            // The length of extMsg picks the case: 11 characters go to presenter.login, one
            // character is a pay result code, and anything else shows an error and closes the
            // page.
            if(extra.length == 11) {
                presenter.login(extra)          // 执行登录
            } else if(extra.length == 1) {
                // 提示支付结果
                var msg = ""
                // Example: "2" shows the cancel message, while an unlisted single character such
                // as "5" leaves msg empty and shows an empty dialog.
                if ("1" == extra) {
                    msg = "支付成功"
                } else if ("3" == extra) {
                    msg = "支付失败"
                } else if ("2" == extra) {
                    msg = "取消支付"
                }
                ConfirmDialog(activity).showDownRightSimple(msg, "确定")
            } else {
                ToastUtil.showError("获取微信小程序参数失败")
                finish()
            }
        }
    }

    fun applyPayArgs(bundle: Bundle) {
        payWay = bundle.getInt("payWay", 0)                                  // 支付方式
        payAmt = bundle.getDouble("payAmt", 0.0)                             // 支付金额
        goodsName = bundle.getString("goodsName", "")                        // 商品名称
        settlementPayWay = bundle.getString("settlementPayWay", "")          // 结算方式

        // The three when blocks below run in turn on this code: first the pay method label, then
        // the sheet number and layout, then the payment call.
        val mPayWay = payWay
        tv_payAmt.text = payAmt.toString()                                   // 支付金额
        when (mPayWay) {
            2, 12, 21, 22, 23, 24, 25, 26, 42, 52,
            121, 122, 123, 124, 125, 126 -> tv_payWay.text = "微信支付"
            3, 13, 31, 32, 33, 34, 43, 53,
            131, 132, 133, 134 -> tv_payWay.text = "支付宝支付"
        }

        when (mPayWay) {
            12, 121, 122, 123, 124, 125, 126,
            21, 22, 23, 24, 25, 26,
            13, 131, 132, 133, 134,
            31, 32, 33,
            2, 3 -> {
                sheetNo = bundle.getString("sheetNo", "")
                tv_sheetNo.text = sheetNo
            }
            42, 43 -> {
                // Recharge codes read the recharge argument instead of a sheet number, and they
                // hide the sheet row and the detail button.
                recharge = bundle.getSerializable("recharge") as Recharge               // 充值需要传递的参数

                // 充值的调整
                ll_sheetNo.visibility = View.GONE
                bt_detail.visibility = View.INVISIBLE
                tv_saveOrder.text = "充值"
                bt_toMain.text = "返回"
            }
            52, 53 -> { // 司机收款
                sheetNo = bundle.getString("sheetNo", "")
                tv_sheetNo.text = sheetNo

                // 司机收款的调整
                bt_detail.visibility = View.INVISIBLE
                ll_payExplain.visibility = View.VISIBLE
                tv_saveOrder.text = "司机收款"
                bt_toMain.text = "返回"
            }
        }

        // A zero or negative amount only shows a notice; the labels above are still filled, but no
        // presenter call is made.
        if (payAmt <= 0.0) {
            ToastUtil.showInfo("支付金额为0，无需支付")
        } else {
            val state = AppState.instance
            when (mPayWay) {
                2, 12,
                21, 22, 23, 24, 25, 26,
                121, 122, 123, 124, 125, 126 -> {
                    // Example: payWay 21 with wxpayPlatform "yeewx" calls payOrder(sheetNo, "WX");
                    // with any other platform it opens the WeChat mini program with code 21 and
                    // type "0".
                    if (state.commonSetting.wxpayPlatform == "MYTPAY" || state.commonSetting.wxpayPlatform == "yeewx") {
                        presenter.payOrder(sheetNo, "WX")
                    } else {
                        presenter.launchWxMiniProgram(payAmt, sheetNo, mPayWay, "0")
                    }
                }
                3, 31, 32, 33, 34,
                131, 132, 133, 134,
                13 -> {
                    if (state.commonSetting.zfbpayPlatform == "MYTPAY" || state.commonSetting.zfbpayPlatform == "yeewx") {
                        presenter.payOrder(sheetNo, "ZFB")
                    } else {
                        presenter.launchAlipayMiniProgram(payAmt, sheetNo, mPayWay, "0")
                    }
                }
                42 -> {
                    if (state.commonSetting.wxpayPlatform == "MYTPAY" || state.commonSetting.wxpayPlatform == "yeewx") {
                        // recharge was filled by the 42/43 branch of the previous when, which runs
                        // before this one for the same code.
                        presenter.payRecharge(recharge!!, "WX")
                    } else {
                        presenter.launchWxRecharge(recharge!!)
                    }
                }
                43 -> {
                    if (state.commonSetting.zfbpayPlatform == "MYTPAY" || state.commonSetting.zfbpayPlatform == "yeewx") {
                        presenter.payRecharge(recharge!!, "ZFB")
                    } else {
                        presenter.launchAlipayRecharge(recharge!!)
                    }
                }
                52 -> { // 司机收款，微信
                    val type = bundle.getString("type", "")
                    // Driver collection passes 0 instead of the pay code, and it takes its type
                    // from the bundle rather than using "0".
                    presenter.launchWxMiniProgram(payAmt, sheetNo, 0, type)
                }
                53 -> { // 司机收款，支付宝
                    val type = bundle.getString("type", "")
                    presenter.launchAlipayMiniProgram(payAmt, sheetNo, 0, type)
                }
            }
        }
    }

    override fun onReq(req: BaseReq) {}

    // Result 1 opens the main page and result 3 opens phone checking with username as tel; any
    // result, including others, then closes this page.
    override fun onLoginResult(result: Int, username: String) {
        when(result) {
            1 -> openActivity(MainAct::class.java)
            3 -> {
                val bundle = Bundle().apply {
                    putString("tel", username)
                    putString("jumpType", "1")
                }
                openActivity(CheckPhoneAct::class.java, bundle)
            }
        }

        finish()
    }

    // Left empty, so the page is left only through its buttons or a finish() call.
    override fun onBackPressed() {
        // 屏蔽返回键
    }

    override fun hideLoading() { bHideLoading() }

    override fun showMessage(text: String) { ToastUtil.showToast(text) }

    // Passes this activity as the view, so the presenter can reach the LoginView overrides above.
    override fun createPresenter() = PayPresenter2(this)
}
