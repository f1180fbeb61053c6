/*
 * Runs the login screen. It fills the account and password fields from a passed bundle or from
 * stored preferences, and it walks the user through the user and privacy agreement popups. Before
 * a login goes ahead, both fields must be non-blank and the agreement flag must be set. The
 * credentials then go to the presenter after the button animation, and the presenter reports the
 * outcome through onSettingsLoaded. Saved LoginUser rows for the current client number can take
 * the place of the password form as a pickable history list. Hidden extras include a rapid
 * logo-tap gesture that opens SetBaseurlAct, and a double back press that kills the process.
 */
package com.bradavia.bbl.mvp.about_login.login

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.provider.Settings
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.common.AppManager
import app.common.CollectionUtils
import app.common.DeviceUtils
import app.common.SharedPrefs
import app.common.StringUtils
import app.login.LoginPresenter
import app.login.LoginView
import app.net.SupplierUrls
import app.session.StatusChecker

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.LoginUser
import com.bradavia.bbl.dialog.AgreementPopup
import com.bradavia.bbl.mvp.about_login.agreement.AgreementAct
import com.bradavia.bbl.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.bbl.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.bbl.mvp.about_login.set_base_url.SetBaseurlAct
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.utils.view.LoginButton


import toast.ToastUtil

import org.litepal.LitePal

import adapter.QuickAdapter

import ui.RecyclerLayouts

import kotlin.system.exitProcess

/**
 * Implements LoginView so the presenter can call back into this screen, and
 * AgreementPopup.IAgreement so the agreement popups can report the user's choice through
 * onAgreementChoice.
 */
