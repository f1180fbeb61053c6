/*
 * Confirms a phone number with an SMS code before moving on to a password change or to
 * registration. The "jumpType" from the intent bundle picks the flow: "0" leads to a password
 * change, and any other value leads to new-user registration, which branches again on
 * StatusChecker. sendVerifyCode starts a countdown and requests a code, and on success it stores
 * the returned code together with the phone it was sent to. Both onSureClick and the hidden
 * rapid-tap path in checkRapidClick compare the typed code and number against those stored values,
 * then open the next screen and finish.
 */
package com.bradavia.bbl.mvp.about_login.check_phone

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import com.bradavia.bbl.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.bbl.mvp.about_login.register.RegisterAct
import com.bradavia.bbl.mvp.about_login.register_wx.RegisterWxAct
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import kotlinx.android.synthetic.main.act_login_check_phone.*
import app.session.StatusChecker
import app.common.AesCipher
import app.common.StringUtils
import ui.VerifyCodeTimer

class CheckPhoneAct : BaseActivity() {
    override fun getLayoutId() = R.layout.act_login_check_phone

    private val maxClicks = 4
    private val clickIntervalMs = 1000L
    /**
     * Timestamps of the last maxClicks taps on the top-right area, oldest first; zero entries mean
     * no tap yet.
     */
    private var clickTimes = LongArray(maxClicks)
    /**
     * Code returned by the server; it stays empty until a send succeeds, so neither confirm path
     * can pass before that.
     */
    private var verifyCode: String = ""
    /**
     * Phone the stored code was requested for, so editing the number after sending makes the code
     * fail the check.
     */
    private var codePhone: String = ""
    private var phone: String = ""
    private var jumpType: String = "0"

    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "手机验证"
        ll_topRight.visibility = View.VISIBLE
        bindClickListeners()
        val bundle = intent.getBundleExtra("bundle")!!
        phone = bundle.getString("tel", "")
        jumpType = bundle.getString("jumpType", "0")
        et_tel.setText(phone)

    }

    private fun checkRapidClick() {
        // Shifts the window left, dropping the oldest tap so the newest can go in the last slot.
        System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.size - 1)
        clickTimes[clickTimes.size - 1] = SystemClock.uptimeMillis()

        // Fires only when four taps fall within clickIntervalMs. For example, taps at 100, 400,
        // 700 and 1000 ms give clickTimes[0]=100 >= 1000-1000=0, so it fires. While zero entries
        // remain, the check fails once uptime exceeds the interval, so four real taps are needed.
        if (clickTimes[0] >= SystemClock.uptimeMillis() - clickIntervalMs) {
            // 狂点4下就进来
            clickTimes = LongArray(maxClicks)

            if (!StringUtils.isPhoneNumber(et_tel.text.toString())) {
                ToastUtil.showError("手机号输入错误")
                return
            }

            // An empty verifyCode is rejected outright, so no code has been sent yet when this
            // fails.
            if (verifyCode.isEmpty() || et_code.text.toString().trim() != verifyCode || et_tel.text.toString().trim() != codePhone) {
                ToastUtil.showError("验证码输入错误")
                return
            }

            val bundleObject = Bundle()
            bundleObject.putString("tel",et_tel.text.toString())
            // 0 修改密码，其他 新用户注册
            if (jumpType == "0") {
                openActivity(ModifyPassAct::class.java, bundleObject)
            } else {
                if(StatusChecker.isSpecialPaymentStatus()){
                    openActivity(RegisterWxAct::class.java, bundleObject)
                } else {
                    openActivity(RegisterAct::class.java,bundleObject)
                }

            }
            finish()
        }
    }

    private fun bindClickListeners() {
        iv_back.setOnClickListener { onBackClick(it) }
        ll_topRight.setOnClickListener { onRightClick(it) }
        tv_getCode.setOnClickListener { view -> onGetCodeClick(view) }
        bt_sure.setOnClickListener { view -> onSureClick(view) }
    }

    private fun onBackClick(view: View) {
        // In the password flow this returns to the previous screen; otherwise it opens the login
        // screen without finishing this one.
        if (jumpType == "0") {
            finish()
        } else {
            openActivity(LoginAct::class.java)
        }
    }

    private fun onRightClick(view: View) {
        checkRapidClick()
    }

    private fun onGetCodeClick(view: View) {
        val tel = et_tel.text.toString().trim()
        if (StringUtils.isPhoneNumber(tel)) {
            sendVerifyCode(tel)
        } else {
            ToastUtil.showError("手机号输入错误")
        }

    }

    private fun onSureClick(view: View) {

        val code = et_code.text.toString().trim()

        if (!StringUtils.isPhoneNumber(et_tel.text.toString())) {
            ToastUtil.showError("手机号输入错误")
            return
        }

        if (StringUtils.isBlank(code)) {
            ToastUtil.showHint("请输入验证码")
            return
        }

        // The check is local, against the code the server returned. The trimmed phone must also
        // equal the number the code was sent to.
        if (code != verifyCode || et_tel.text.toString().trim() != codePhone) {
            ToastUtil.showError("验证码输入错误")
            return
        }

        val bundle = Bundle()
        bundle.putString("tel",et_tel.text.toString())
        // 0 修改密码，其他 新用户注册
        if (jumpType == "0") {
            openActivity(ModifyPassAct::class.java, bundle)
        } else {
            if(StatusChecker.isSpecialPaymentStatus()){
                openActivity(RegisterWxAct::class.java, bundle)
            } else {
                openActivity(RegisterAct::class.java,bundle)
            }

        }

        finish()
    }

    /**
     * 发送验证码
     */
    fun sendVerifyCode(phone: String) {
        val tvGetCode = tv_getCode as TextView
        // The countdown starts before the request. The failure callbacks cancel it and call
        // onFinish directly to end it right away.
        val timer = VerifyCodeTimer(tvGetCode)
        timer.start()
        // The phone is sent encrypted, and "sign" is an MD5 over the secret key, the encrypted
        // phone and a fixed version string.
        val sendPhone = AesCipher.encrypt(phone)
        val params = SupplierUrls.getCommonParams()
        params["phone"] = sendPhone
        params["sign"] = AesCipher.md5(
            "code=" + AesCipher.getSecretKey() + "&phone=" + sendPhone + "&version=1.0"
        )
        // The request type is "2" for the password change flow and "3" for registration.
        params["type"] = if (jumpType == "0") "2" else "3"

        ApiClient.request(
            activity,
            SupplierUrls.sendVerifyCodeUrl(),
            params,
            object : ApiObserver() {

                override fun onSucceed(bean: BaseBean) {
                    // Records the trimmed number the code belongs to, before storing the code that
                    // came back in bean.data.
                    codePhone = phone
                    setVerifyCode(bean.data.toString())
                }

                override fun onFailed(errCode: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                    timer.cancel()
                    timer.onFinish()
                }

                override fun onBizError(bean: BaseBean) {
                    ToastUtil.showMessage(bean.msg)
                    timer.cancel()
                    timer.onFinish()
                }

            }
        )
    }

    private fun setVerifyCode(verifyCode: String) {
        this.verifyCode = verifyCode
    }

}
