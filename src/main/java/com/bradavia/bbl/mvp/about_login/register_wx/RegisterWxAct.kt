/*
 * Collects registration details for a phone number passed in by the launching intent and hands
 * them to the presenter. initData hides the shop-only rows, shows the phone, binds click handlers
 * and asks the presenter to load branch areas. The city picker lists presenter.rootAreas, and the
 * area picker lists presenter.parentAreas filtered by the chosen city, so a city must be picked
 * before an area. The type picker sets canalType and toggles the shop rows, and the location row
 * leads through a permission request to LocationAct, whose result fills the location and address
 * views. Submit validates the choices, builds a parameter map from the views and calls
 * presenter.submitForm; onSettingsSaved then opens MainAct.
 */
package com.bradavia.bbl.mvp.about_login.register_wx

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.amap.api.maps.MapsInitializer
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.BranchArea
import com.bradavia.bbl.dialog.SelectBottomPopup
import com.bradavia.bbl.mvp.about_login.location.LocationAct
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.main.MainAct
import app.common.StringUtils
import app.login2.LoginPresenter
import app.login2.LoginView
import app.permission.PermissionRequester
import toast.ToastUtil

/**
 * 微信注册页面
 */
class RegisterWxAct : BaseMvpActivity<LoginView, LoginPresenter>(), LoginView {

    // 存储当前选择的城市和区域
    var selectedCity: BranchArea? = null
    /**
     * Taken from areaList for the city chosen at that time; choosing a different city resets it to
     * null, and submission refuses to run while it is null.
     */
    var selectedArea: BranchArea? = null

    /**
     * Label list shared by the city and area pickers; each picker clears and refills it before
     * showing, so position i matches rootAreas[i] or areaList[i].
     */
    private var cityNames: MutableList<String> = mutableListOf()
    /**
     * Children of selectedCity rebuilt on each area-picker tap; the index the popup returns is
     * looked up here.
     */
    var areaList: MutableList<BranchArea> = mutableListOf()
    /**
     * Filled from the LocationAct result; submitRegistration reads the address and location from
     * the views, not from these fields.
     */
    private var address: String = ""
    private var location: String = ""
    /**
     * Empty until a type is picked, then "1" for 商铺 or "2" for 个人; submission rejects a blank
     * value.
     */
    var canalType: String = ""

    // 存储传递过来的手机号
    private var phone: String = ""

    override fun getLayoutId(): Int =
            R.layout.act_login_register_wx

    /**
     * The presenter is built with this activity as its view, so LoginView callbacks land here.
     */
    override fun createPresenter(): LoginPresenter {
        return LoginPresenter(this)
    }
    
    /**
     * Finishing after opening MainAct removes this form from the back stack.
     */
    override fun onSettingsSaved() {
        // 进入主页
        openActivity(MainAct::class.java)
        finish()
    }

