/*
 * Drives four account flows against the test backend through AppDriver: resetting a forgotten
 * password, the update check, choosing a location and editing the store address. Each flow is
 * checked both on screen, through toasts, dialogs and fields, and in what the backend or the local
 * stores recorded. Robolectric shadows set the install permission, the location permissions and a
 * simulated GPS fix before the screens that need them start.
 */
package app.start

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.widget.TextView
import app.session.AppState
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.location.LocationAct
import com.bradavia.bbl.mvp.about_login.location.SearchLocationAct
import com.bradavia.bbl.mvp.about_login.modify_address.ModifyAddressAct
import com.bradavia.bbl.mvp.about_login.modify_pass.ModifyPassAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.mine.about.AboutAppAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertNotEquals

/** Account jobs: reset the password, check for an update, pick the location, change the store address. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val app = AppDriver()
    /**
     * The seeded account's phone number. It is used to log in and as the key into the backend's
     * sent codes and account records.
     */
    private val phone = "13800000001"

    @After
    fun stop() = app.server.stop()

    @Test
    fun resetForgottenPasswordThenLogInWithIt() {
        // Kept so the test can return to the login screen once the reset screen finishes.
        val login = app.launch()
        app.acceptAgreements()
        app.type(R.id.et_user, phone)
        app.click(R.id.tv_forgetPass)
        assertTrue(app.follow() is ModifyPassAct)
        app.click(R.id.tv_getCode)
        // The backend records each sent code by phone, which is how the test reads the real code
        // later.
        assertTrue(app.waitUntil({ app.server.sentCodes.containsKey(phone) }))
        app.waitUntil(millis = 300)
        // A wrong code is tried first, with matching passwords, so only the code check can fail.
        app.type(R.id.et_code, "000000")
        app.type(R.id.et_pass1, "new2026")
        app.type(R.id.et_pass2, "new2026")
        app.click(R.id.bt_sure)
        assertEquals("验证码输入错误", app.lastToast())
        app.type(R.id.et_code, app.server.sentCodes.getValue(phone))
        // The right code now, but mismatched passwords.
        app.type(R.id.et_pass2, "other")
        app.click(R.id.bt_sure)
        assertEquals("两次密码输入不一致", app.lastToast())
        app.type(R.id.et_pass2, "new2026")
        app.click(R.id.bt_sure)
        // A successful reset finishes the screen. The new password is then read from the backend's
        // account record.
        assertTrue(app.waitUntil({ app.screen.isFinishing }))
        assertEquals("new2026", app.server.account(phone).get("password").asString)

        // Logging in with the new password shows that the backend accepted it.
        app.screen = login
        app.login(phone, "new2026")
        assertTrue(app.follow() is MainAct)
    }

    @Test
    fun updateCheckSaysCurrentOrOffersTheNewVersion() {
        // Lets the app request package installs under Robolectric so that the upgrade path can
        // run.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(true)
        app.launch()
        app.acceptAgreements()
        // With no newer version published, the check reports that the app is current.
        app.click(R.id.ll_updata)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("已经是最新版本啦~~~") }))
        app.clickText("确定")

        // Once a version is published on the backend, the same button offers that version and its
        // notes.
        app.server.publishVersion("9.2.0", "新增扫码下单")
        app.click(R.id.ll_updata)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("9.2.0", "新增扫码下单")) }))

        app.clickText("取消")
        // The same check is repeated from the About screen after login.
        app.login(phone, "shop2026")
        assertTrue(app.follow() is MainAct)
        app.click(R.id.ll_mine)
        app.click(R.id.tv_about)
        assertTrue(app.follow() is AboutAppAct)
        app.click(R.id.ll_updata)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("9.2.0", "新增扫码下单")) }))
        // The release downloads from the backend.
        app.clickText("升级")
        assertTrue(app.waitUntil({ app.server.requests.contains("app.apk") }))
        // Waits out the download, then requires that no failure toast appeared.
        app.waitUntil(millis = 500)
        assertNotEquals("更新下载失败", app.lastToast())
    }

    @Test
    fun pickTheStoreLocationFromTheDeviceFixOrASearch() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        // The GPS fix is set before the location screen opens, so the nearby places come from this
        // point.
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9146; longitude = 116.4111 })
        app.loginToMain()
        // The address form is opened directly with an empty Bundle, not through the Mine tab.
        app.open(ModifyAddressAct::class.java, Bundle())
        app.click(R.id.llLocationAddress)
        assertTrue(app.follow() is LocationAct)
        assertTrue(app.waitUntil({ app.texts().contains("王府井百货") }))
        app.click(R.id.ll_topRight)
        assertTrue(app.follow() is SearchLocationAct)
        app.type(R.id.et_search, "前门")
        assertTrue(app.waitUntil({ app.texts().contains("前门大街超市") }))
        app.clickText("前门大街超市")
        // Hands the searched place back to LocationAct, which then shows its address.
        app.returnToCaller()
        assertTrue(app.waitUntil({ app.texts().contains("前门大街88号") }))
        app.click(R.id.btnSure)
        assertTrue(app.screen.isFinishing)
        // Confirming finishes LocationAct and returns the place to the address form, whose fields
        // are then checked.
        app.returnToCaller()
        assertEquals("前门大街超市", app.screen.findViewById<TextView>(R.id.tvLocation)!!.text.toString())
        assertTrue(app.screen.findViewById<TextView>(R.id.etAddress)!!.text.contains("前门大街88号"))
    }

    @Test
    fun changeTheStoreAddress() {
        app.loginToMain()
        app.open(ModifyAddressAct::class.java, Bundle())
        app.type(R.id.etName, "王店长")
        // The address and the location are both cleared so the form has nothing to save.
        app.type(R.id.etAddress, "")
        app.screen.findViewById<TextView>(R.id.tvLocation)!!.text = ""
        app.click(R.id.btSure)
        // The empty address is refused with a toast.
        assertEquals("请填写收货地址", app.lastToast())
        app.type(R.id.etAddress, "新街2号")
        app.click(R.id.btSure)
        assertTrue(app.waitUntil({ app.screen.isFinishing }))
        // A successful save updates the backend account, the in-memory admin in AppState and the
        // Admin row stored with LitePal, all checked below.
        assertEquals("新街2号", app.server.account(phone).get("address").asString)
        assertEquals("王店长", app.server.account(phone).get("branchMan").asString)
        assertEquals("新街2号", AppState.admin.address)
        assertEquals("新街2号", LitePal.findFirst(com.bradavia.bbl.bean.Admin::class.java).address)
    }
}
