/*
 * Lets the user edit their delivery name, phone, region text and detailed address, with the fields
 * prefilled from AppState.admin. Picking a location runs in order: the map privacy flags are set,
 * location permissions are requested, and then LocationAct is started with request code 200.
 * onActivityResult copies that screen's result into tvLocation and etAddress. Submitting checks
 * the fields and posts them to the server. Only after the server reports success are the values
 * written to the stored Admin rows and to AppState.admin, and an "updataAdmin" EventBus event is
 * posted before the screen closes.
 */
package com.bradavia.bbl.mvp.about_login.modify_address

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.common.StringUtils
import org.greenrobot.eventbus.EventBus
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.permission.PermissionRequester
import app.permission.scope.DeniedScope
import app.permission.scope.RationaleScope
import app.session.AppState
import toast.ToastUtil
import com.amap.api.maps.MapsInitializer
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Admin
import com.bradavia.bbl.mvp.about_login.location.LocationAct
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import kotlinx.android.synthetic.main.act_login_modifyaddress.*
import org.litepal.LitePal

class ModifyAddressAct : BaseActivity() {


    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "收货信息"
        val admin = AppState.admin
        // Falls back to the login username when no receive phone is stored, so an account that
        // never saved a delivery phone still gets a prefilled number.
        val phone = if (StringUtils.isBlank(admin.receivePhone)) admin.username else admin.receivePhone
        etName.setText(admin.branchMan)
        etPhone.setText(phone)
        tvLocation.text = admin.location
        etAddress.setText(admin.address)
        // Listeners are bound only after the fields are filled, so no click can act on the empty
        // layout.
        bindClicks()

    }

    private fun onBackClick(v: View) {
        finish()
    }


    private fun onLocationClick(v: View) {
        // 定位前需先更新地图隐私合规状态
        MapsInitializer.updatePrivacyShow(activity, true, true)
        MapsInitializer.updatePrivacyAgree(activity, true)
        // Asks for five location and network permissions. explainReasonBeforeRequest shows the
        // rationale dialog before the system prompt, and permissions that can no longer be
        // prompted for lead to the settings dialog instead.
        PermissionRequester.init(activity)
            .permissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            .explainReasonBeforeRequest()
            .onExplainRequestReason { scope, deniedList -> explainLocationPermission(scope, deniedList) }
            .onForwardToSettings { scope, deniedList -> forwardLocationPermission(scope, deniedList) }
            .request { allGranted, grantedList, deniedList ->
                onLocationPermissionResult(allGranted, grantedList, deniedList)
            }
    }

    private fun explainLocationPermission(scope: RationaleScope, deniedList: List<String>) {
        scope.showRequestReasonDialog(deniedList, "优选商城选择地址需要获取您当前的位置详细信息。", "确定", "取消")
    }

    private fun forwardLocationPermission(scope: DeniedScope, deniedList: List<String>) {
        scope.showForwardToSettingsDialog(deniedList, "优选商城选择地址需要获取您当前的位置详细信息，请在应用设置中开启定位权限。", "确定", "取消")
    }

    private fun onLocationPermissionResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
        // The picker opens only if every requested permission is granted; a partial grant leaves
        // the screen as it is.
        if (allGranted) {
            // Request code 200 is the value onActivityResult matches to recognise the picker's
            // result.
            openActivityResout(LocationAct::class.java, 200)
        }
    }

    private fun onSubmitClick(v: View) {
        val name = etName.text.toString()
        val phone = etPhone.text.toString()
        val address = etAddress.text.toString()
        val location = tvLocation.text.toString()

        if (StringUtils.isBlank(name)) {
            ToastUtil.showWarning("请填写收货人姓名")
            return
        }
        if (StringUtils.isBlank(phone)) {
            ToastUtil.showWarning("请填写收货手机号")
            return
        }
        // Only one of the two address parts is required: a picked location with an empty detailed
        // address passes, and so does the reverse.
        if (StringUtils.isBlank(address) && StringUtils.isBlank(location)) {
            ToastUtil.showWarning("请填写收货地址")
            return
        }

        submitAddress(name, phone, address, location)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both the request code and the result code must be 200; a result with no intent is
        // ignored and leaves the fields unchanged.
        if (requestCode == 200 && resultCode == 200) {
            val intent = data ?: return
            tvLocation.text = intent.getStringExtra("location")
            etAddress.setText(intent.getStringExtra("address"))
        }
    }

    fun bindClicks() {
        iv_back.setOnClickListener { onBackClick(it) }
        llLocationAddress.setOnClickListener { onLocationClick(it) }
        btSure.setOnClickListener { onSubmitClick(it) }
    }

    /**
     * 修改收货信息
     */
    fun submitAddress(name: String, phone: String, address: String, location: String) {
        // Each of the three callbacks below hides this loading indicator, so every outcome clears
        // it.
        bShowLoading("正在提交")

        val params = SupplierUrls.getCommonParams()
        // The server key is bossName, while the same value is stored locally as branchMan.
        params.put("bossName", name)
        params.put("receivePhone", phone)
        params.put("address", address)
        params.put("location", location)

        ApiClient.request(
            activity, SupplierUrls.updateUserAddressByTelUrl(), params, object : ApiObserver() {

                override fun onFailed(code: Int, errorMeg: String) {
                    bHideLoading()
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    bHideLoading()
                    ToastUtil.showInfo(baseBean.msg)
                }

                override fun onSucceed(t: BaseBean) {
                    bHideLoading()
                    //数据更新
                    val values = ContentValues()
                    values.put("branchMan", name)
                    values.put("receivePhone", phone)
                    values.put("address", address)
                    values.put("location", location)
                    // updateAll is given no condition, so every stored Admin row receives these
                    // four values.
                    LitePal.updateAll(Admin::class.java, values)
                    // The in-memory admin is updated as well, so screens that read AppState see
                    // the new values without reloading from the database.
                    AppState.admin.branchMan = name
                    AppState.admin.receivePhone = phone
                    AppState.admin.address = address
                    AppState.admin.location = location
                    ToastUtil.showSuccess("修改成功")
                    //发送资料更新事件
                    EventBus.getDefault().post("updataAdmin");
                    finish()
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_login_modifyaddress
    }

}
