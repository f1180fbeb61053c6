/*
 * Launch screen that chooses where to go next. If the launch URI has no "username" parameter that
 * decrypts, it loads an ad image after 500 ms. After another 1000 ms it resumes the saved login or
 * opens the login screen. If the parameter decrypts, it closes open login and main screens and
 * routes by the users stored for the current client. The LoginView callbacks showLoading and
 * onUrlLogin pick the next screen, and both finish this activity.
 */
package com.bradavia.bbl.mvp.about_login.welcome

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.ImageView
import app.common.AesCipher
import app.common.AppManager
import app.common.Logger
import app.common.SharedPrefs
import app.common.StringUtils
import app.login3.LoginPresenter
import app.login3.LoginView
import app.net.SupplierUrls
import app.session.StatusChecker
import com.bumptech.glide.Glide
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.LoginUser
import com.bradavia.bbl.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.main.MainAct
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.litepal.LitePal
import com.bradavia.bbl.R.id.iv_welcome
import toast.ToastUtil

class WelcomeAct : BaseMvpActivity<LoginView, LoginPresenter>(), LoginView {
    override fun getLayoutId(): Int {
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);

        return R.layout.act_login_welcome;
    }


    override fun createPresenter(): LoginPresenter {

        return LoginPresenter(this);

    }

    override fun initData(savedInstanceState: Bundle?) {

        val uri: Uri? = intent.data;
        var urlUsername = "";
        // Any exception is caught and leaves urlUsername empty, which selects the normal start
        // path. This covers a missing URI or parameter, where the !! throws, and a decryption
        // error.
        try {

            //解密 username 参数
            urlUsername = AesCipher.decrypt( uri?.getQueryParameter("username")!!);

        } catch (e: java.lang.Exception) {
            e.printStackTrace();
        }

        if (StringUtils.isBlank(urlUsername)) {

            // Both delayed steps are posted through the handler field, so onDestroy can cancel
            // them.
            handler.postDelayed(Runnable {
                Logger.info("启动页广告图片地址---" + SupplierUrls.getAdPicUrl())
                Glide.with(activity2).load(SupplierUrls.getAdPicUrl()).placeholder(R.mipmap.welcome).error(R.mipmap.welcome).skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE).into(findViewById<ImageView>(iv_welcome));
                handler.postDelayed(Runnable {

                    val username = SharedPrefs.instance.getString("username");


                    // The saved login is resumed only when loginState is true and a username is
                    // stored.
                    if (!(SharedPrefs.instance.getBoolean("loginState") &&   !StringUtils.isBlank(username))) {
                        openActivity(LoginAct::class.java);
                        finish();
                        return@Runnable
                    }


                        // loginType 1 checks the account, the path commented as face recognition.
                        // Any other value, including the default 0, needs a saved password, or the
                        // login screen opens.
                        var loginType: Int =
                            SharedPrefs.instance.getIntOr("loginType", 0)
                        if (loginType == 1) {
                            //人脸识别登录
                            presenter.checkAccount(username);

                        } else {
                            var pass: String = SharedPrefs.instance.getString("pass");
                            if (!StringUtils.isBlank(pass)) presenter.login(username, pass);
                            else {
                                openActivity(LoginAct::class.java);
                                finish();
                            }


                        }
                }, 1000);
            }, 500);

        } else {
            Logger.info("urlUsername",urlUsername);
            openWithUrlUsername(urlUsername);
        }
    }

    override fun showLoading(isSuccessful:Boolean) {
        // A true flag opens the main screen and false opens the login screen.
        if (isSuccessful) openActivity(MainAct::class.java)
        else openActivity(LoginAct::class.java);
        finish();
    }

    override fun onUrlLogin(type: Int, urlUsername:String , urlUserPass:String ) {

        // Type 1 opens the main screen. Type 2 opens login prefilled with the name and password
        // and marked with isUrlOpen. Type 3 opens the phone check with the name as "tel" and
        // jumpType "2". Any other value only finishes.
        when (type) {

            1 -> {
                openActivity(MainAct::class.java);
            }

            2 -> {

                    var bundle = Bundle();
                    bundle.putString("username",urlUsername);
                    bundle.putString("pass",urlUserPass);
                    bundle.putBoolean("isUrlOpen",true);

                    openActivity(LoginAct::class.java, bundle);


            }

            3 -> {



                var bundle = Bundle();
                bundle.putString("tel",urlUsername);
                bundle.putString("jumpType","2");

                openActivity(CheckPhoneAct::class.java, bundle);
            }

        }

        finish();

    }

    private var lastBackPressTime: Long = 0

    private val handler = Handler()

    /**
     * A first press, or one more than 2500 ms after the last, only shows a hint and records the
     * time. A second press within 2500 ms exits the app and ends the process.
     */
    override fun onBackPressed() {
        if (System.currentTimeMillis() - lastBackPressTime > 2500) {
            ToastUtil.show("再按一次退出");
            lastBackPressTime = System.currentTimeMillis();
        } else {
            AppManager.getInstance().exitApp();
            System.exit(0);
        }
    }

    override fun onDestroy() {
        // Removes every pending callback posted through handler.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    fun openWithUrlUsername(urlUsername :String) {
        AppManager.getInstance().finishActivityByClass(LoginAct::class.java)
        AppManager.getInstance().finishActivityByClass(MainAct::class.java)
        Handler().postDelayed(Runnable {
            Logger.info("启动页广告图片地址---" + SupplierUrls.getAdPicUrl())
            Glide.with(activity2).load(SupplierUrls.getAdPicUrl())
                .placeholder(R.mipmap.welcome).error(R.mipmap.welcome).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(findViewById<ImageView>(iv_welcome))

            Handler().postDelayed(Runnable {
                // Users stored under the current client number decide the route. Exactly one
                // stored user with the URL name logs in with its stored password. Otherwise, when
                // StatusChecker reports no status, login opens prefilled. Failing that, saved
                // credentials matching the URL name log in, and any other case checks the URL
                // account.
                var list:List<LoginUser> = LitePal.where("clientno = ?",
                    SupplierUrls.getClientNo().toString()).find(LoginUser::class.java);



                //if  APP当前账号与 SameClickAccount 相同，则直接调用登陆### 只保持 SameClickAccount APP退出状态不变###
                if (list.size == 1  &&  list.first().userName == urlUsername) {

                    var username = list.first().userName;
                    var pass = list.first().userPass;

                    presenter.login(username, pass);

                }else if (!StatusChecker.isStatusSet()) {
                    // If the name is stored more than once, findLast takes the last entry; with no
                    // match, login opens without a password.
                    var user: LoginUser? = list.findLast { it.userName == urlUsername };
                    when {
                        user != null -> onUrlLogin(2,
                            urlUsername, user.userPass);
                        else -> onUrlLogin(2, urlUsername);
                    }
                } else {
                    var username:String = SharedPrefs.instance.getString("username");
                    var pass:String = SharedPrefs.instance.getString("pass");

                        when {

                            // Both saved fields must be non-blank and the saved name must equal
                            // the URL name; otherwise only the URL name is checked.
                            !StringUtils.isBlank(username)   && !StringUtils.isBlank(pass)   && urlUsername == username ->
                                presenter.login(username, pass);
                            else -> presenter.checkAccount(urlUsername);
                        }
                }
            }, 1000);
        }, 500);
    }




}
