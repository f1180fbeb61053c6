/*
 * Covers the ways a new or unpaid order is paid outside the balance alone: WeChat's mini program
 * or app, Alipay, the bank page, the salesman's code and a scanned driver's code. The test plays
 * the outside side itself: miniProgramPageSentToWeChat reads the page the app asked for,
 * server.payNotice tells the backend the order is paid, and deliver(answerFromWeChat(...)) hands
 * WeChat's answer back to the app. cartToPayPopup gives the two-bottle order of 39.8 with the pay
 * popup open, and scanADriversPaymentCode the scanned code of SO202612150003 for 56.0. Settings
 * such as wxPayWay and tlPay are set on the server before the app logs in.
 */
package com.bradavia.bbl.wxapi

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.common.SharedPrefs
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import com.bradavia.bbl.mvp.mine.sheet_list.SheetListAct
import com.bradavia.bbl.mvp.settlement.again_pay.AgainPayAct
import com.bradavia.bbl.mvp.settlement.pay.PayAct
import com.bradavia.bbl.mvp.settlement.pay_scan.PayScanAct
import com.bradavia.bbl.mvp.settlement.webpay.WebPayAct
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanKitActivity
import com.huawei.hms.ml.scan.HmsScan
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelpay.PayReq
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Online pay of a new order: WeChat's mini program pays it (the test plays WeChat and its pay
 * service, which tells the backend), and its answer shows on the pay screen.
 */
