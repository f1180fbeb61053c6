/*
 * Fetches payment parameters from the server and passes them to the matching payment channel. The
 * channel is either a CCB URL or HTML text returned to the view, a WeChat PayReq sent through the
 * WeChat SDK, or an Alipay order string paid on a worker thread. Order payments (payCcb,
 * payWechat, payAlipay) and recharges (rechargeWechat, rechargeAlipay) differ only in the posted
 * fields and the endpoint. Each success callback turns the response data into a JSONObject and
 * reads fixed keys. Both Alipay paths share runAlipay and the handler field, which carries the SDK
 * result back and shows a result dialog.
 */
package app.pay

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Recharge
import app.base.BasePresenter
import app.common.NumberFormatter
import app.common.PayResult
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import org.json.JSONObject

/**
 * 支付Presenter，统一处理各种支付方式
 */
class PayPresenter(var activity: RxAppCompatActivity) : BasePresenter<PayView>() {

    /**
     * 建行支付
     * @param amount 支付金额
     * @param orderNo 订单号
     */
    fun payCcb(amount: Double, orderNo: String) {
        // Starts from the shared common parameters and adds the order fields; the order number is
        // sent as both trade number and body.
        val params = SupplierUrls.getCommonParams()
        params.put("out_trade_no", orderNo)
        params.put("body", orderNo)
        // The client number alone picks the payWay value, and onSucceed checks the same number
        // again to decide which response key to read, so both checks must stay in step.
        val ccb = if (SupplierUrls.getClientNo() == 23) "ccbRmb" else "ccb"
        params.put("payWay", ccb)
        // Double.toString formats the amount, so 10.0 is sent as "10.0" and 1.0E7 as "1.0E7".
        params.put("total", amount.toString())

        ApiClient.post(activity, SupplierUrls.getOnlinePayParametersUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showErrorToast(errorMeg)
            }

            override fun onBizError(bean: BaseBean) {
                ToastUtil.showToast(bean.msg)
            }

            override fun onSucceed(bean: BaseBean) {
                try {
                    // The data object is serialised with Gson and reparsed so its fields can be
                    // read by key whatever type data has.
                    val json = JSONObject(ApiClient.gson.toJson(bean.data))
                    if (SupplierUrls.getClientNo() == 23) {
                        // getString throws JSONException when the key is absent, which the catch
                        // below turns into the same error toast as a blank value.
                        val payUrl = json.getString("payUrl")
                        if (StringUtils.isBlank(payUrl)) {
                            ToastUtil.showToast("建行支付出错")
                        } else {
                            // The second argument tells the view what it receives: 0 for a payment
                            // URL, 1 for HTML text.
                            getAttachedView()!!.onPayResult(payUrl, 0)
                        }
                    } else {
                        val sHtmlText = json.getString("sHtmlText")
                        if (StringUtils.isBlank(sHtmlText)) {
                            ToastUtil.showToast("建行支付出错")
                        } else {
                            getAttachedView()!!.onPayResult(sHtmlText, 1)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showToast("建行支付出错")
                }
            }
        })
    }

