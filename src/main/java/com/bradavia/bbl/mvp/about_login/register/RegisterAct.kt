/*
 * Runs the registration form: initData reads the checked phone, wires the area, location and
 * licence pickers, and asks for the phone-display setting. Pickers return through onActivityResult
 * by request code, the licence upload returns through onImageUploaded, and submit checks the
 * fields before handing all values to the presenter. The presenter answers through the UploadView
 * callbacks: setRegisterPhone may trigger a second load whose message showRegisterPhone reveals,
 * and onSubmitSuccess ends at the login screen.
 */
package com.bradavia.bbl.mvp.about_login.register

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.net.SupplierUrls
import app.upload.UploadPresenter
import app.upload.UploadView
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.BranchArea
import com.bradavia.bbl.dialog.SelectPhotoPopup
import com.bradavia.bbl.mvp.about_login.location.LocationAct
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import com.bradavia.bbl.mvp.about_login.select_area.SelectAreaActivity
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import toast.ToastUtil

/**
 * Opening an account with the phone checked by CheckPhoneAct: the shop's name, owner, area
 * (SelectAreaActivity), location and address (LocationAct), a photo of the business licence and a
 * password, sent to supplyRegister; the distribution centre's phone is shown when the setting
 * asks for it.
 */
class RegisterAct : BaseMvpActivity<UploadView, UploadPresenter>(), UploadView {
    /**
     * The phone comes from the starting intent and is sent as is; it is never edited on this
     * screen.
     */
    private var phone = ""
    /**
     * Stays blank until an upload succeeds, and submit refuses to send while it is blank.
     */
    private var licensePic = ""
    private var area: BranchArea? = null

    override fun getLayoutId(): Int = R.layout.act_login_register

    override fun createPresenter(): UploadPresenter = UploadPresenter(this)

    override fun initData(savedInstanceState: Bundle?) {
        // A missing bundle or key gives "", so the form still opens with an empty phone.
        phone = intent.getBundleExtra("bundle")?.getString("tel", "") ?: ""
        findViewById<TextView>(R.id.tv_topTitle).text = "注册"
        findViewById<TextView>(R.id.tvPhone).text = phone
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.llArea).setOnClickListener {
            openActivityResout(SelectAreaActivity::class.java, AREA_REQUEST)
        }
        findViewById<LinearLayout>(R.id.llLocationAddress).setOnClickListener {
            openActivityResout(LocationAct::class.java, LOCATION_REQUEST)
        }
        findViewById<ImageView>(R.id.ivLicense).setOnClickListener {
            SelectPhotoPopup(activity2).show(object : SelectPhotoPopup.IPicResult {
                override fun onPicked(bitmapString: String) {
                    presenter.uploadImage(bitmapString, 1)
                }
            })
        }
        findViewById<Button>(R.id.btSure).setOnClickListener { submit() }
        presenter.loadRegisterPhoneSetting()
    }

    private fun submit() {
        val branchName = findViewById<EditText>(R.id.etBranchName).text.toString().trim()
        val bossName = findViewById<EditText>(R.id.etName).text.toString().trim()
        val address = findViewById<EditText>(R.id.etAddress).text.toString().trim()
        val password = findViewById<EditText>(R.id.etPass).text.toString().trim()
        // Checks run in the fixed order shown and only the first failing field is reported; with
        // the shop name and password both blank, only the shop-name warning appears.
        val message = when {
            StringUtils.isBlank(branchName) -> "请输入门店名称"
            StringUtils.isBlank(bossName) -> "请输入负责人姓名"
            area == null -> "请选择区域"
            StringUtils.isBlank(address) -> "请输入详细地址"
            StringUtils.isBlank(licensePic) -> "请上传营业执照"
            StringUtils.isBlank(password) -> "请设置登录密码"
            else -> ""
        }
        if (message.isNotEmpty()) {
            ToastUtil.showWarning(message)
            return
        }
        val params = SupplierUrls.getCommonParams()
        params["phone"] = phone
        params["branchName"] = branchName
        params["bossName"] = bossName
        // area is non-null here, since a null area makes the check above return early.
        params["branchClsno"] = area!!.branchClsno
        params["address"] = address
        // The location label's text is sent without any check of its own, unlike the fields above.
        params["location"] = findViewById<TextView>(R.id.tvLocation).text.toString()
        params["licensePic"] = licensePic
        params["password"] = password
        // Null values from the common parameters are replaced with "" before the form is
        // submitted.
        presenter.submitForm(params.mapValues { it.value ?: "" })
    }

    /**
     * The returned URL is what submit sends; the preview is drawn from the local file instead.
     */
    override fun onImageUploaded(url: String, sImagePath: String) {
        licensePic = url
        findViewById<ImageView>(R.id.ivLicense).setImageURI(android.net.Uri.fromFile(java.io.File(sImagePath)))
    }

    override fun onSubmitSuccess() {
        ConfirmDialog(activity2, object : DismissCallback {
            // Login opens only once the success dialog is dismissed, and this screen then
            // finishes.
            override fun onDismiss(label: Int) {
                openActivity(LoginAct::class.java)
                finish()
            }
        }).showDownRight("注册成功，请等待审核", "确定", 1)
    }

    override fun showLoading(msg: String) = bShowLoading(msg)

    override fun hideLoading() = bHideLoading()

    override fun setRegisterPhone(flag: String) {
        // Only the flag "1" starts the second load; any other value leaves the phone label hidden.
        if (flag == "1") presenter.loadRegisterPhoneFlag()
    }

    override fun showRegisterPhone(msg: String) {
        findViewById<TextView>(R.id.tvRegisterPhone).apply {
            visibility = View.VISIBLE
            text = msg
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data leaves earlier choices untouched.
        if (data == null) return
        if (requestCode == AREA_REQUEST) {
            // An extra that is not a BranchArea sets area to null and clears the label, dropping
            // any earlier choice.
            area = data.getSerializableExtra("area") as? BranchArea
            findViewById<TextView>(R.id.tvArea).text = area?.branchClsname ?: ""
        } else if (requestCode == LOCATION_REQUEST) {
            findViewById<TextView>(R.id.tvLocation).text = data.getStringExtra("location") ?: ""
            // The picked address overwrites whatever was typed into the address field.
            findViewById<EditText>(R.id.etAddress).setText(data.getStringExtra("address") ?: "")
        }
    }

    companion object {
        const val AREA_REQUEST = 300
        const val LOCATION_REQUEST = 200
    }
}
