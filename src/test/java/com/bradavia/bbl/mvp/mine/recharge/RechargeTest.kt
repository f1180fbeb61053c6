/*
 * Opens recharge from the home page by calling the web page's JavaScript bridge directly. It picks
 * a plan and pays through WeChat's mini program, with WeChat installed by the driver. The test
 * reads the mini program page the app sent and passes its query to the server's payNotice. It then
 * delivers WeChat's success answer back to the app and checks that the balance page shows the
 * raised balance and the recharge flow.
 */
package com.bradavia.bbl.mvp.mine.recharge

import android.webkit.WebView
import app.home.HomeFragment
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.balance.BalanceAct
import com.bradavia.bbl.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Recharge from the home page: a plan paid in WeChat's mini program raises the balance by its amount. */
@RunWith(RobolectricTestRunner::class)
class RechargeTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun aPaidRechargePlanRaisesTheBalance() {
        // Before login, so the app finds WeChat installed when it pays.
        app.installWeChat()
        val main = app.loginToMain()
        (shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("jsObj") as HomeFragment.JsBridge)
            .toActivity(1, "5", "门店充值")
        assertTrue(app.follow() is RechargeAct)
        // The plan pays 500 for 550 of balance.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("500", "550.0余额", "¥500.0", "1120.0余额")) }))
        app.clickText("550.0余额")
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("¥500", "充值550余额")) }))
        app.clickInPopup(R.id.bt_wxpay)
        assertTrue(app.follow() is WXEntryActivity)

        val page = app.miniProgramPageSentToWeChat()
        // The page itself is the failure message, to show which query was sent.
        assertTrue(page, page.contains("?platform=1&payType=CZ&username=13800000001&pay_amt=500.0&branch_no=BR001&dc_branch_no=DC01&recharge_id=RC01"))
        // The server takes the query as the payment notice, with pay_amt 500.0 and recharge_id
        // RC01.
        app.server.payNotice(page.substringAfter("?"))
        app.deliver(app.answerFromWeChat(WXLaunchMiniProgram.Resp().apply { extMsg = "1"; errCode = 0 }))
        assertTrue(app.waitUntil({ app.dialogTexts().contains("支付成功") }))
        app.clickText("确定")
        app.click(R.id.bt_toMain)
        assertTrue(app.follow() is BalanceAct)
        // The flow is +550.0, the plan's balance, not the 500 paid.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("1050", "门店充值", "+550.0")) }))
    }
}