    /**
     * 微信支付
     * @param amount 支付金额
     * @param orderNo 订单号
     */
    fun payWechat(amount: Double, orderNo: String) {
        val params = SupplierUrls.getCommonParams()
        params.put("out_trade_no", orderNo)
        params.put("body", orderNo)
        params.put("payWay", "wx")
        params.put("total", amount.toString())

        ApiClient.post(activity, SupplierUrls.getOnlinePayParametersUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showErrorToast(errorMeg)
            }

            override fun onBizError(bean: BaseBean) {
                ToastUtil.showToast(bean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // A missing key in any of the seven fields throws and ends in the catch, which
                    // only logs, so no request is sent and no toast appears.
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val appid = json.getString("appid")
                    val noncestr = json.getString("noncestr")
                    val packageStr = json.getString("package")
                    val partnerid = json.getString("partnerid")
                    val prepayid = json.getString("prepayid")
                    val sign = json.getString("sign")
                    val timestamp = json.getString("timestamp")
                    getAttachedView()!!.showMessage(appid)

                    // The API object is created and registered with the appid from the server
                    // response, not a built-in one, before any check or request is made.
                    val api: IWXAPI = WXAPIFactory.createWXAPI(activity, appid, false)
                    api.registerApp(appid)

                    // When WeChat is not installed the callback returns after a toast, so no
                    // PayReq is built.
                    if (!api.isWXAppInstalled) {
                        ToastUtil.showErrorToast("没有安装微信")
                        return
                    }

                    // Each PayReq field is copied one-to-one from the server response, including
                    // the signature; the app does not compute it.
                    val req = PayReq()
                    req.appId = appid
                    req.partnerId = partnerid
                    req.prepayId = prepayid
                    req.packageValue = packageStr
                    req.nonceStr = noncestr
                    req.timeStamp = timestamp
                    req.sign = sign
                    api.sendReq(req)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * 支付宝支付
     * @param amount 支付金额
     * @param orderNo 订单号
     */
    fun payAlipay(amount: Double, orderNo: String) {
        val params = SupplierUrls.getCommonParams()
        params.put("out_trade_no", orderNo)
        params.put("body", orderNo)
        // Same request shape as payWechat and payCcb; only payWay differs, so the server reply for
        // "zfb" must contain sParaTemp.orderInfoV2.
        params.put("payWay", "zfb")
        params.put("total", amount.toString())

        ApiClient.post(activity, SupplierUrls.getOnlinePayParametersUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showErrorToast(errorMeg)
            }

            override fun onBizError(bean: BaseBean) {
                ToastUtil.showToast(bean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val paraTemp = json.getJSONObject("sParaTemp")
                    val orderInfo = paraTemp.getString("orderInfoV2")

                    // runAlipay blocks while the Alipay SDK runs, so it gets a new thread, and its
                    // result comes back through handler.
                    Thread { runAlipay(orderInfo) }.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Unlike the WeChat paths, a parse failure here is shown to the user as well
                    // as logged.
                    ToastUtil.showErrorToast("支付解析错误")
                }
            }
        })
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the presenter, so
     * results posted from the Alipay thread are handled there, where the dialogs are shown.
     */
    @SuppressLint("HandlerLeak")
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Only messages with what == 1 are handled, matching the value runAlipay sets; any
            // other message is ignored.
            if (msg.what != 1) {
                return
            }
            // msg.obj carries the map returned by payV2, and PayResult is filled in from it before
            // resultStatus is read.
            val payResult = PayResult(msg.obj as HashMap<String, String>)
            payResult.parseResult()
            val resultStatus = payResult.resultStatus
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                // 收单成功
                ConfirmDialog(activity).showDownRightSimple("支付成功", "确定")
            } else if (TextUtils.equals(resultStatus, "8000")) {
                // 待收单
                ConfirmDialog(activity).showDownRightSimple("支付结果确认中", "确定")
            } else {
                // 该支付宝支付错误，收单失败
                ConfirmDialog(activity).showDownRightSimple("支付失败", "确定")
            }
        }
    }

    /**
     * Runs on the worker thread started by payAlipay or rechargeAlipay and must not be called on
     * the UI thread, because payV2 waits for the payment to finish.
     */
    private fun runAlipay(orderInfo: String) {
        // 构造PayTask 对象
        val alipay = PayTask(activity)
        // 调用支付接口，获取支付结果
        val result = alipay.payV2(orderInfo, true)

        val msg = Message()
        msg.what = 1
        msg.obj = result
        // sendMessage queues the result on the handler's thread instead of touching the dialog
        // from this worker thread.
        handler.sendMessage(msg)
    }

    // ========== 充值支付 ==========

    /**
     * 充值微信支付
     * @param rechargeBean 充值信息
     */
    fun rechargeWechat(rechargeBean: Recharge) {
        val params = SupplierUrls.getCommonParams()
        // Recharge requests use snake_case keys (pay_way, pay_amt) and a fixed body, unlike the
        // order requests that send payWay and total.
        params.put("pay_way", "wx")
        params.put("body", "充值")
        params.put("recharge_id", rechargeBean.id)
        // The amount goes through NumberFormatter.formatDouble instead of Double.toString as in
        // the order payments.
        params.put("pay_amt", NumberFormatter.formatDouble(rechargeBean.payAmt))
        // Only the WeChat recharge sends the configured WeChat app id as code; rechargeAlipay
        // omits it.
        params.put("code", AppState.commonSetting.wxAppId)
        // Branch numbers come from the AppState.admin session, which must be filled in before a
        // recharge is started.
        params.put("dc_branch_no", AppState.admin.dbBranchNo)
        params.put("branch_no", AppState.admin.branchNo)

        // Posted to the recharge parameters endpoint; the callbacks differ from payWechat only in
        // that onFailed uses the plain toast.
        ApiClient.post(activity, SupplierUrls.getRechargePayParametersUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMsg: String) {
                ToastUtil.showToast(errorMsg)
            }

            override fun onBizError(bean: BaseBean) {
                ToastUtil.showToast(bean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val appid = json.getString("appid")
                    val noncestr = json.getString("noncestr")
                    val packageStr = json.getString("package")
                    val partnerid = json.getString("partnerid")
                    val prepayid = json.getString("prepayid")
                    val sign = json.getString("sign")
                    val timestamp = json.getString("timestamp")
                    // From here the steps mirror payWechat: read seven fields, register the appid,
                    // check that WeChat is installed, then send the PayReq.
                    getAttachedView()!!.showMessage(appid)

                    val api: IWXAPI = WXAPIFactory.createWXAPI(activity, appid, false)
                    api.registerApp(appid)

                    if (!api.isWXAppInstalled) {
                        ToastUtil.showErrorToast("没有安装微信")
                        return
                    }

                    val req = PayReq()
                    req.appId = appid
                    req.partnerId = partnerid
                    req.prepayId = prepayid
                    req.packageValue = packageStr
                    req.nonceStr = noncestr
                    req.timeStamp = timestamp
                    req.sign = sign
                    // sendReq only hands the request to WeChat; nothing in this class receives the
                    // payment outcome for WeChat.
                    api.sendReq(req)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    /**
     * 充值支付宝支付
     * @param rechargeBean 充值信息
     */
    fun rechargeAlipay(rechargeBean: Recharge) {
        // Same fields as rechargeWechat except pay_way is "zfb" and no code is sent.
        val params = SupplierUrls.getCommonParams()
        params.put("pay_way", "zfb")
        params.put("body", "充值")
        params.put("recharge_id", rechargeBean.id)
        params.put("pay_amt", NumberFormatter.formatDouble(rechargeBean.payAmt))
        params.put("dc_branch_no", AppState.admin.dbBranchNo)
        params.put("branch_no", AppState.admin.branchNo)

        ApiClient.post(activity, SupplierUrls.getRechargePayParametersUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMsg: String) {
                ToastUtil.showToast(errorMsg)
            }

            override fun onBizError(bean: BaseBean) {
                ToastUtil.showToast(bean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val paraTemp = json.getJSONObject("sParaTemp")
                    val orderInfo = paraTemp.getString("orderInfoV2")

                    // Shares runAlipay and handler with payAlipay, so order and recharge payments
                    // show the same result dialogs.
                    Thread { runAlipay(orderInfo) }.start()
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A missing sParaTemp or orderInfoV2 ends here, and no Alipay thread is
                    // started.
                    ToastUtil.showErrorToast("支付解析错误")
                }
            }
        })
    }
}
