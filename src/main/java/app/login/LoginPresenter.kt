/*
 * Drives the login screen's network work. Each public method sends one ApiClient request and
 * handles its three outcomes (network failure, business error, success) in ApiObserver callbacks,
 * then reports back to the attached LoginView. A successful password login stores the returned
 * Admin and the credentials locally, then calls syncItemNames and loadSettings. On that path, the
 * view's onSettingsLoaded(true) comes from the settings request. Other methods fetch a WeChat app
 * id to launch a mini program, or compare the server's version with the installed one to offer an
 * update. Many callbacks dereference attachedView with !!, so the view must stay attached until
 * the responses arrive.
 */
package app.login

import android.os.Build
import android.os.Bundle
import app.base.BasePresenter
import app.common.DeviceUtils
import app.common.SharedPrefs
import app.common.StringUtils
import app.common.UpdateUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Admin
import com.bradavia.bbl.bean.CommonSetting
import com.bradavia.bbl.bean.LoginUser
import com.bradavia.bbl.mvp.about_login.modify_pass.ModifyPassAct
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

class LoginPresenter(var activity: RxAppCompatActivity) : BasePresenter<LoginView>() {

    //打开微信授权页面
    fun openWxPhoneAuth() {
        // The message is shown before the request, and each of the three callbacks calls
        // hideLoading. The ?. calls skip a detached view instead of throwing.
        attachedView?.showMessage("正在获取手机号")
        ApiClient.get(activity, SupplierUrls.instance.getAppIdInfoUrl(), object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                attachedView?.hideLoading()
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView?.hideLoading()
                ToastUtil.showToast(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                attachedView?.hideLoading()
                try {
                    // The data is serialized back to JSON with gson and parsed into a JSONObject,
                    // so fields can be read by key whatever data's runtime type is.
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val wxapi: IWXAPI =
                        WXAPIFactory.createWXAPI(activity, json.getString("wxAppId"))
                    wxapi.registerApp(json.getString("wxAppId"))
                    if (!wxapi.isWXAppInstalled) {
                        ToastUtil.showError("没有安装微信")
                        activity.finish()
                    }
                    AppState.instance.wxApi = wxapi
                    AppState.instance.cartCount = 1
                    // The mini program is addressed by the original id from the response. Its type
                    // comes from the saved miniPayType preference, with StatusChecker's flag
                    // passed as the default.
                    val req = WXLaunchMiniProgram.Req()
                    req.userName = json.getString("wxMiniOrginId") // 填小程序原始id
                    req.path = "pages/appGetPhone/appGetPhone" //拉起小程序的路径

                    //小程序版本类型,0是正式版  1是开发版   2是体验版
                    //获取默认的小程序跳转地址 0 正式版  1开发版  2体验版
                    req.miniprogramType =
                        SharedPrefs.obtainInstance()
                            .getIntOr("miniPayType", StatusChecker.instance.getStatusFlag());

                    //先调用手机注册微信及微信小程序，再拉起微信小程序
                    wxapi.sendReq(req) //拉起小程序页面

                } catch (e: JSONException) {
                    // getString throws JSONException when wxAppId or wxMiniOrginId is missing from
                    // the response, and that case ends here.
                    e.printStackTrace()
                    ToastUtil.showError("获取微信配置出错")
                }
            }
        })
    }

    //加载相关设置信息
    fun loadSettings() {
        // Every outcome ends in onSettingsLoaded. Failures and business errors pass false.
        ApiClient.post(
            activity,
            SupplierUrls.instance.getCommonSettingUrl(),
            SupplierUrls.instance.getCommonParams(),
            object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                    attachedView!!.onSettingsLoaded(false)
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showToast(baseBean.msg)
                    attachedView!!.onSettingsLoaded(false)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val json: JSONObject =
                            JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val setting: CommonSetting? =
                            ApiClient.gson.fromJson(json.toString(), CommonSetting::class.java)
                        if (setting != null) {
                            // Deleting all rows before saving keeps the cached CommonSetting table
                            // to the single newest row. A null parse result leaves the old row in
                            // place.
                            LitePal.deleteAll(CommonSetting::class.java)
                            setting.save()
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // This runs even after a JSONException, so true means the request succeeded,
                    // not that a setting was stored.
                    attachedView!!.onSettingsLoaded(true)
                }
            })
    }

    //请求APP的最新版本
    fun checkAppUpdate() {
        attachedView!!.showMessage("正在查询...")
        ApiClient.get(activity, SupplierUrls.instance.getVersionUrl(), object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                attachedView!!.hideLoading()
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                ToastUtil.showToast(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val version = json.getString("shanghuVersion")
                    val msg = json.getString("shanghuVersionInfo")
                    val url = json.getString("shanghuDownload")
                    // A blank version or a blank download URL each stop the check with an
                    // informational dialog. The version is checked first.
                    if (StringUtils.isBlank(version)) {
                        ConfirmDialog(activity).showDownRightSimple("没有找到新的版本号~~~", "确定")
                        return
                    }
                    if (StringUtils.isBlank(url)) {
                        ConfirmDialog(activity).showDownRightSimple("没有找到下载地址~~~", "确定")
                        return
                    }
                    // The comparison is an exact string match. An installed "2.1.0" against
                    // "2.1.0" shows the up-to-date dialog, while against "2.1.1" (or any other
                    // differing string) it opens the update dialog.
                    if (DeviceUtils.getVersionName(activity) == version) {
                        ConfirmDialog(activity).showDownRightSimple("已经是最新版本啦~~~", "确定")
                    } else {
                        // The update is forced only when the cached setting's autoUpdate is
                        // exactly "1".
                        val forceDown = "1" == AppState.instance.commonSetting.autoUpdate
                        UpdateUtils.showUpdateDialog(activity, url, msg, forceDown, version)
                    }
                } catch (e: java.lang.Exception) {
                    // This catches any exception, including missing keys in the response and
                    // failures while reading the cached setting.
                    e.printStackTrace()
                    ToastUtil.showError("获取APP版本号出错")
                }
            }
        })
    }

    //请求数据并缓存到AppState
    fun syncItemNames() {
        // The response is written to AppState.currentAddress by SaveCallback. Failures and
        // business errors are silently ignored.
        ApiClient.post(
            activity,
            SupplierUrls.instance.getWatermarkSettingUrl(),
            SupplierUrls.instance.getCommonParams(),
            SaveCallback()
        )
    }

    /**
     * 登录
     *
     * @param username     用户名
     * @param password     密码
     * @param isAutoLogin  是否自动登录
     */
    fun login(username: String, password: String, isAutoLogin: Boolean) {
        // getCommonParams supplies the base map, and the login fields are added on top. For
        // example, an SDK version of 30 gives an osType of "Android 30".
        val paramMap = SupplierUrls.instance.getCommonParams()
        paramMap["username"] = username
        paramMap["password"] = password
        paramMap["osType"] =
            "Android " + DeviceUtils.getSdkVersion() //固定前缀加版本号
        paramMap["phoneModel"] = Build.BRAND + " " + Build.MODEL
        paramMap["deviceId"] = DeviceUtils.getAndroidId()
        ApiClient.post(
            activity,
            SupplierUrls.instance.supplyLoginPwdUrl(),
            paramMap,
            LoginCallback(password, this, username, isAutoLogin)
        )
    }

    /**
     * Stores data.toString() into AppState and swallows any exception. Its two error callbacks do
     * nothing.
     */
    internal class SaveCallback : ApiObserver() {
        override fun onSucceed(baseBean: BaseBean) {
            try {
                AppState.instance.currentAddress = baseBean.data.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onFailed(code: Int, errorMeg: String) {
        }

        override fun onBizError(baseBean: BaseBean) {
        }
    }

    /**
     * Keeps the submitted credentials so they can be persisted once the server accepts the login.
     */
    class LoginCallback(
        private val password: String,
        private val presenter: LoginPresenter,
        private val username: String,
        private val isAutoLogin: Boolean
    ) : ApiObserver() {
        override fun onFailed(code: Int, errorMeg: String) {
            ToastUtil.showError(errorMeg)
            // Passing false lets the view end its login flow on a network failure.
            presenter.attachedView!!.onSettingsLoaded(false)
        }

        override fun onBizError(baseBean: BaseBean) {
            ToastUtil.showToast(baseBean.msg)
            // A business error, such as rejected credentials, ends the flow the same way as a
            // network failure.
            presenter.attachedView!!.onSettingsLoaded(false)
        }

        override fun onSucceed(baseBean: BaseBean) {
            val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
            //密码为初始密码时提示用户修改密码
            if (StatusChecker.instance.isPaymentCompleted() && password == "123456") {
                ConfirmDialog(presenter.activity, ModifyPassRedirect(username, presenter))
                    .showDownRightSimple("您的密码为初始密码，为了您的账号安全，请立即修改密码！", "立即修改")
                presenter.attachedView!!.onSettingsLoaded(false)
                return
            }
            val admin = ApiClient.gson.fromJson(json.toString(), Admin::class.java)
            // Deleting before saving keeps exactly one Admin row, the one for the latest login.
            LitePal.deleteAll(Admin::class.java)
            admin.save()
            // This compares against the previously saved username, so it must run before username
            // is overwritten below. A different user resets getItemNameTime to 0.
            if (SharedPrefs.obtainInstance().getString("username") != username) {
                SharedPrefs.obtainInstance().putLong2("getItemNameTime", 0)
            }
            SharedPrefs.obtainInstance().putString2("token", admin.getToken())
            SharedPrefs.obtainInstance().putString2("pass", password)
            SharedPrefs.obtainInstance().putString2("username", username)
            SharedPrefs.obtainInstance().putString2("branchNo", admin.getBranchNo())
            SharedPrefs.obtainInstance()
                .putString2("dbBranchNo", admin.getDbBranchNo())
            // loginState is stored as the inverse of isAutoLogin.
            SharedPrefs.obtainInstance().putBoolean2("loginState", !isAutoLogin)
            SharedPrefs.obtainInstance()
                .putInt2("loginType", 0)
            // Removes any earlier row for the same clientNo and username before saving, so each
            // pair keeps one remembered login. Other users' rows remain.
            LitePal.deleteAll(
                LoginUser::class.java,
                "clientNo = ? and userName = ?",
                SupplierUrls.instance.getClientNo().toString(),
                username
            )
            val loginUser = LoginUser()
            loginUser.userName = username
            loginUser.userPass = password
            loginUser.branchName = admin.getBranchName()
            loginUser.clientNo = SupplierUrls.instance.getClientNo().toString()
            loginUser.save()
            // The settings request that follows produces the view's final onSettingsLoaded result.
            presenter.syncItemNames()
            presenter.loadSettings()
        }

        /**
         * Whatever code the dialog is dismissed with, this opens ModifyPassAct and passes the
         * username under the "tel" key.
         */
        class ModifyPassRedirect(
            private val username: String,
            private val presenter: LoginPresenter
        ) : DismissCallback {
            override fun onDismiss(code: Int) {
                val bundle = Bundle()
                bundle.putString("tel", username)
                DeviceUtils.openActivity(presenter.activity, ModifyPassAct::class.java, bundle)
            }
        }
    }
}
