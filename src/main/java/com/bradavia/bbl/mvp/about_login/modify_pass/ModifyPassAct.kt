/*
 * Resets the password through an SMS code. The phone number comes prefilled from the required
 * "bundle" extra. Asking for a code starts a countdown on the button and calls the server, and the
 * code the server returns is kept in verifyCode. Submitting checks the phone, compares the typed
 * code with verifyCode, checks the password rules, and then sends username, password and captcha.
 * When the payment status is complete, a hint is shown and a stricter password format is required.
 * On success the new password is saved under "pass" in SharedPrefs.
 */
package com.bradavia.bbl.mvp.about_login.modify_pass

import android.os.Bundle
import android.view.View
import app.common.AesCipher
import app.common.SharedPrefs
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.StatusChecker
import toast.ToastUtil
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import kotlinx.android.synthetic.main.act_login_modify_pass.*
import ui.VerifyCodeTimer

class ModifyPassAct : BaseActivity() {

    /**
     * Stays empty until a code request succeeds, so a non-empty typed code cannot match it before
     * then.
     */
    var verifyCode: String = ""

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "修改密码"
        bindClicks()
        // The !! throws if the starting intent has no "bundle" extra; a missing "tel" key defaults
        // to "", which then fails the phone check and leaves the field empty.
        val bundle = intent.getBundleExtra("bundle")!!
        val tel = bundle.getString("tel", "")
        if (StringUtils.isPhoneNumber(tel)) {
            et_tel.setText(tel)
        }
        // The hint appears under the same condition that turns on the stricter password check in
        // onSubmitClick.
        if (StatusChecker.isPaymentCompleted()) {
            tv_hint.setVisibility(View.VISIBLE)
        } else {
            tv_hint.setVisibility(View.GONE)
        }
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onGetCodeClick(v: View) {
        val tel = et_tel.text.toString().trim()
        if (StringUtils.isPhoneNumber(tel)) {
            sendCode(tel)
        } else {
            ToastUtil.showError("手机号输入错误")
        }
    }

    private fun onSubmitClick(v: View) {
        if (!StringUtils.isPhoneNumber(et_tel.text.toString())) {
            ToastUtil.showError("手机号输入错误")
            return
        }
        if (StringUtils.isBlank(et_code.text.toString())) {
            ToastUtil.showWarning("请输入验证码")
            return
        }
        // The typed code is trimmed before the comparison, so spaces around it do not cause a
        // mismatch.
        if (et_code.text.toString().trim() != verifyCode) {
            ToastUtil.showError("验证码输入错误")
            return
        }

        val pass1 = et_pass1.text.toString().trim()
        val pass2 = et_pass2.text.toString().trim()
        if (StatusChecker.isPaymentCompleted()) {
            // Runs only for completed payment status. For example, "abc12" is rejected because it
            // is shorter than 6 characters, while a 6-character or longer password still has to
            // pass isLettersAndDigits.
            if (pass1.length < 6 || !StringUtils.isLettersAndDigits(pass1)) {
                ToastUtil.showError("密码格式错误!")
                return
            }
        }
        if (StringUtils.isBlank(pass1) || StringUtils.isBlank(pass2)) {
            ToastUtil.showWarning("请输入密码")
            return
        }
        // Both inputs were trimmed above, so "abc123 " and "abc123" count as the same password.
        if (pass1 != pass2) {
            ToastUtil.showError("两次密码输入不一致")
            return
        }
        submitNewPassword(pass1)
    }

    fun bindClicks() {
        iv_back.setOnClickListener { onBackClick(it) }
        tv_getCode.setOnClickListener { onGetCodeClick(it) }
        bt_sure.setOnClickListener { onSubmitClick(it) }
    }

    fun sendCode(phone: String) {
        // The countdown starts before the request is sent. On failure or a business error it is
        // cancelled and onFinish is called directly, so the button resets at once instead of after
        // the full countdown.
        val timer = VerifyCodeTimer(tv_getCode)
        timer.start()
        val encryptPhone = AesCipher.encrypt(phone)
        val params = SupplierUrls.getCommonParams()
        params.put("phone", encryptPhone)
        // The signed text is "code=" plus the secret key, then the encrypted phone, then the fixed
        // version "1.0", all in this order. Changing the order or the version literal changes the
        // MD5 value.
        params.put("sign", AesCipher.md5("code=" + AesCipher.getSecretKey() + "&phone=" + encryptPhone + "&version=1.0"))
        params.put("type", "2")
        ApiClient.request(activity, SupplierUrls.sendVerifyCodeUrl(), params, object : ApiObserver() {

            override fun onFailed(code: Int, errMsg: String) {
                ToastUtil.showError(errMsg)
                timer.cancel()
                timer.onFinish()
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showInfo(baseBean.msg)
                timer.cancel()
                timer.onFinish()
            }

            override fun onSucceed(t: BaseBean) {
                // 保存接口返回的验证码，提交时用于本地校验
                verifyCode = java.lang.String.valueOf(t.data)
            }
        })
    }

    fun submitNewPassword(pass: String) {
        bShowLoading("正在提交新密码")
        val params = SupplierUrls.getCommonParams()
        params.put("username", et_tel.text.toString())
        params.put("password", pass)
        params.put("captcha", et_code.text.toString().trim())
        ApiClient.request(activity, SupplierUrls.modifyPasswordUrl(), params, object : ApiObserver() {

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
                // The password is saved locally only after the server confirms the change, so a
                // failed request leaves the stored value untouched.
                SharedPrefs.getInstance().putString2("pass", pass)
                ToastUtil.showSuccess("密码修改成功")
                finish()
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.act_login_modify_pass
    }
}