@RunWith(RobolectricTestRunner::class)
class OnlinePayTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /** Two bottles of water in the cart, then PayAct's pay popup. */
    private fun cartToPayPopup() {
        app.loginToMain()
        app.addFromGoodsTab("矿泉水 550ml", 2)
        assertTrue(app.checkout() is PayAct)
        // The backend offers self pickup, so the delivery way is confirmed first.
        app.settle()
    }

    @Test
    fun payANewOrderInWeChatsMiniProgram() {
        app.installWeChat()
        cartToPayPopup()
        app.clickInPopup(R.id.ll_wechat)
        app.clickText("确认支付")
        // The app moves to WXEntryActivity, which is the screen that shows WeChat's answer later
        // in this test.
        assertTrue(app.follow() is WXEntryActivity)

        val order = app.server.orders.last()
        val sheetNo = order.get("sheetNo").asString
        // Submitting alone does not pay: the order stays unpaid until the pay notice.
        assertFalse(order.get("paid").asBoolean)
        val page = app.miniProgramPageSentToWeChat()
        // The page carries the platform, the branch's phone number, the sheet number and the 39.8
        // to pay; the page string is the failure message.
        assertTrue(page, page.startsWith("pages/pay/index?platform=1&username=13800000001&orderNo=$sheetNo&payAmt=39.8"))
        // The page's query is what the pay service reports to the backend.
        app.server.payNotice(page.substringAfter("?"))
        // errCode 0 is the WeChat SDK's success code; extMsg is the mini program's reply that the
        // app reads.
        app.deliver(app.answerFromWeChat(WXLaunchMiniProgram.Resp().apply { extMsg = "1"; errCode = 0 }))
        assertTrue(app.waitUntil({ app.dialogTexts().contains("支付成功") }))
        // order is the JsonObject fetched before the notice, so this passes only because the
        // server updates its stored order in place.
        assertTrue(order.get("paid").asBoolean)

        app.clickText("确定")
        app.click(R.id.bt_detail)
        assertTrue(app.follow() is SheetDetailAct)
        assertTrue(app.waitUntil({ app.texts().contains(sheetNo) }))
    }

    @Test
    fun payAnUnpaidOrderAgainFromTheBalance() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.rl_dfk)
        assertTrue(app.follow() is SheetListAct)
        assertTrue(app.waitUntil({ app.texts().contains("SO202612150003") }))
        app.tap(app.row("SO202612150003").findViewById<View>(R.id.ll_item)!!)
        assertTrue(app.follow() is SheetDetailAct)
        assertTrue(app.waitUntil({ app.texts().contains("SO202612150003") && !app.texts().contains("正在加载...") }))
        app.click(R.id.bt_againPay)
        assertTrue(app.follow() is AgainPayAct)
        // 56 is this order's amount; the 444 below is the starting 500 minus it.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("SO202612150003", "56")) }))
        app.click(R.id.tv_settlement)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("确认支付") }))
        assertTrue(app.payFromTheBalance() is WXPayEntryActivity)
        assertTrue(app.waitUntil({ app.texts().contains("SO202612150003") }))
        assertTrue(app.server.orders.first { it.get("sheetNo").asString == "SO202612150003" }.get("paid").asBoolean)
        assertEquals(444.0, app.server.account("13800000001").get("czAmt").asDouble, 0.001)
    }

    /** Mine's scan-pay scans a driver's payment code of the pay way, which opens the pay screen (WXEntryActivity). */
    private fun scanADriversPaymentCode(payWay: String) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Scan-pay shows on Mine when the hidden setting turns it on.
        SharedPrefs.instance.putBoolean2("scanPay", true)
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.ll_scanPay)
        assertTrue(app.follow() is ScanKitActivity)
        (app.screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RemoteView).onCameraDecoded(
            HmsScan("""{"payWay":"$payWay","sheetNo":"SO202612150003","payAmt":56.0,"type":"1"}""", HmsScan.QRCODE_SCAN_TYPE))
        // The scan screen's result goes back to Mine, which then opens the pay screen.
        app.returnToCaller()
        assertTrue(app.follow() is WXEntryActivity)
    }

    @Test
    fun scanADriversPaymentCodeAndPayItInWeChat() {
        app.installWeChat()
        scanADriversPaymentCode("WX")
        val page = app.miniProgramPageSentToWeChat()
        // The code's sheet number, amount and type pass into the page unchanged.
        assertTrue(page, page.contains("&orderNo=SO202612150003&payAmt=56.0&type=1&"))
        app.server.payNotice(page.substringAfter("?"))
        app.deliver(app.answerFromWeChat(WXLaunchMiniProgram.Resp().apply { extMsg = "1"; errCode = 0 }))
        assertTrue(app.waitUntil({ app.dialogTexts().contains("支付成功") }))
        assertTrue(app.server.orders.first { it.get("sheetNo").asString == "SO202612150003" }.get("paid").asBoolean)
    }

    @Test
    fun scanADriversPaymentCodeAndPayItInAlipay() {
        scanADriversPaymentCode("ZFB")
        // Alipay's mini program opens at the backend's pay page.
        var alipay: android.content.Intent? = null
        // nextStartedActivity hands each intent over once, so the poll keeps it in alipay when it
        // finds one.
        assertTrue(app.waitUntil({ alipay = shadowOf(app.screen).nextStartedActivity; alipay != null }))
        assertTrue(alipay!!.dataString, alipay!!.dataString!!.startsWith("alipays://platformapi/startapp?&page=pages/pay/index&appId=2021000000000001&query="))
    }

    @Test
    fun payANewOrderByTheSalesmansCode() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        cartToPayPopup()
        app.clickInPopup(R.id.ll_scan)
        app.clickText("确认支付")
        assertTrue(app.follow() is PayScanAct)
        // The salesman's code screen opens with the order already placed.
        assertTrue(app.texts().contains("下单成功"))
        // Unpaid until the salesman's code is paid; the salesman can be called.
        assertFalse(app.server.orders.last().get("paid").asBoolean)
        app.click(R.id.tvCall)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("13900000002") }))
        app.clickInPopup(R.id.tv_call)
        assertEquals("tel:13900000002", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun aNewOrderLeftUnpaidInAlipayStaysUnpaid() {
        cartToPayPopup()
        app.clickInPopup(R.id.ll_alipay)
        app.clickText("确认支付")
        assertTrue(app.follow() is WXPayEntryActivity)
        // Alipay is outside: its stand-in answers that the payment was left.
        assertTrue(app.waitUntil({ app.dialogTexts().contains("支付失败") }))
        // The app asked the backend for the online pay parameters before Alipay's payment was
        // tried.
        assertTrue(app.server.requests.contains("getOnlinePayParameters.do"))
        assertFalse(app.server.orders.last().get("paid").asBoolean)
    }

    @Test
    fun aNewOrderPaidInTheWeChatAppGoesToWeChatWithItsPayRequest() {
        // The admin sets WeChat pay to go through the WeChat app rather than the mini program.
        app.server.commonSetting().addProperty("wxPayWay", "0")
        app.installWeChat()
        cartToPayPopup()
        app.clickInPopup(R.id.ll_wechat)
        app.clickText("确认支付")
        assertTrue(app.follow() is WXPayEntryActivity)
        val sheetNo = app.server.orders.last().get("sheetNo").asString
        val sent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // The pay request goes to the WeChat app's package rather than to the mini program.
        assertEquals("com.tencent.mm", sent.component!!.packageName)
        // fromBundle rebuilds the PayReq from the intent's extras as the WeChat SDK wrote them.
        val request = PayReq().apply { fromBundle(sent.extras) }
        // The prepay id the server returns is "wx" plus the sheet number, which ties the request
        // to the new order.
        assertEquals(listOf("wx0000000000000001", "wx$sheetNo", "Sign=WXPay"), listOf(request.appId, request.prepayId, request.packageValue))
    }

    @Test
    fun aNewOrderPaidAtTheBankOpensItsPayPage() {
        app.server.commonSetting().addProperty("tlPay", "1")
        cartToPayPopup()
        app.clickInPopup(R.id.ll_ccb)
        app.clickText("确认支付")
        // Two follows: the app passes through WXPayEntryActivity, which then opens WebPayAct.
        assertTrue(app.follow() is WXPayEntryActivity)
        assertTrue(app.follow() is WebPayAct)
        val sheetNo = app.server.orders.last().get("sheetNo").asString
        val page = shadowOf(app.screen.findViewById<WebView>(R.id.wv_pay)).lastLoadedUrl
        // The WebView loads the backend's bank pay page with the order and its 39.8.
        assertEquals("http://${app.server.address()}/supplyapp/b2bCcbPay/index.html?orderNo=$sheetNo&payAmt=39.8", page)
    }

    @Test
    fun theBalanceTakesItsPartAndTheMiniProgramTheRest() {
        // The branch has 20 left of its balance.
        app.server.account("13800000001").apply { addProperty("czAmt", 20.0); addProperty("availableAccAmt", 20.0) }
        app.installWeChat()
        cartToPayPopup()
        app.clickInPopup(R.id.ll_wechat)
        app.clickInPopup(R.id.ll_balance)
        // With the balance added to WeChat, the popup shows the 20.0 that the balance covers.
        assertTrue(app.waitUntil({ app.dialogTexts().contains("20.0") }))
        app.clickText("确认支付")
        assertTrue(app.follow() is WXEntryActivity)
        val order = app.server.orders.last()
        // The balance part is taken at submit: all 20 of the available balance is used.
        assertEquals(0.0, app.server.account("13800000001").get("availableAccAmt").asDouble, 0.001)
        val page = app.miniProgramPageSentToWeChat()
        // The mini program is asked only for the rest: 39.8 − 20 = 19.8.
        assertTrue(page, page.contains("&orderNo=${order.get("sheetNo").asString}&payAmt=19.8&"))
        app.server.payNotice(page.substringAfter("?"))
        // The notice alone marks the order paid; no WeChat answer is delivered in this test.
        assertTrue(order.get("paid").asBoolean)
    }
}
