package app.start

import android.content.pm.PackageInfo
import android.content.pm.Signature
import app.common.SharedPrefs
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.check_phone.CheckPhoneAct
import com.bradavia.bbl.mvp.about_login.register_wx.RegisterWxAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * WeChat login (the build for clientNo 3): the mini program that WeChat opens hands the user's
 * phone back to WXEntryActivity, which logs in, or registers a phone the backend does not know.
 */
@RunWith(RobolectricTestRunner::class)
class WeChatLoginTest {
    private val app = AppDriver()
    private val application = RuntimeEnvironment.getApplication()

    @After
    fun stop() = app.server.stop()

    @Before
    fun wechatBuild() {
        SharedPrefs.instance.putInt2("clientNo", 3)
        // The device has WeChat, signed with the certificate that the WeChat SDK checks for.
        shadowOf(application.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature(WECHAT_CERTIFICATE))
        })
    }

    /** Taps the WeChat icon; WeChat's mini program answers with the user's phone, as WeChat delivers it. */
    private fun logInWithWeChat(phone: String) {
        app.launch()
        app.acceptAgreements()
        app.click(R.id.ivLoginwx)
        assertTrue(app.waitUntil({ app.server.requests.contains("getAppIdInfo.do") }))
        app.waitUntil(millis = 300)
        MMessageActV2.send(application, MMessageActV2.Args().apply {
            targetPkgName = application.packageName
            token = "com.tencent.mm.openapi.token"
            content = "weixin://sendresp?appid=wx0000000000000001"
            bundle = android.os.Bundle().also {
                WXLaunchMiniProgram.Resp().apply { extMsg = phone; errCode = 0 }.toBundle(it)
            }
        })
        // WeChat marks the intents it sends to an app's entry activity with its token.
        val answer = shadowOf(application).nextStartedActivity.putExtra("wx_token_key", "com.tencent.mm.openapi.token")
        assertEquals(ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM, answer.getIntExtra("_wxapi_command_type", 0))
        assertTrue(app.start(answer) is WXEntryActivity)
    }

    @Test
    fun knownPhoneOpensTheMainScreen() {
        logInWithWeChat("13800000001")
        assertTrue(app.follow() is MainAct)
        assertEquals("13800000001", SharedPrefs.instance.getString("username"))
    }

    @Test
    fun unknownPhoneRegistersOnTheWeChatForm() {
        val phone = "13900000003"
        logInWithWeChat(phone)
        assertTrue(app.follow() is CheckPhoneAct)
        app.click(R.id.tv_getCode)
        assertTrue(app.waitUntil({ app.server.sentCodes.containsKey(phone) }))
        app.waitUntil(millis = 300)
        app.type(R.id.et_code, app.server.sentCodes.getValue(phone))
        app.click(R.id.bt_sure)
        assertTrue(app.follow() is RegisterWxAct)
        app.click(R.id.llArea)
        assertEquals("请先选择城市", app.lastToast())
        app.click(R.id.llCity)
        app.clickText("北京市")
        app.click(R.id.llArea)
        app.clickText("东城区")
        app.click(R.id.llType)
        app.clickText("商铺")
        app.type(R.id.etBranchName, "微信便利店")
        app.click(R.id.btSure)
        assertEquals("请填写收货人姓名", app.lastToast())
        app.type(R.id.etName, "赵店长")
        app.type(R.id.etAddress, "东四大街8号")
        app.click(R.id.btSure)
        assertTrue(app.follow() is MainAct)
        val account = app.server.account(phone)
        assertEquals(listOf("微信便利店", "赵店长", "0101", "东四大街8号"),
            listOf("branchName", "branchMan", "areaNo", "address").map { account.get(it).asString })
    }

    companion object {
        const val WECHAT_CERTIFICATE = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
    }
}