class LoginAct :
    BaseMvpActivity<LoginView, LoginPresenter>(), LoginView, AgreementPopup.IAgreement {

    // region 字段
    private val maxTapCount = 4
    /**
     * All maxTapCount logo taps must fall inside this window, in milliseconds, for the hidden
     * screen to open.
     */
    private val tapIntervalMillis = 1000L
    /**
     * Holds the uptime of the most recent logo taps, oldest at index 0. It starts as all zeros and
     * is replaced with a fresh zeroed array after each successful gesture.
     */
    private var tapTimes = LongArray(maxTapCount)
    /**
     * Stays null until setupUserList runs. toggleUserList and the delete handler dereference it
     * with !!, so setupUserList must run first.
     */
    var userAdapter: QuickAdapter<LoginUser, BaseViewHolder>? = null
        private set

    /**
     * Holds the account name prefilled at startup. performLogin compares it with the typed account
     * to decide the isUrlChanged flag.
     */
    private var savedUsername = ""
    /**
     * True while the history list replaces the password row, the login button and the phone area.
     */
    private var userListShown = false
    /**
     * Set only from the bundle's isUrlOpen extra. It stays false when the screen is filled from
     * preferences.
     */
    private var urlOpened = false
    private var passwordVisible = false
    /**
     * Starts at zero, so the first back press always lands in the tip branch of onBackPressed.
     */
    private var lastBackPressTime = 0L

    private var userFocused = false
    private var passFocused = false

    // endregion

    override fun createPresenter() = LoginPresenter(this)

    // region 事件绑定区（all-in-one）
    /*--------------------- 基础交互 ---------------------*/
    fun onUserFocusChanged(view: View, hasFocus: Boolean) {
        userFocused = hasFocus
    }

    fun onPassFocusChanged(view: View, hasFocus: Boolean) {
        passFocused = hasFocus
    }

    fun onUpdateClicked(v: View) {
        installUpdate()
    }

    /**
     * Can only switch the three flags on. Once agreement is true, a tap changes nothing. Setting
     * userAgreement and privacyAgreement as well means initData shows no popup on later launches.
     */
    fun onAgreementCheckClicked(v: View) {
        val sp = SharedPrefs.obtainInstance()
        if (!sp.getBoolean("agreement")) {
            sp.putBoolean2("userAgreement", true)
            sp.putBoolean2("privacyAgreement", true)
            sp.putBoolean2("agreement", true)
            findViewById<ImageView>(R.id.ivReadAgreement).setImageResource(R.mipmap.check_on)
        }
    }

    fun onUserAgreementClicked(v: View) {
        val b = Bundle().apply { putString("jumpType", "0") }
        openActivity(AgreementAct::class.java, b)
    }

    fun onPrivacyAgreementClicked(v: View) {
        val b = Bundle().apply { putString("jumpType", "1") }
        openActivity(AgreementAct::class.java, b)
    }

    /*--------------------- 登录相关 ---------------------*/
    fun onEyeClicked(v: View) {
        passwordVisible = !passwordVisible
        if (passwordVisible) {
            findViewById<ImageView>(R.id.iv_eye).setImageResource(R.mipmap.eye_close)
            findViewById<EditText>(R.id.et_pass).transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            findViewById<ImageView>(R.id.iv_eye).setImageResource(R.mipmap.eye_open)
            findViewById<EditText>(R.id.et_pass).transformationMethod = PasswordTransformationMethod.getInstance()
        }
        // Puts focus back in the password field and moves the cursor to the end of the text. Empty
        // text skips the setSelection call.
        findViewById<EditText>(R.id.et_pass).requestFocus()
        if (findViewById<EditText>(R.id.et_pass).text.toString().isNotEmpty()) {
            findViewById<EditText>(R.id.et_pass).setSelection(findViewById<EditText>(R.id.et_pass).text.toString().length)
        }
    }

    fun onMoreUserClicked(v: View) = toggleUserList()

    /**
     * Checks run in this order: account, password, agreement flag. The first failure shows a
     * warning and returns before any animation or touch blocking starts.
     */
    fun onLoginClicked(v: View) {
        val username = findViewById<EditText>(R.id.et_user).text.toString().trim()
        if (StringUtils.isBlank(username)) {
            ToastUtil.showWarning("请输入账号")
            return
        }
        val pass = findViewById<EditText>(R.id.et_pass).text.toString().trim()
        if (StringUtils.isBlank(pass)) {
            ToastUtil.showWarning("请输入密码")
            return
        }
        if (!SharedPrefs.obtainInstance().getBoolean("agreement")) {
            ToastUtil.showWarning("请阅读《用户协议》和《隐私协议》")
            return
        }
        // Starts the button animation and blocks touches. The presenter call waits 800 ms so the
        // animation can play. Touches are unblocked only by the failure branch of
        // onSettingsLoaded.
        findViewById<LoginButton>(R.id.btn_login).mBtnAinim()
        setTouchConsumed(true)
        Handler().postDelayed({ performLogin(username, pass) }, 800)
    }

    private fun performLogin(username: String, pass: String) {
        // True only when the screen was opened with isUrlOpen and the account is unchanged. For
        // example, bundle username "a" with "a" typed gives true, but typing "b" gives false.
        val isUrlChanged = urlOpened && username == savedUsername
        presenter.login(username, pass, isUrlChanged)
    }

    fun onLogoClicked(v: View) {
        setupLogoEasterEgg()
    }

    fun onForgetPassClicked(v: View) {
        // Passes the untrimmed account text under the key tel.
        val b = Bundle().apply { putString("tel", findViewById<EditText>(R.id.et_user).text.toString()) }
        openActivity(ModifyPassAct::class.java, b)
    }

    fun onRegisterClicked(v: View) {
        openActivity(CheckPhoneAct::class.java, Bundle().apply { putString("jumpType", "1") })
    }

    fun onWxLoginClicked(v: View) = presenter.openWxPhoneAuth()
    // endregion

    // region 生命周期
    override fun getLayoutId() = R.layout.act_login

    @SuppressLint("SetTextI18n")
    override fun initData(bundle: Bundle?) {
        initStatusBar(true, R.color.translucence)
        findViewById<TextView>(R.id.tv_versionsNo).text = "当前版本: ${DeviceUtils.getVersionName(activity)}"

        // Reads the prefilled values from a Bundle nested under the extra named bundle.
        val bundleExtra = intent.getBundleExtra("bundle")
        // The register link is hidden while a refund is pending.
        if (StatusChecker.isRefundPending()) {
            findViewById<TextView>(R.id.tv_register).visibility = View.GONE
        }

        // A passed bundle takes priority over stored credentials. Only this branch can set
        // urlOpened.
        bundleExtra?.let {
            savedUsername = it.getString("username", "")
            val pass = it.getString("pass", "")
            urlOpened = it.getBoolean("isUrlOpen", false)
            findViewById<EditText>(R.id.et_user).setText(savedUsername)
            findViewById<EditText>(R.id.et_pass).setText(pass)
        } ?: run {
            savedUsername = SharedPrefs.obtainInstance().getString("username")
            val pass = SharedPrefs.obtainInstance().getString("pass")
            findViewById<EditText>(R.id.et_user).setText(savedUsername)
            findViewById<EditText>(R.id.et_pass).setText(pass)
        }

        // The ivLoginwx button is visible only under the special payment status.
        findViewById<ImageView>(R.id.ivLoginwx).visibility =
            if (StatusChecker.isSpecialPaymentStatus()) View.VISIBLE else View.GONE

        // Listeners and the history adapter are set up before any agreement popup appears.
        bindListeners()
        setupUserList()

        // Starts the agreement chain. A missing user agreement shows popup "0", and accepting it
        // leads onAgreementChoice to show popup "1". If both are already recorded,
        // onAgreementsAccepted runs at once.
        if (!SharedPrefs.obtainInstance().getBoolean("userAgreement")) {
            AgreementPopup(this, this).showAgreement("0")
        } else if (!SharedPrefs.obtainInstance().getBoolean("privacyAgreement")) {
            AgreementPopup(this, this).showAgreement("1")
        } else {
            onAgreementsAccepted()
        }
        // The checkbox icon follows the separate agreement flag, which the popups never set.
        if (SharedPrefs.obtainInstance().getBoolean("agreement")) {
            findViewById<ImageView>(R.id.ivReadAgreement).setImageResource(R.mipmap.check_on)
        }
    }
    // endregion

    // region  View 回调
    override fun hideLoading() = bHideLoading()
    override fun showMessage(text: String) = ToastUtil.showMessage(text)

    /**
     * On success it moves to MainAct. On failure it reverses what onLoginClicked started: touches
     * are unblocked and the button animation ends.
     */
    override fun onSettingsLoaded(success: Boolean) {
        if (success) {
            openActivity(MainAct::class.java)
        } else {
            setTouchConsumed(false)
            findViewById<LoginButton>(R.id.btn_login).endAnim()
        }
    }

    /**
     * Declining either popup exits the app. Tag "0" records the user agreement and opens the
     * privacy popup. Any other tag records the privacy agreement. Neither path sets the agreement
     * flag, so the checkbox must still be ticked before login.
     */
    override fun onAgreementChoice(tag: String, isAgree: Boolean) {
        if (!isAgree) {
            AppManager.getInstance().exitApp()
        } else {
            if (tag == "0") {
                SharedPrefs.obtainInstance().putBoolean2("userAgreement", true)
                AgreementPopup(this, this).showAgreement("1")
            } else {
                SharedPrefs.obtainInstance().putBoolean2("privacyAgreement", true)
                onAgreementsAccepted()
            }
        }
    }

    // Called once both agreements have been accepted; nothing further to do here.
    fun onAgreementsAccepted() {
    }
    // endregion

    // region  工具

    fun bindListeners() {
        // Wires every interactive view to its handler. It is called once from initData after the
        // layout exists.
        findViewById<EditText>(R.id.et_user).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            onUserFocusChanged(v, hasFocus)
        }
        findViewById<EditText>(R.id.et_pass).onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
            onPassFocusChanged(v, hasFocus)
        }
        findViewById<ImageView>(R.id.iv_eye).setOnClickListener { v -> onEyeClicked(v) }
        findViewById<ImageView>(R.id.iv_moreUser).setOnClickListener { v -> onMoreUserClicked(v) }
        findViewById<LoginButton>(R.id.btn_login).setOnClickListener { v -> onLoginClicked(v) }
        findViewById<RoundedImageView>(R.id.iv_logo).setOnClickListener { v -> onLogoClicked(v) }
        findViewById<TextView>(R.id.tv_forgetPass).setOnClickListener { v -> onForgetPassClicked(v) }
        findViewById<TextView>(R.id.tv_register).setOnClickListener { v -> onRegisterClicked(v) }
        findViewById<ImageView>(R.id.ivLoginwx).setOnClickListener { v -> onWxLoginClicked(v) }
        findViewById<LinearLayout>(R.id.ll_updata).setOnClickListener { v -> onUpdateClicked(v) }
        findViewById<ImageView>(R.id.ivReadAgreement).setOnClickListener { v -> onAgreementCheckClicked(v) }
        findViewById<TextView>(R.id.tv_userAgreement).setOnClickListener { v -> onUserAgreementClicked(v) }
        findViewById<TextView>(R.id.tv_privacyAgreement).setOnClickListener { v -> onPrivacyAgreementClicked(v) }
    }

    fun setUserListShown(shown: Boolean) {
        userListShown = shown
    }

    fun installUpdate() {
        // From API 26 onward, installing packages needs a per-app permission. Without it, the
        // system settings page for this package opens with request code DEFAULT_DELAY and no
        // update check starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (activity.packageManager.canRequestPackageInstalls()) {
                presenter.checkAppUpdate()
            } else {
                val uri = Uri.parse("package:${activity.applicationContext.packageName}")
                val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, uri)
                activity.startActivityForResult(intent, DEFAULT_DELAY)
            }
        } else {
            presenter.checkAppUpdate()
        }
    }

    fun setupLogoEasterEgg() {
        // Shifts the tap history left and appends the current uptime. For example, taps at 100,
        // 400, 700 and 1000 give tapTimes[0] = 100, which is at least 1000 - 1000 = 0, so the
        // screen opens. The reset means the next tap starts a fresh count.
        System.arraycopy(tapTimes, 1, tapTimes, 0, tapTimes.size - 1)
        tapTimes[tapTimes.size - 1] = SystemClock.uptimeMillis()
        if (tapTimes[0] >= SystemClock.uptimeMillis() - tapIntervalMillis) {
            tapTimes = LongArray(maxTapCount)
            openActivity(SetBaseurlAct::class.java)
        }
    }

    fun toggleUserList() {
        if (!userListShown) {
            // Loads the saved accounts for the current client number. An empty result shows a
            // notice and returns, leaving userListShown and the arrow unchanged.
            val list = org.litepal.LitePal
                .where("clientno = ?", SupplierUrls.instance.getClientNo().toString())
                .find(LoginUser::class.java)
            if (CollectionUtils.isListEmpty(list)) {
                ToastUtil.showNotice("未找到登录历史")
                return
            }
            findViewById<RecyclerView>(R.id.rcv_user).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.rl_pass).visibility = View.GONE
            findViewById<LoginButton>(R.id.btn_login).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_checkPhone).visibility = View.GONE
            userAdapter!!.setList(list)
        } else {
            findViewById<RecyclerView>(R.id.rcv_user).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_pass).visibility = View.VISIBLE
            findViewById<LoginButton>(R.id.btn_login).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_checkPhone).visibility = View.VISIBLE
        }
        // The state is flipped only after a successful show or a hide. The arrow then rotates up
        // when the list is showing and down when it is hidden.
        userListShown = !userListShown
        val animRes = if (userListShown) R.anim.rotate_anim_up else R.anim.rotate_anim_down
        val anim = AnimationUtils.loadAnimation(activity, animRes)
        anim.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.iv_moreUser).startAnimation(anim)
    }

    fun setupUserList() {
        // Gives the history list a vertical layout with 5-unit item decoration.
        RecyclerLayouts.setBaseVertical(activity, findViewById(R.id.rcv_user))
        RecyclerLayouts.setItemDecoration(findViewById(R.id.rcv_user), 5, 5, 0, 0)
        val ll = ArrayList<LoginUser>()
        // The adapter starts with an empty list, and toggleUserList fills it on each opening.
        userAdapter = object : QuickAdapter<LoginUser, BaseViewHolder>(R.layout.item_login_user, ll) {
            override fun convert(holder: BaseViewHolder, user: LoginUser) {
                holder.setText(R.id.tv_userName, user.userName)
                holder.setText(R.id.tv_branchName, user.branchName)
                holder.getView<ImageView>(R.id.iv_delete).setOnClickListener {
                    // Removes the matching rows for this client number and account name, then
                    // drops the item from the adapter. The list stays open even when it becomes
                    // empty.
                    org.litepal.LitePal.deleteAll(
                        LoginUser::class.java,
                        "clientNo = ? and userName = ?",
                        SupplierUrls.instance.getClientNo().toString(),
                        user.userName
                    )
                    userAdapter!!.remove(user)
                }
                // Repeats the hide branch of toggleUserList inline, setting the flag directly
                // instead of toggling it. It then fills in the chosen account and password and
                // puts the cursor at the end of the account.
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    setUserListShown(false)
                    val anim = AnimationUtils.loadAnimation(activity, R.anim.rotate_anim_down)
                    anim.interpolator = LinearInterpolator()
                    findViewById<ImageView>(R.id.iv_moreUser).startAnimation(anim)
                    findViewById<RecyclerView>(R.id.rcv_user).visibility = View.GONE
                    findViewById<RelativeLayout>(R.id.rl_pass).visibility = View.VISIBLE
                    findViewById<LoginButton>(R.id.btn_login).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.ll_checkPhone).visibility = View.VISIBLE
                    findViewById<EditText>(R.id.et_user).setText(user.userName)
                    findViewById<EditText>(R.id.et_user).setSelection(findViewById<EditText>(R.id.et_user).text.length)
                    findViewById<EditText>(R.id.et_pass).setText(user.userPass)
                }
            }
        }
        findViewById<RecyclerView>(R.id.rcv_user).adapter = userAdapter
    }
    // endregion

    // region  返回键
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A second press within 2500 ms of the first exits the app and then ends the process with
        // status 0. Otherwise it shows a tip and records the press time.
        if (System.currentTimeMillis() - lastBackPressTime <= 2500) {
            AppManager.getInstance().exitApp()
            exitProcess(0)
        } else {
            ToastUtil.showTip("再按一次退出")
            lastBackPressTime = System.currentTimeMillis()
        }
    }
    // endregion
}
