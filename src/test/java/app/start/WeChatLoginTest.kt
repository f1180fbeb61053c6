/*
 * Drives WeChat login and the registrations that branch from it. Each test gets a fresh AppDriver,
 * and @Before sets clientNo 3 and installs WeChat before anything launches. logInWithWeChat taps
 * the WeChat icon and waits for getAppIdInfo.do. It then builds the answer the WeChat SDK would
 * deliver and starts WXEntryActivity from it, as from outside the app. A known phone lands on
 * MainAct. An unknown one goes through CheckPhoneAct to RegisterWxAct, whose form fields end up in
 * the server's account.
 */
package app.start

import app.common.SharedPrefs
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.bbl.mvp.about_login.register_wx.RegisterWxAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * WeChat login (the build for clientNo 3): the mini program that WeChat opens hands the user's
 * phone back to WXEntryActivity, which logs in, or registers a phone the backend does not know.
 */
@RunWith(RobolectricTestRunner::class)
class WeChatLoginTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Before
    fun wechatBuild() {
        // AppDriver is built with the test instance and resets SharedPrefs before @Before runs, so
        // this value survives into the launch.
        SharedPrefs.instance.putInt2("clientNo", 3)
        // Installs the package with the certificate the SDK checks, plus the provider that records
        // mini program requests.
        app.installWeChat()
    }

    /** Taps the WeChat icon; WeChat's mini program answers with the user's phone, as WeChat delivers it. */
    private fun logInWithWeChat(phone: String) {
        app.launch()
        app.acceptAgreements()
        app.click(R.id.ivLoginwx)
        assertTrue(app.waitUntil({ app.server.requests.contains("getAppIdInfo.do") }))
        // Gives the app time to act on the app-id response before WeChat answers.
        app.waitUntil(millis = 300)
        val answer = app.answerFromWeChat(WXLaunchMiniProgram.Resp().apply { extMsg = phone; errCode = 0 })
        // The command type extra shows the intent is the answer to a mini program launch.
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, answer.getIntExtra("_wxapi_command_type", 0))
        // start builds the activity without pushing a caller, so follow takes the screen
        // WXEntryActivity opens.
        assertTrue(app.start(answer) is WXEntryActivity)
    }

    @Test
    fun knownPhoneOpensTheMainScreen() {
        logInWithWeChat("13800000001")
        assertTrue(app.follow() is MainAct)
        // The login stores the phone as the saved username.
        assertEquals("13800000001", SharedPrefs.instance.getString("username"))
    }

    /** On CheckPhoneAct: the code texted to the phone verifies it, and the WeChat form opens. */
    private fun verifyPhone(phone: String) {
        app.click(R.id.tv_getCode)
        assertTrue(app.waitUntil({ app.server.sentCodes.containsKey(phone) }))
        // Expects the phone field to hold the phone already; after WeChat login nothing types it
        // here.
        app.waitUntil(millis = 300)
        app.type(R.id.et_code, app.server.sentCodes.getValue(phone))
        app.click(R.id.bt_sure)
        assertTrue(app.follow() is RegisterWxAct)
    }

    @Test
    fun registerFromLoginVerifiesThePhoneFirst() {
        val phone = "13900000004"
        app.launch()
        app.acceptAgreements()
        app.clickText("注册")
        assertTrue(app.follow() is CheckPhoneAct)
        app.type(R.id.et_tel, phone)
        verifyPhone(phone)
        // The WeChat form shows the phone that was verified.
        assertTrue(app.texts().contains(phone))
    }

    @Test
    fun unknownPhoneRegistersOnTheWeChatForm() {
        val phone = "13900000003"
        logInWithWeChat(phone)
        assertTrue(app.follow() is CheckPhoneAct)
        verifyPhone(phone)
        app.click(R.id.llArea)
        // An area can't be picked before a city.
        assertEquals("请先选择城市", app.lastToast())
        app.click(R.id.llCity)
        app.clickText("北京市")
        app.click(R.id.llArea)
        app.clickText("东城区")
        app.click(R.id.llType)
        app.clickText("商铺")
        app.type(R.id.etBranchName, "微信便利店")
        app.click(R.id.btSure)
        // Submitting without a name yields this toast.
        assertEquals("请填写收货人姓名", app.lastToast())
        app.type(R.id.etName, "赵店长")
        app.type(R.id.etAddress, "东四大街8号")
        app.click(R.id.btSure)
        assertTrue(app.follow() is MainAct)
        // The server's account for the new phone; the expected values pair up by position with the
        // keys below.
        val account = app.server.account(phone)
        assertEquals(listOf("微信便利店", "赵店长", "0101", "东四大街8号"),
            listOf("branchName", "branchMan", "areaNo", "address").map { account.get(it).asString })
    }
}
