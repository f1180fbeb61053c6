package app.pay

import android.content.Intent
import android.net.Uri
import app.base.BasePresenter
import app.common.DateUtils
import app.common.DeviceUtils
import app.common.Logger
import app.common.SharedPrefs
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Admin
import com.bradavia.bbl.bean.CommonSetting
import com.bradavia.bbl.bean.Recharge
import toast.ToastUtil
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

/**
 * Holds the activity used as the context for ApiClient posts, WXAPI creation and startActivity
 * calls; results go to the LoginView returned by getAttachedView().
 */
class PayPresenter2(private var activity: RxAppCompatActivity) : BasePresenter<LoginView>() {

    /**
     * The loading message shown here stays up across both requests. Only an error callback below
     * or a fetchSettings callback hides it, so a successful login reports no result by itself.
     */
    fun login(username: String) {
        getAttachedView()?.showMessage("正在登录")
        val map = SupplierUrls.instance.getCommonParams()
        map["username"] = username
        // Sends the stored access token as deviceId when one exists, and falls back to the
        // device's own id only when the token is blank.
        map["deviceId"] = if (StringUtils.isBlank(AppState.instance.accessToken))
            DeviceUtils.getDeviceId() else AppState.instance.accessToken

        ApiClient.post(activity, SupplierUrls.instance.supplyLoginUrl(), map, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                getAttachedView()?.hideLoading()
                ToastUtil.showError(errorMeg)
                getAttachedView()!!.onLoginResult(2, username)
            }

            override fun onBizError(baseBean: BaseBean) {
                getAttachedView()?.hideLoading()
                ToastUtil.showMessage(baseBean.msg)
                // Business code "-4" is the only case mapped to result 3; every other business
                // error, like a transport failure, reports 2.
                if (baseBean.code == "-4") {
                    getAttachedView()!!.onLoginResult(3, username)
                } else {
                    getAttachedView()!!.onLoginResult(2, username)
                }
            }

            override fun onSucceed(baseBean: BaseBean) {
                // Re-serializes the untyped data with Gson and wraps it in a JSONObject before
                // parsing it as Admin, so the data must be a JSON object for this step to pass.
                val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                val admin: Admin = ApiClient.gson.fromJson(jsonObject.toString(), Admin::class.java)
                // Deleting the stored Admin rows first means the record saved next replaces
                // whatever an earlier login left.
                LitePal.deleteAll(Admin::class.java)
                admin.save()
                //跟换账号需要重新获取名称数据
                if (SharedPrefs.obtainInstance().getString("username") != username) {
                    SharedPrefs.obtainInstance().putLong2("getItemNameTime", 0L)
                }
                // Stores the token and branch numbers from the returned Admin together with the
                // typed username; the login result is reported only after fetchSettings answers.
                SharedPrefs.obtainInstance().putString2("token", admin.token)
                SharedPrefs.obtainInstance().putString2("username", username)
                SharedPrefs.obtainInstance().putString2("branchNo", admin.branchNo)
                SharedPrefs.obtainInstance().putString2("dbBranchNo", admin.dbBranchNo)
                SharedPrefs.obtainInstance().putBoolean2("loginState", true)
                SharedPrefs.obtainInstance().putInt2("loginType", 1)
                fetchSettings(username)
            }
        })
    }

    /**
     * Fetches the common settings with only the shared parameters and finishes the login chain:
     * success reports 1, and any failure or business error reports 2, each after hiding the
     * loading view.
     */
    fun fetchSettings(username: String) {
        val map = SupplierUrls.instance.getCommonParams()
        ApiClient.post(activity, SupplierUrls.instance.getCommonSettingUrl(), map, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                getAttachedView()?.hideLoading()
                try {
                    val `object` = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val support = ApiClient.gson.fromJson<CommonSetting>(`object`.toString(), CommonSetting::class.java)
                    // A null parse leaves the previously saved CommonSetting untouched; otherwise
                    // the stored rows are replaced by this one.
                    if (support != null) {
                        LitePal.deleteAll(CommonSetting::class.java)
                        support.save()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // Sits outside the try, so result 1 is reported even when the data could not be
                // parsed and nothing was saved.
                getAttachedView()!!.onLoginResult(1, username)
            }

            override fun onFailed(code: Int, errorMeg: String) {
                getAttachedView()?.hideLoading()
                ToastUtil.showError(errorMeg)
                getAttachedView()!!.onLoginResult(2, username)
            }

            override fun onBizError(baseBean: BaseBean) {
                getAttachedView()?.hideLoading()
                ToastUtil.showMessage(baseBean.msg)
                getAttachedView()!!.onLoginResult(2, username)
            }
        })
    }

    /**
     * Opens the WeChat mini program configured in commonSetting to pay an existing order;
     * orderMoney, orderId and showBackUrl are passed as query values, and wallet selects an
     * optional payWay.
     */
    fun launchWxMiniProgram(orderMoney: Double, orderId: String, wallet: Int, showBackUrl: String) {

        val commonSetting = AppState.instance.commonSetting
        val wechatAppId = commonSetting.wxAppId
        val msgApi = WXAPIFactory.createWXAPI(activity, wechatAppId)
        // The app id is registered with the SDK before the request is sent; both steps use the
        // same wxAppId.
        msgApi.registerApp(wechatAppId)
        val launchMiniProgramReq = WXLaunchMiniProgram.Req()
        launchMiniProgramReq.userName = commonSetting.wxMiniOrginId// 填小程序原始id"
        var payWay = ""
        //按支付方式拼接payWay参数
        when (wallet) {
            // Both codes of a pair give the same value, so 24 and 124 each yield
            // "&payWay=yeePayWx". Any wallet outside these twelve codes leaves payWay empty, and
            // no payWay field is sent.
            21, 121 -> payWay = "&payWay=smfPayWx"
            22, 122 -> payWay = "&payWay=fbPayWx"
            23, 123 -> payWay = "&payWay=heLiPayWx"
            24, 124 -> payWay = "&payWay=yeePayWx"
            25, 125 -> payWay = "&payWay=smfWqfPay"
            26, 126 -> payWay = "&payWay=WXBPA"
        }

        // Query values are appended without URL encoding. For username U, order O, amount 12.5,
        // type T, branch D and wallet 21, the path ends in
        // "?platform=1&username=U&orderNo=O&payAmt=12.5&type=T&dc_branch_no=D&payWay=smfPayWx"; an
        // amount of 10.0 is written as "10.0".
        launchMiniProgramReq.path = commonSetting.wxMiniPayUrl + "?platform=1&username=" +
                "${AppState.instance.admin.username}&orderNo=$orderId&payAmt=$orderMoney&type=$showBackUrl&dc_branch_no=${AppState.instance.admin.dbBranchNo}${payWay}"
        // miniprogramType is read through getIntOr from the "miniPayType" preference, with
        // StatusChecker's status flag passed as the fallback.
        val wxMiniPayType = SharedPrefs.obtainInstance().getIntOr("miniPayType", StatusChecker.instance.getStatusFlag())
        Logger.info("小程序支付参数${wxMiniPayType}：", launchMiniProgramReq.path)
        launchMiniProgramReq.miniprogramType = wxMiniPayType

        // The install check comes after the request is built, so when WeChat is missing the method
        // only shows an error and sends nothing.
        if (!msgApi.isWXAppInstalled) {
            ToastUtil.showError("没有安装微信")
            return
        }
        msgApi.sendReq(launchMiniProgramReq)
    }

    /**
     * Asks the server for payment data for an order and opens it. wxType "WX" or "ZFB" picks the
     * endpoint; any other value shows a message and returns before a request is made.
     */
    fun payOrder(orderId: String, wxType: String) {
        val map = SupplierUrls.instance.getCommonParams()
        // The order id doubles as both the trade number and the body text.
        map["out_trade_no"] = orderId
        map["wxBody"] = orderId
        map["dc_branch_no"] = AppState.instance.admin.dbBranchNo
        map["areaNo"] = AppState.instance.admin.areaNo
        // An unavailable IP address is sent as an empty string rather than being left out.
        map["userIp"] = DeviceUtils.getIpAddress2(activity) ?: ""
        var path = ""
        when (wxType) {
            "WX" -> path = SupplierUrls.instance.getMiniPayParametersUrl()
            "ZFB" -> path = SupplierUrls.instance.getMiniZFBPayParametersUrl()
            else -> {
                ToastUtil.showMessage("只支持微信或支付宝支付")
                return
            }
        }
        ApiClient.post(activity, path, map, object : ApiObserver() {

            // Failures only show a toast; unlike login, nothing is reported back to the view.
            override fun onFailed(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                val setting = AppState.instance.commonSetting
                try {
                    // Only WeChat payments under the "yeewx" platform expect the data to be an
                    // object whose "path" string is opened through a browser chooser. In every
                    // other case, the string form of the data itself is the URI that is opened.
                    if (wxType == "WX" && setting.wxpayPlatform == "yeewx") {
                        val open = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW//Intent的动作是打开网页
                        intent.data = Uri.parse(open.getString("path"))
                        activity.startActivity(Intent.createChooser(intent, "请选择浏览器打开"))
                    } else {
                        val listData = "${baseBean.data}"
                        val uri = Uri.parse(listData)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        activity.startActivity(intent)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (wxType == "WX") {
                        ToastUtil.showMessage("打开微信失败")
                    } else if (wxType == "ZFB") {
                        ToastUtil.showMessage("打开支付宝失败")
                    }
                }
            }
        })
    }

    /**
     * Uses the same endpoint choice and response handling as payOrder, but for a recharge package:
     * the trade number is generated locally, and the recharge amount, id and both branch numbers
     * are sent instead of an order id.
     */
    fun payRecharge(payObject: Recharge, wxType: String) {
        val map = SupplierUrls.instance.getCommonParams()
        // The trade number is "CZ" followed by the current time formatted with a pattern that runs
        // down to milliseconds.
        map["out_trade_no"] = "CZ" + DateUtils.formatMillis(System.currentTimeMillis(), "yyyyMMddHHmmssSSS")
        // The body text embeds wxType, so a WeChat recharge sends "充值WX".
        map["wxBody"] = "充值$wxType"
        map["pay_amt"] = "${payObject.payAmt}"
        map["recharge_id"] = payObject.id
        map["dc_branch_no"] = AppState.instance.admin.dbBranchNo
        map["branch_no"] = AppState.instance.admin.branchNo
        map["areaNo"] = AppState.instance.admin.areaNo
        map["userIp"] = DeviceUtils.getIpAddress2(activity) ?: ""
        var path = ""
        when (wxType) {
            "WX" -> path = SupplierUrls.instance.getMiniPayParametersUrl()
            "ZFB" -> path = SupplierUrls.instance.getMiniZFBPayParametersUrl()
            else -> {
                ToastUtil.showMessage("只支持微信或支付宝支付")
                return
            }
        }

        ApiClient.post(activity, path, map, object : ApiObserver() {

            override fun onFailed(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                val setting = AppState.instance.commonSetting
                try {
                    if (wxType == "WX" && setting.wxpayPlatform == "yeewx") {
                        val open = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW//Intent的动作是打开网页
                        intent.data = Uri.parse(open.getString("path"))
                        activity.startActivity(Intent.createChooser(intent, "请选择浏览器打开"))
                    } else {
                        val listData = "${baseBean.data}"
                        val uri = Uri.parse(listData)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        activity.startActivity(intent)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    if (wxType == "WX") {
                        ToastUtil.showMessage("打开微信失败")
                    } else if (wxType == "ZFB") {
                        ToastUtil.showMessage("打开支付宝失败")
                    }
                }
            }
        })
    }


    /**
     * Recharge counterpart of launchWxMiniProgram. The path carries payType=CZ, the amount, both
     * branch numbers and the recharge id instead of order fields, and no payWay is added.
     */
    fun launchWxRecharge(payObject: Recharge) {
        val commonSetting = AppState.instance.commonSetting
        val wechatAppId = commonSetting.wxAppId
        val msgApi = WXAPIFactory.createWXAPI(activity, wechatAppId)
        msgApi.registerApp(wechatAppId)
        val launchMiniProgramReq = WXLaunchMiniProgram.Req()
        launchMiniProgramReq.userName = commonSetting.wxMiniOrginId//填小程序原始id
        launchMiniProgramReq.path = commonSetting.wxMiniPayUrl + "?platform=1&payType=CZ&username=" +
                "${AppState.instance.admin.username}&pay_amt=${payObject.payAmt}&branch_no=${AppState.instance.admin.branchNo}&dc_branch_no=${AppState.instance.admin.dbBranchNo}&recharge_id=${payObject.id}"
        Logger.info("小程序支付参数：", launchMiniProgramReq.path)
        launchMiniProgramReq.miniprogramType = SharedPrefs.obtainInstance().getIntOr("miniPayType", StatusChecker.instance.getStatusFlag())
        if (!msgApi.isWXAppInstalled) {
            ToastUtil.showError("没有安装微信")
            return
        }
        msgApi.sendReq(launchMiniProgramReq)
    }

    /**
     * Alipay counterpart of launchWxMiniProgram: wallet codes 31 to 34 and 131 to 134 choose
     * payWay, and any other code sends none.
     */
    fun launchAlipayMiniProgram(orderMoney: Double, orderId: String, wallet: Int, showBackUrl: String) {
        val commonSetting = AppState.instance.commonSetting
        val mMiniPayApplet = commonSetting.zfbMiniAppid
        val mMiniPayPath = commonSetting.zfbMiniPayUrl
        var payWay = ""
        //按支付方式拼接payWay参数
        when (wallet) {
            31, 131 -> payWay = "&payWay=smfPayZFB"
            32, 132 -> payWay = "&payWay=fbPayZFB"
            33, 133 -> payWay = "&payWay=heLiPayZFB"
            34, 134 -> payWay = "&payWay=yeePayZFB"
        }
        val path = "platform=1&username=" + "${AppState.instance.admin.username}&orderNo=$orderId&payAmt=$orderMoney" +
                "&type=$showBackUrl&dc_branch_no=${AppState.instance.admin.dbBranchNo}${payWay}"
        var outPath = ""
        try {
            // The query is URL-encoded as a whole because it sits inside the outer URI's query
            // parameter. "platform=1&username=U" becomes "platform%3D1%26username%3DU", so its &
            // and = cannot split the outer query; page and appId are inserted unencoded.
            outPath = "alipays://platformapi/startapp?&page=$mMiniPayPath&appId=$mMiniPayApplet&query=" + URLEncoder.encode(path, "UTF-8")
            Logger.info("支付宝小程序支付路径：", outPath)
            val uri = Uri.parse(outPath)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }

    fun launchAlipayRecharge(payObject: Recharge) {
        val commonSetting = AppState.instance.commonSetting
        val mMiniPayApplet = commonSetting.zfbMiniAppid
        val mMiniPayPath = commonSetting.zfbMiniPayUrl
        val path = "platform=1&payType=CZ&username=" + "${AppState.instance.admin.username}&pay_amt=" +
                "${payObject.payAmt}&branch_no=${AppState.instance.admin.branchNo}&dc_branch_no=" +
                "${AppState.instance.admin.dbBranchNo}&recharge_id=${payObject.id}"
        var outPath = ""
        try {
            outPath = "alipays://platformapi/startapp?&page=$mMiniPayPath&appId=$mMiniPayApplet&query=" + URLEncoder.encode(path, "UTF-8")
            Logger.info("支付宝小程序支付路径：", outPath)
            val uri = Uri.parse(outPath)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }
}
