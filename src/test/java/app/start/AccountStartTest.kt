/*
 * Covers the start-up account flows, each driven through AppDriver against a BackendServer:
 * pointing the app at another server, password login, saved login, the agreements dialog, logout
 * and an expired session. Results are read from shared preferences, LitePal tables and the
 * backend's session map, so each flow is checked in stored state as well as on screen.
 */
package app.start

import android.view.View
import android.widget.TextView
import app.common.SharedPrefs
import app.net.SupplierUrls
import backend.BackendServer
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Admin
import com.bradavia.bbl.bean.LoginUser
import com.bradavia.bbl.mvp.about_login.agreement.AgreementAct
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import com.bradavia.bbl.mvp.about_login.set_base_url.SetBaseurlAct
import com.bradavia.bbl.mvp.main.MainAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account jobs of the start: server address, login, saved login, agreements, logout and expiry. */
@RunWith(RobolectricTestRunner::class)
class AccountStartTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun setServerAddressSendsRequestsThere() {
        val login = app.launch()
        app.acceptAgreements()
        // Four taps on the logo open the server-address screen.
        repeat(4) { app.tap(app.screen.findViewById<View>(R.id.iv_logo)!!) }
        assertTrue(app.follow() is SetBaseurlAct)
        // An empty address is not saved.
        app.type(R.id.et_baseUrl, "")
        app.click(R.id.btn_sure)
        // The saved baseurl still equals the test backend's address, so the empty entry was not
        // stored.
        assertEquals(app.server.address(), SharedPrefs.instance.getString("baseurl"))

        // A second backend shows that requests follow the new address. It is stopped in finally so
        // that a failed assertion does not leave it running.
        val other = BackendServer().start()
        try {
            app.screen = login
            repeat(4) { app.tap(app.screen.findViewById<View>(R.id.iv_logo)!!) }
            app.follow()
            app.type(R.id.et_baseUrl, "http://" + other.address())
            app.click(R.id.btn_sure)
            // The typed address gains a trailing slash when read back as the base URL.
            assertEquals("http://" + other.address() + "/", SupplierUrls.getBaseUrl())
            app.screen = login
            app.login("13800000001", "shop2026")
            assertTrue(app.follow() is MainAct)
            // One session on the second server and none on the first show that login went only to
            // the new address.
            assertEquals(1, other.sessions.size)
            assertTrue(app.server.sessions.isEmpty())
        } finally {
            other.stop()
        }
    }

    @Test
    fun loginWithPasswordOpensMainAndStoresTheAccount() {
        app.launch()
        app.acceptAgreements()
        // An empty account is refused with a toast.
        app.login("", "shop2026")
        assertEquals("请输入账号", app.lastToast())
        app.login("13800000001", "wrong")
        assertTrue(app.waitUntil({ app.lastToast() == "密码错误" }))
        // A wrong password starts no activity and opens no session.
        assertNull(shadowOf(app.screen).nextStartedActivity)
        assertTrue(app.server.sessions.isEmpty())

        app.login("13800000001", "shop2026")
        assertTrue(app.follow() is MainAct)
        // The token saved in preferences is the backend's only session key.
        val token = app.server.sessions.keys.single()
        assertEquals(token, SharedPrefs.instance.getString("token"))
        // Login also stores the dbBranchNo setting, the store's branch in the Admin table and the
        // user name in LoginUser.
        assertEquals("DC01", SharedPrefs.instance.getString("dbBranchNo"))
        assertEquals("BR001", LitePal.findFirst(Admin::class.java).getBranchNo())
        assertEquals("13800000001", LitePal.findFirst(LoginUser::class.java).userName)
    }

    @Test
    fun savedLoginGoesStraightToMain() {
        app.loginToMain()
        // Launching again goes straight to MainAct. Two sessions on the backend mean the saved
        // login opened a new one rather than reusing the first.
        assertTrue(app.launch() is MainAct)
        assertEquals(2, app.server.sessions.size)
    }

    @Test
    fun agreementsShowTheServerTextAndRefusingCloses() {
        val login = app.launch()
        assertTrue(app.waitUntil({ app.dialogTexts().contains("用户协议：本应用为门店订货服务，使用前请阅读本协议。") }))
        app.click(R.id.tv_userAgreement)
        assertTrue(app.follow() is AgreementAct)
        // The agreement screen loads the same text from the server.
        app.waitUntil({ app.texts().contains("用户协议：本应用为门店订货服务，使用前请阅读本协议。") })
        assertEquals("用户协议：本应用为门店订货服务，使用前请阅读本协议。", app.screen.findViewById<TextView>(R.id.tv_content)!!.text.toString())
        app.screen = login
        // Refusing takes two steps, and the login screen finishes.
        app.clickText("不同意")
        app.clickText("拒绝协议")
        assertTrue(login.isFinishing)
    }

    @Test
    fun logoutAndExpiredLoginReturnToLogin() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.ll_loginOut)
        app.clickText("确定")
        assertTrue(app.follow() is LoginAct)
        // Logout clears the loginState flag.
        assertFalse(SharedPrefs.instance.getBoolean("loginState"))

        app.login("13800000001", "shop2026")
        app.follow()
        // Once the backend expires every session, the next request from the Mine tab brings up the
        // re-login dialog.
        app.server.expireSessions()
        app.click(R.id.ll_mine)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("登录失效，请重新登录") }))
        app.clickText("确定")
        assertTrue(app.follow() is LoginAct)
    }
}
