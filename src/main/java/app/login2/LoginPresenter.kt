/*
 * Drives the login screen's network calls and keeps their results in local storage. A successful
 * submitForm call chains into login with the same phone number. login stores the returned admin
 * record and session values, then calls fetchCommonSettings, and only that last step calls the
 * view's onSettingsSaved, so the loading indicator stays up across the whole chain. A failure at
 * any step hides the loading indicator, shows the message as a toast or dialog, and ends the
 * chain. Separately, loadBranchAreas fills allAreas and then sorts it into rootAreas and
 * parentAreas through buildAreaTree.
 */
package app.login2

import app.base.BasePresenter
import app.common.CollectionUtils
import app.common.DeviceUtils
import app.common.SharedPrefs
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Admin
import com.bradavia.bbl.bean.BranchArea
import com.bradavia.bbl.bean.CommonSetting
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

class LoginPresenter(val activity: RxAppCompatActivity) : BasePresenter<LoginView>() {

    /**
     * Filled by loadBranchAreas. None of these three lists is ever cleared, so each load appends
     * to what is already there.
     */
    val allAreas = mutableListOf<BranchArea>()
    val rootAreas = mutableListOf<BranchArea>()   // level 1
    val parentAreas = mutableListOf<BranchArea>() // non-root areas without children

    fun fetchCommonSettings(username: String) {
        val parameters = SupplierUrls.getCommonParams()
        ApiClient.post(activity, SupplierUrls.getCommonSettingUrl(), parameters, object : ApiObserver() {
            public override fun onFailed(code: Int, errorMeg: String) {
                getAttachedView()?.hideLoading()
                ToastUtil.showError(errorMeg)
            }

            public override fun onBizError(baseBean: BaseBean) {
                getAttachedView()?.hideLoading()
                ToastUtil.showToast(baseBean.msg)
            }

            public override fun onSucceed(baseBean: BaseBean) {
                getAttachedView()?.hideLoading()
                try {
                    // Round-trips data through JSON so that whatever type Gson first produced for
                    // it can be mapped again to CommonSetting.
                    val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val commonSetting = ApiClient.getGson()
                        .fromJson(jsonObject.toString(), CommonSetting::class.java)
                    if (commonSetting != null) {
                        // Clears the stored settings first so the table holds only the latest
                        // record.
                        LitePal.deleteAll(CommonSetting::class.java)
                        commonSetting.save()
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                getAttachedView()!!.onSettingsSaved()
            }
        })
    }

    /**
     * Splits allAreas by parent code. For example, A with an empty parent, B under A and C under B
     * give rootAreas [A]; of B and C only C has no children, so parentAreas gets [C]. Children are
     * searched for only among non-root areas.
     */
    fun buildAreaTree() {
        val level1 = allAreas.filter { it.branchClsparent == "" }
        rootAreas.addAll(level1)
        val level2 = allAreas.filter { it.branchClsparent != "" }
        for (item in level2) {
            val children = level2.filter { it.branchClsparent == item.branchClsno }
            if (CollectionUtils.isListEmpty(children)) {
                parentAreas.add(item)
            }
        }
    }

    fun loadBranchAreas() {
        // Only the message is shown here; onSucceed hides loading once the areas are parsed.
        getAttachedView()?.showMessage("正在查询城区")
        val params = HashMap<String, String>()
        params["platform"] = "1"
        ApiClient.post(activity, SupplierUrls.searchBranchAreaUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                getAttachedView()?.hideLoading()
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                getAttachedView()?.hideLoading()
                ToastUtil.showToast(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                getAttachedView()?.hideLoading()
                // Each array element is serialized again and parsed as one BranchArea, and the
                // tree is built only after all of them are added.
                val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                for (i in 0 until jsonArray.length()) {
                    val item = ApiClient.gson.fromJson(jsonArray[i].toString(), BranchArea::class.java)
                    allAreas.add(item)
                }
                buildAreaTree()
            }
        })
    }

    fun login(username: String) {
        getAttachedView()?.showMessage("提交成功，正在登录...")
        val parameters = SupplierUrls.getCommonParams()
        parameters["username"] = username
        // The access token is sent as the device id when it is present; otherwise the hardware
        // device id is sent.
        parameters["deviceId"] = if (StringUtils.isBlank(AppState.accessToken))
            DeviceUtils.getDeviceId() else AppState.accessToken
        ApiClient.post(activity, SupplierUrls.supplyLoginUrl(), parameters, object : ApiObserver() {
            public override fun onFailed(code: Int, errorMeg: String) {
                getAttachedView()?.hideLoading()
                ToastUtil.showError(errorMeg)
            }

            public override fun onBizError(baseBean: BaseBean) {
                getAttachedView()?.hideLoading()
                ToastUtil.showToast(baseBean.msg)
            }

            // Loading is not hidden here because fetchCommonSettings, called at the end, hides it.
            public override fun onSucceed(baseBean: BaseBean) {
                val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                val admin = ApiClient.getGson()
                    .fromJson(jsonObject.toString(), Admin::class.java)

                // Only one Admin row is kept, because the old ones are deleted before saving.
                LitePal.deleteAll(Admin::class.java)
                admin.save()

                if (SharedPrefs.getInstance().getString("username") != username) {
                    SharedPrefs.getInstance().putLong2("getItemNameTime", 0)
                }

                SharedPrefs.getInstance().putString2("token", admin.getToken())
                SharedPrefs.getInstance().putString2("pass", "123456")
                SharedPrefs.getInstance().putString2("username", username)
                SharedPrefs.getInstance().putString2("branchNo", admin.getBranchNo())
                SharedPrefs.getInstance().putString2("dbBranchNo", admin.getDbBranchNo())
                SharedPrefs.getInstance().putBoolean2("loginState", true)
                SharedPrefs.getInstance().putInt2("loginType", 1)

                fetchCommonSettings(username)
            }
        })
    }

    fun submitForm(tel: String, params: Map<String, String>) {
        getAttachedView()!!.showMessage("正在提交...")
        ApiClient.post(activity, SupplierUrls.wxPhoneBySignUrl(), params, object : ApiObserver() {
            public override fun onFailed(code: Int, errorMeg: String) {
                getAttachedView()!!.hideLoading()
                ConfirmDialog(activity).showDownRightSimple(errorMeg, "确定")
            }

            public override fun onBizError(baseBean: BaseBean) {
                getAttachedView()!!.hideLoading()
                ConfirmDialog(activity).showDownRightSimple(baseBean.msg, "确定")
            }

            public override fun onSucceed(baseBean: BaseBean) {
                // The phone number is reused as the login username.
                login(tel)
            }
        })
    }
}
