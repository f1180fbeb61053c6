package com.bradavia.bbl.mvp.mine.exchange

import android.view.View
import app.session.AppState
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.settlement.pay.PayAct
import com.bradavia.bbl.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Exchange vouchers: Mine -> ExchangeAct lists the branch's vouchers and puts a voucher's goods in the cart. */
@RunWith(RobolectricTestRunner::class)
class ExchangeTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun voucherGoodsGoIntoTheCart() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.rl_exchange)
        assertTrue(app.follow() is ExchangeAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("方便面 五连包", "B2026120", "3", "2099-12-31")) }))
        app.clickText("加入购物车")
        assertTrue(app.waitUntil({ app.dialogTexts().contains("方便面 五连包") }))
        app.tap(app.row("方便面 五连包").findViewById<View>(R.id.iv_plus)!!)
        app.clickText("确定")
        assertTrue(app.waitUntil({ AppState.goodsByCategory["DC01"].orEmpty().any { it.itemNo == "G002" && it.count == 1.0 } }))
    }

    @Test
    fun voucherGoodsAreTakenOnTheVoucherAtCheckout() {
        val main = app.loginToMain()
        app.addFromVouchers("方便面 五连包", 4)
        assertTrue(app.checkout() is PayAct)
        // Three of the four on the voucher, one paid for.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("兑换", "¥12.5")) }))
        app.click(R.id.ll_exchange)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("方便面 五连包", "B2026120", "可乐 330ml", "B2026121")) }))
        // The cola voucher is taken in one of the cola's specs.
        app.tap(app.row("可乐 330ml").findViewById<View>(R.id.tv_detial)!!)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("子商品兑换", "可乐 330ml 单瓶", "可乐 330ml 整箱")) }))
        app.tap(app.row("可乐 330ml 整箱").findViewById<View>(R.id.iv_plus)!!)
        app.clickInPopup(R.id.tv_sure)
        // Back on the exchange popup under it.
        app.tap(ShadowDialog.getShownDialogs().last { it.isShowing }.findViewById<View>(R.id.tv_sure)!!)
        app.settle()
        assertTrue(app.payFromTheBalance() is WXPayEntryActivity)
        assertEquals(12.5, app.server.orders.last().get("sheetAmt").asDouble, 0.001)
        assertEquals(0.0, app.server.voucher("B2026120").get("couponsQnty").asDouble, 0.001)
        assertEquals(1.0, app.server.voucher("B2026121").get("couponsQnty").asDouble, 0.001)
        // None of the goods stay in the cart, those taken on vouchers neither.
        assertTrue(app.server.carts["13800000001"].orEmpty().keys.toString(), app.server.carts["13800000001"].orEmpty().isEmpty())

        // The vouchers used on the order, and those past their end.
        app.screen = main
        app.click(R.id.ll_mine)
        app.click(R.id.rl_exchange)
        assertTrue(app.follow() is ExchangeAct)
        app.clickText("已使用")
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("方便面 五连包", "可乐 330ml")) }))
        app.clickText("已过期")
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().contains("纯牛奶 250ml*24") && !app.texts().contains("方便面 五连包") }))
    }
}
