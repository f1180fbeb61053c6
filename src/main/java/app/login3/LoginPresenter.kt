/*
 * Runs the login screen's network calls and stores what they return. checkAccount and login post
 * credentials. On success, their callbacks replace the stored Admin row and write the token,
 * username and branch numbers to shared preferences. They then start fetchServerConfig and
 * fetchCommonSetting. fetchServerConfig saves its result in AppState.currentAddress, and later
 * checkAccount calls send that as the device id. Every callback that reaches the view needs a
 * LoginView attached, because attachedView is dereferenced with !!.
 */
package app.login3

import android.os.Build
import app.base.BasePresenter
import app.common.DeviceUtils
import app.common.SharedPrefs
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Admin
import com.bradavia.bbl.bean.CommonSetting
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

class LoginPresenter(var activity: RxAppCompatActivity) : BasePresenter<LoginView>() {

    /**
     * Keeps at most one CommonSetting row. The view gets showLoading(false) on any failure and
     * showLoading(true) after a success, even when parsing threw.
     */
    fun fetchCommonSetting(){
        var params = SupplierUrls.getCommonParams()
        ApiClient
            .post(activity, SupplierUrls.getCommonSettingUrl(), params, object : ApiObserver() {

                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView!!.showLoading(false)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.showLoading(false)
                }

                override fun onSucceed(baseBean: BaseBean) {

                    try {
                        // Data is serialized and parsed as a JSONObject. A payload that is not a
                        // JSON object raises JSONException, which is caught below rather than
                        // reaching the view.
                        val `object` =
                            JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val commonSetting: CommonSetting? =
                            ApiClient.gson.fromJson(
                                `object`.toString(),
                                CommonSetting::class.java
                            )

                        if (commonSetting != null) {
                            // Deleting before saving leaves only the newest settings row.
                            LitePal.deleteAll(CommonSetting::class.java)
                            commonSetting.save()
                        }

                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }
                    attachedView!!.showLoading(true)
                }

            })
    }

    /**
     * ConfigSyncCallback handles the response; it writes AppState.currentAddress and never touches
     * the view.
     */
    fun fetchServerConfig() {
        val params = SupplierUrls.getCommonParams()
        ApiClient
            .post(activity, SupplierUrls.getWatermarkSettingUrl(), params, ConfigSyncCallback())
    }

    /**
     * Password login. The result goes to AdminLoginCallback, which never calls onUrlLogin.
     */
    fun login(username: String, password: String) {
        val params = SupplierUrls.getCommonParams()
        params.put("username", username)
        params.put("password", password)
        params.put("osType", "Android " + DeviceUtils.getSdkVersion())
        params.put("phoneModel", Build.BRAND + " " + Build.MODEL)
        params.put("deviceId", DeviceUtils.getAndroidId())
        ApiClient.post(
            activity,
            SupplierUrls.supplyLoginPwdUrl(),
            params,
            AdminLoginCallback(
                username,
                password,
                this
            )
        )
    }

    fun checkAccount(username: String) {
        val params = SupplierUrls.getCommonParams()
        params.put("username", username)
        val appState = AppState
        // The address from an earlier config sync takes precedence. Before any sync, or when it is
        // blank, DeviceUtils.getDeviceId() is sent instead; login() sends the Android id.
        params.put(
            "deviceId",
            if (StringUtils.isBlank(appState.currentAddress)) DeviceUtils.getDeviceId()
            else appState.currentAddress
        )

        ApiClient.post(
            activity,
            SupplierUrls.supplyLoginUrl(),
            params,
            AdminCheckCallback(
                username,
                this
            )
        )
    }

    internal class ConfigSyncCallback : ApiObserver() {
        override fun onFailed(errorCode: Int, errorMeg: String) {

        }

        override fun onBizError(baseBean: BaseBean) {

        }

        /**
         * Failure callbacks are empty, so currentAddress keeps its previous value.
         */
        override fun onSucceed(baseBean: BaseBean) {
            try {
                val appState = AppState

                val data = baseBean.data.toString()
                appState.currentAddress = data
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Maps the account check to onUrlLogin type codes: 1 on success, 3 when the business code is
     * "-4", and 2 for any other business error or a transport failure.
     */
    internal class AdminCheckCallback(
        private val username: String,
        private val presenter: LoginPresenter
    ) : ApiObserver() {

        override fun onFailed(errorCode: Int, errorMeg: String) {
            ToastUtil.showError(errorMeg)
            presenter.attachedView!!.onUrlLogin(2, username)
        }

        override fun onBizError(baseBean: BaseBean) {
            // Only the exact string "-4" selects type 3 with a fixed message; other codes show the
            // server's msg.
            if (baseBean.code == "-4") {
                ToastUtil.showMessage("\u8d26\u53f7\u4e0d\u5b58\u5728\uff0c\u8bf7\u6ce8\u518c\u540e\u518d\u4f7f\u7528")
                presenter.attachedView!!.onUrlLogin(3, username)

            }else {
                ToastUtil.showMessage(baseBean.msg)
                presenter.attachedView!!.onUrlLogin(2, username)
            }
        }

        override fun onSucceed(baseBean: BaseBean) {
            // Unlike in fetchCommonSetting, JSON and Gson errors here are not caught.
            val `object` = JSONObject(ApiClient.gson.toJson(baseBean.data))
            val admin: Admin = ApiClient.gson.fromJson(`object`.toString(), Admin::class.java)
            LitePal.deleteAll(Admin::class.java)
            admin.save()
            // Compared before username is overwritten below. Stored "a" and new "b" resets
            // getItemNameTime to 0, while the same name keeps it.
            if (SharedPrefs.obtainInstance().getString("username") != username) {
                SharedPrefs.obtainInstance().putLong2("getItemNameTime", 0)
            }
            SharedPrefs.obtainInstance().putString2("token", admin.token)
            SharedPrefs.obtainInstance().putString2("username", username)
            SharedPrefs.obtainInstance().putString2("branchNo", admin.branchNo)
            SharedPrefs.obtainInstance().putString2("dbBranchNo", admin.dbBranchNo)
            // Both fetches start only after the token is stored. onUrlLogin(1) runs at once,
            // without waiting for them.
            presenter.fetchServerConfig()
            presenter.fetchCommonSetting()
            presenter.attachedView!!.onUrlLogin(1, username)
        }
    }

    internal class AdminLoginCallback(
        private val username: String,
        private val password: String,
        private val presenter: LoginPresenter
    ) : ApiObserver() {

        /**
         * Only clears loading and shows no message, unlike AdminCheckCallback.
         */
        override fun onFailed(errorCode: Int, errorMeg: String) {
            presenter.attachedView!!.showLoading(false)
        }

        override fun onBizError(baseBean: BaseBean) {
            presenter.attachedView!!.showLoading(false)
        }

        /**
         * Stores the same data as AdminCheckCallback plus the password under "pass". The view
         * learns of success only through showLoading from the fetchCommonSetting started below.
         */
        override fun onSucceed(baseBean: BaseBean) {
            val `object` = JSONObject(ApiClient.gson.toJson(baseBean.data))
            val admin: Admin = ApiClient.gson.fromJson(`object`.toString(), Admin::class.java)
            LitePal.deleteAll(Admin::class.java)
            admin.save()
            if (SharedPrefs.obtainInstance().getString("username") != username) {
                SharedPrefs.obtainInstance().putLong2("getItemNameTime", 0)
            }

            SharedPrefs.obtainInstance().putString2("token", admin.token)
            SharedPrefs.obtainInstance().putString2("pass", password)
            SharedPrefs.obtainInstance().putString2("username", username)
            SharedPrefs.obtainInstance().putString2("branchNo", admin.branchNo)
            SharedPrefs.obtainInstance().putString2("dbBranchNo", admin.dbBranchNo)
            presenter.fetchServerConfig()
            presenter.fetchCommonSetting()
        }
    }
}