    override fun initData(savedInstanceState: Bundle?) {
        // 1. 设置标题
        findViewById<TextView>(R.id.tv_topTitle).text = "开户填报"

        // 2. 初始化显示状态（隐藏商铺相关字段）
        findViewById<LinearLayout>(R.id.llBranchName).visibility = View.GONE
        // The shop-only rows start hidden because no type is chosen yet; only picking 商铺 shows
        // them.
        findViewById<LinearLayout>(R.id.llName).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llLocationAddress).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llAddress).visibility = View.GONE

        // 3. 获取传递过来的手机号
        phone = intent.getBundleExtra("bundle")!!.getString("tel", "")
        // 显示手机号
        findViewById<TextView>(R.id.tvPhone).text = phone

        bindClickListeners()
        // Pickers read the presenter's area lists at tap time, so a tap before this load completes
        // lists whatever those lists hold then.
        presenter.loadBranchAreas()
    }

    fun bindClickListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this::onBackClick)
        findViewById<LinearLayout>(R.id.llCity).setOnClickListener(this::showCityPicker)
        findViewById<LinearLayout>(R.id.llArea).setOnClickListener(this::showAreaPicker)
        findViewById<LinearLayout>(R.id.llType).setOnClickListener(this::showTypePicker)
        findViewById<LinearLayout>(R.id.llLocationAddress).setOnClickListener(this::requestLocationPermission)
        findViewById<Button>(R.id.btSure).setOnClickListener(this::onSubmitClick)
    }

    /**
     * 请求位置权限
     */
    private fun requestLocationPermission(view: View) {
        // Privacy shown and agreed flags are set for the map SDK before any location permission is
        // requested.
        MapsInitializer.updatePrivacyShow(activity2, true, true)
        MapsInitializer.updatePrivacyAgree(activity2, true)
        PermissionRequester.create(activity2)
            .permission(Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_NETWORK_STATE,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,Manifest.permission.ACCESS_FINE_LOCATION)
            .request()
            .onRationale { scope, deniedList ->
                scope.showRequestReasonDialog(deniedList, "帮便利选择地址需要获取您当前的位置详细信息。", "确定", "取消")
            }
            .onDenied { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    "帮便利选择地址需要获取您当前的位置详细信息，请在应用设置中开启定位权限。",
                    "确定",
                    "取消"
                )
            }
            .result { allGranted, _, _ ->
                if (allGranted)
                   // Runs only when every requested permission was granted; request code 200 is
                   // the one onActivityResult checks.
                   openActivityResout(LocationAct::class.java, 200)
            }
    }

    /**
     * 城市选择点击事件
     */
    private fun showCityPicker(view: View) {
        // Example: rootAreas named [A, B] gives cityNames [A, B]; picking B returns type 1, so
        // selectedCity becomes rootAreas[1].
        cityNames.clear()
        presenter.rootAreas.forEach {
            cityNames.add(it.branchClsname)
        }
        SelectBottomPopup(activity2, object : SelectBottomPopup.ISelectStr {
            override fun onSelected(str: String, type: Int) {
                // 如果选择了新的城市，清空已选择的区域
                if (selectedCity?.branchClsname != str) {
                    findViewById<TextView>(R.id.tvCity).text = str
                    // 清空区域显示
                    findViewById<TextView>(R.id.tvArea).text = ""
                    selectedArea = null
                    selectedCity = presenter.rootAreas[type]
                }
            }
        }).showSelect("请选择城市", cityNames)
    }

    /**
     * 城区选择点击事件
     */
    private fun showAreaPicker(view: View) {
        if (selectedCity == null) {
            ToastUtil.show("请先选择城市")
            return
        }
        cityNames.clear()
        areaList.clear()
        // Prefix match on codes: for a city branchClsno "01", parents "01" and "0105" match while
        // "02" does not.
        presenter.parentAreas.filter { it.branchClsparent.startsWith(selectedCity!!.branchClsno) }.forEach {
            areaList.add(it)
        }

        areaList.forEach {
            cityNames.add(it.branchClsname)
        }

        SelectBottomPopup(activity2, object : SelectBottomPopup.ISelectStr {
            override fun onSelected(str: String, type: Int) {
                findViewById<TextView>(R.id.tvArea).text = str
                // type is the position in cityNames, which matches areaList because both were
                // filled in the same order.
                selectedArea = areaList[type]
            }
        }).showSelect("请选择城区", cityNames)
    }

    /**
     * 类型选择点击事件
     */
    private fun showTypePicker(view: View) {
        val types = listOf("个人", "商铺")
        SelectBottomPopup(activity2, object : SelectBottomPopup.ISelectStr {
            override fun onSelected(str: String, type: Int) {
                findViewById<TextView>(R.id.tvType).text = str
                
                // 根据点击的类型切换字段显示
                if (str == "商铺") {
                    canalType = "1"
                    // 显示：门店名称、收货人姓名 、收货地址、详细地址
                    findViewById<LinearLayout>(R.id.llBranchName).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llName).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llLocationAddress).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.llAddress).visibility = View.VISIBLE
                } else if (str == "个人") {
                    canalType = "2"
                    // 隐藏：门店名称、收货人姓名、收货地址、详细地址
                    findViewById<LinearLayout>(R.id.llBranchName).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llName).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llLocationAddress).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llAddress).visibility = View.GONE
                }
            }
        }).showSelect("请选择类型", types)
    }

    /**
     * 返回点击事件
     */
    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * 提交点击事件
     */
    private fun onSubmitClick(view: View) {
        // Read before validation, but these three are checked only for 商铺 (canalType "1").
        val branchName = findViewById<EditText>(R.id.etBranchName).text.toString()
        val name = findViewById<EditText>(R.id.etName).text.toString()
        val addressText = findViewById<EditText>(R.id.etAddress).text.toString()

        // 检查必填字段
        if (selectedCity == null) {
            ToastUtil.show("请选择城市")
            return
        }
        if (selectedArea == null) {
            ToastUtil.show("请选择城区")
            return
        }
        if (StringUtils.isBlank(canalType)) {
            ToastUtil.show("请选择类型")
            return
        }

        // 根据类型检查额外的必填字段
        if (canalType == "1") { // 商铺
            if (StringUtils.isBlank(branchName)) {
                ToastUtil.show("请填写门店名称")
                return
            }
            if (StringUtils.isBlank(name)) {
                ToastUtil.show("请填写收货人姓名")
                return
            }
            if (StringUtils.isBlank(addressText)) {
                ToastUtil.show("请填写收货地址")
                return
            }
        }

        // 提交注册
        submitRegistration()
    }

    /**
     * 提交注册信息
     */
    fun submitRegistration() {
        // Values are read again from the views; trim with it <= ' ' removes leading and trailing
        // spaces and control characters. Rows hidden for 个人 are still read and sent with whatever
        // text they hold.
        val params = HashMap<String, String>()
        params["version"] = "9.1.250210"
        params["mobilePlatform"] = "Android"
        params["platform"] = "1"
        params["property"] = "9"
        params["phone"] = phone
        params["branchName"] = findViewById<EditText>(R.id.etBranchName).text.toString().trim { it <= ' ' }
        params["bossName"] = findViewById<EditText>(R.id.etName).text.toString().trim { it <= ' ' }
        // Sends the area's branchClsno, not the city's; the !! relies on onSubmitClick having
        // checked selectedArea.
        params["branchClsno"] = selectedArea!!.branchClsno
        params["canalType"] = canalType
        params["address"] = findViewById<EditText>(R.id.etAddress).text.toString().trim { it <= ' ' }
        params["location"] = findViewById<TextView>(R.id.tvLocation).text.toString().trim { it <= ' ' }
        // The outcome is reported back through LoginView callbacks such as showMessage,
        // hideLoading and onSettingsSaved.
        presenter.submitForm(phone, params)
    }

    override fun hideLoading() {
        bHideLoading()
    }

    override fun showMessage(text: String) {
        ToastUtil.showToast(text)
    }

    /**
     * Only request code 200 with result code 200 is handled; any other result leaves the views as
     * they are.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 200 && resultCode == 200) {
            if (data == null) return
            // The !! throws if LocationAct returns data without the "address" or "location" extra.
            address = data.getStringExtra("address")!!
            location = data.getStringExtra("location")!!
            // tvLocation is what submitRegistration sends as "location", and etAddress becomes
            // "address", which the user can still edit.
            findViewById<TextView>(R.id.tvLocation).text = location
            findViewById<EditText>(R.id.etAddress).setText(address)
        }
    }
}
