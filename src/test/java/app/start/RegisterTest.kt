/*
 * Drives a store registration from the first start through AppDriver. Camera permission, a GPS fix
 * and the camera app are set up before launch. The flow checks the phone with a wrong SMS code and
 * then with the code the server recorded. On RegisterAct it submits an incomplete form to see each
 * missing field's toast, fills in area and location on screens whose results come back through
 * returnToCaller, and takes a licence photo. It ends by comparing the server's only registration
 * record with what was entered.
 */
package app.start

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.bbl.mvp.about_login.location.LocationAct
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import com.bradavia.bbl.mvp.about_login.register.RegisterAct
import com.bradavia.bbl.mvp.about_login.select_area.SelectAreaActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Register a store: phone checked by SMS code, the form with area, location and licence photo. */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    private val app = AppDriver()
    private val phone = "13900000002"

    @After
    fun stop() = app.server.stop()

    @Test
    fun registerAStoreAfterTheSmsCode() {
        val application = RuntimeEnvironment.getApplication()
        // Granted before launch, so the app's camera permission check passes without asking.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9146; longitude = 116.4111 })
        // Installed before launch, so the capture intent resolves and the media store's inserts
        // land in DeviceCamera's files.
        DeviceCamera.install()
        app.launch()
        app.acceptAgreements()
        app.click(R.id.tv_register)
        assertTrue(app.follow() is CheckPhoneAct)
        app.type(R.id.et_tel, phone)
        app.click(R.id.tv_getCode)
        assertTrue(app.waitUntil({ app.server.sentCodes.containsKey(phone) }))
        // Gives the app time to handle the code response before the code field is typed.
        app.waitUntil(millis = 300)
        // The toast below only appears if this code differs from the one the server sent.
        app.type(R.id.et_code, "000000")
        app.click(R.id.bt_sure)
        assertEquals("验证码输入错误", app.lastToast())
        app.type(R.id.et_code, app.server.sentCodes.getValue(phone))
        app.click(R.id.bt_sure)
        assertTrue(app.follow() is RegisterAct)
        assertTrue(app.waitUntil({ app.texts().contains("开户咨询：4000000000") }))

        app.type(R.id.etBranchName, "新开便利店")
        app.type(R.id.etName, "李店长")
        app.type(R.id.etPass, "store2026")
        app.click(R.id.btSure)
        // The area is checked before the licence, so this is the first missing field the form
        // reports.
        assertEquals("请选择区域", app.lastToast())
        app.click(R.id.llArea)
        assertTrue(app.follow() is SelectAreaActivity)
        assertTrue(app.waitUntil({ app.texts().contains("北京市") }))
        app.clickText("北京市")
        app.clickText("西城区")
        // Pops the caller that follow pushed, so SelectAreaActivity's result reaches RegisterAct.
        app.returnToCaller()
        app.click(R.id.llLocationAddress)
        assertTrue(app.follow() is LocationAct)
        assertTrue(app.waitUntil({ app.texts().contains("王府井百货") }))
        app.click(R.id.btnSure)
        app.returnToCaller()
        app.click(R.id.btSure)
        assertEquals("请上传营业执照", app.lastToast())

        app.click(R.id.ivLicense)
        app.clickText("拍照")
        // Lets the capture intent be started, so takePhoto finds it as the screen's next started
        // activity.
        app.waitUntil(millis = 500)
        DeviceCamera.takePhoto(app.screen)
        assertTrue(app.waitUntil({ app.server.uploads.isNotEmpty() }))
        app.waitUntil(millis = 500)
        app.click(R.id.btSure)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("注册成功，请等待审核") }))
        // single() fails if the server holds no registration or more than one.
        val registration = app.server.registrations.single()
        assertEquals(listOf(phone, "新开便利店", "李店长", "0102", "王府井百货"),
            listOf("phone", "branchName", "bossName", "branchClsno", "location").map { registration[it] })
        // The licence field must be the key of the only upload, which ties the form to the photo.
        assertEquals(app.server.uploads.keys.single(), registration["licensePic"])
        app.clickText("确定")
        assertTrue(app.follow() is LoginAct)
    }
}
