/*
 * Drives the path from the cart to a submitted order: goods are added, checkout opens PayAct, and
 * settle() and payFromTheBalance() finish the popup that pays. Assertions read both the screen and
 * the server's records: the last order, the account's czAmt, the cart and the vouchers. Each test
 * starts from login on its own driver and server, and settings the backend reports are changed on
 * the server before the app logs in. cartToPay() gives the two-bottle cart of 39.8 that several
 * tests start from.
 */
package com.bradavia.bbl.mvp.settlement.pay

import android.view.View
import android.widget.TextView
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.receipt.ReceiptAct
import com.bradavia.bbl.wxapi.WXPayEntryActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.bradavia.bbl.mvp.mine.sheet_list.SheetListAct
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct

/** Submit an order: Cart -> PayAct (invoice head, pay choice) -> saveOrder, paid from the balance. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun invoiceHeadChosenForTheOrder() {
        cartToPay()
        app.click(R.id.ll_receipt)
        assertTrue(app.follow() is ReceiptAct)
        app.click(R.id.ll_topRight)
        app.typeInPopup(R.id.et_taxpayer, "示例便利店")
        app.typeInPopup(R.id.et_taxNumber, "91110000MA000001")
        app.clickInPopup(R.id.tv_save)
        assertTrue(app.waitUntil({ app.texts().contains("示例便利店") }))
        app.click(R.id.bt_sure)
        // Pressing sure before any head is picked only shows a toast; the head just saved is not
        // selected by itself.
        assertEquals("请选择发票", app.lastToast())
        app.clickText("示例便利店")
        app.click(R.id.bt_sure)
        // returnToCaller hands ReceiptAct's result back to PayAct, where the chosen head then
        // shows.
        app.returnToCaller()
        assertEquals("示例便利店", app.screen.findViewById<TextView>(R.id.tv_receipt)!!.text.toString())
    }

    /** Two bottles of water in the cart, then PayAct. */
    private fun cartToPay() {
        app.loginToMain()
        app.addFromGoodsTab("矿泉水 550ml", 2)
        assertTrue(app.checkout() is PayAct)
    }

    @Test
    fun orderTheCartPaidFromTheBalance() {
        val main = app.loginToMain()
        app.addFromGoodsTab("矿泉水 550ml", 1)
        app.click(R.id.rl_cart)
        // The cart loads asynchronously, so the wait requires both the settle button and no
        // loading text.
        assertTrue(app.waitUntil({ app.texts().contains("去结算") && !app.texts().contains("正在加载...") }))
        // 19.9 is short of the 30 that normal-temperature goods must reach.
        app.clickText("去结算")
        assertEquals("您本次购物常温商品还差10.1元满足起送", app.lastToast())
        // One more bottle makes two, 39.8, which is over the 30 the toast counts toward.
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.iv_plus)!!)
        app.clickText("去结算")
        assertTrue(app.follow() is PayAct)
        // Two at the flash-sale price.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "19.9", "¥39.8")) }))

        // The backend offers self pickup, so the delivery way is confirmed first.
        app.settle()
        // The pay popup shows the 500.0 the account starts with; the 460.2 below is that minus the
        // 39.8 paid.
        assertTrue(app.dialogTexts().contains("可用下单余额500.0元"))
        app.clickText("确认支付")
        // No pay way is chosen yet, so confirming only gives a toast and submits nothing.
        assertEquals("请选择支付方式", app.lastToast())
        assertTrue(app.payFromTheBalance() is WXPayEntryActivity)

        // A new order is appended to the server's orders, so last() is the one just submitted.
        val order = app.server.orders.last()
        assertEquals(39.8, order.get("sheetAmt").asDouble, 0.001)
        assertTrue(order.get("paid").asBoolean)
        assertEquals(460.2, app.server.account("13800000001").get("czAmt").asDouble, 0.001)
        // Submitting empties the branch's cart on the server; orEmpty also covers a cart that was
        // removed rather than cleared.
        assertTrue(app.server.carts["13800000001"].orEmpty().isEmpty())
        val sheetNo = order.get("sheetNo").asString
        assertTrue(app.waitUntil({ app.texts().contains(sheetNo) }))

        // Listed with its amount, pieces and pay state; its lines at the price they were ordered at.
        app.screen = main
        app.click(R.id.ll_mine)
        app.click(R.id.tv_allSheet)
        assertTrue(app.follow() is SheetListAct)
        assertTrue(app.waitUntil({ app.texts().contains(sheetNo) }))
        // The shown texts are the failure message, so a failing run prints what was on screen;
        // 1种2件 counts one kind of goods in two pieces.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("39.8", "1种2件", "已支付")))
        app.tap(app.row(sheetNo).findViewById(R.id.ll_item)!!)
        assertTrue(app.follow() is SheetDetailAct)
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "19.9", "已支付")) }))
    }

    @Test
    fun theBalanceIsPreselectedWhenTheShopMakesItTheDefault() {
        // Set on the server before login so the app reads it with its settings; with the balance
        // preselected, confirming needs no pay-way choice and goes straight to WXPayEntryActivity.
        app.server.commonSetting().addProperty("defaultPayWay", "1")
        cartToPay()
        app.settle()
        app.clickText("确认支付")
        assertTrue(app.follow() is WXPayEntryActivity)
    }

    @Test
    fun aFullReductionAndACouponTheOrderReachesComeOff() {
        app.loginToMain()
        app.addFromGoodsTab("纯牛奶 250ml*24", 2)
        assertTrue(app.checkout() is PayAct)
        // Four boxes (two order steps) at the limited special price, 208, reach the milk's 15 off
        // 150 and the coupon of 10 off 100: 183 to pay.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("已减15.0元", "满100.0元优惠10.0元", "¥208.0", "183")) }))
        app.click(R.id.ll_mjmq)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("MJ2026001", "15", "纯牛奶满150元减15元")) }))
        app.click(R.id.ll_coupon)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("全场券", "10", "当前使用")) }))
        app.settle()
        assertTrue(app.payFromTheBalance() is WXPayEntryActivity)
        val order = app.server.orders.last()
        // sheetAmt holds the amount after both reductions: 208 − 15 − 10 = 183.
        assertEquals(183.0, order.get("sheetAmt").asDouble, 0.001)
        assertEquals("CP2026001", order.get("couponsNo").asString)
    }

    @Test
    fun aFullGiftTheOrderReachesGoesWithIt() {
        app.loginToMain()
        app.addFromGoodsTab("纯牛奶 250ml*24", 3)
        assertTrue(app.checkout() is PayAct)
        // Six boxes, 312, reach the milk's gift at 300: it is chosen in the popup PayAct opens.
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("请选择满赠赠品", "满300.0", "赠送赠品1样")) }))
        app.clickText("满300.0")
        app.clickText("确定")
        assertTrue(app.waitUntil({ app.texts().contains("方便面 五连包") }))
        app.settle()
        assertTrue(app.payFromTheBalance() is WXPayEntryActivity)
        val gift = app.server.orders.last().getAsJsonArray("items").map { it.asJsonObject }.single { it.get("isGift").asString == "1" }
        // The one gift line carries a single piece at price 0; single() above fails unless exactly
        // one line is marked as a gift.
        assertEquals(listOf("G002", "1.0", "0"), listOf("itemNo", "qty", "price").map { gift.get(it).asString })
    }

    @Test
    fun pickUpTheOrderAtAChosenDay() {
        cartToPay()
        app.click(R.id.ll_selfRaising)
        app.click(R.id.ll_deliveryDetail)
        // A date relative to today keeps the test valid on any run day.
        val tomorrow = java.time.LocalDate.now().plusDays(1)
        app.pickDate(tomorrow.year, tomorrow.monthValue, tomorrow.dayOfMonth)
        // LocalDate prints as yyyy-MM-dd, so the shown text must begin with the date in that form.
        assertTrue(app.screen.findViewById<TextView>(R.id.tv_deliveryDetail)!!.text.startsWith(tomorrow.toString()))
        app.settle("当前已选择自提")
        assertTrue(app.payFromTheBalance() is WXPayEntryActivity)
        assertEquals("1", app.server.orders.last().get("deliveryType").asString)
    }

    /** Every goods of the distribution centre, a gift and a voucher make an order longer than the screen: 提交订单 stays under its lines. */
    @Test
    fun anOrderLongerThanTheScreenIsSubmitted() {
        app.loginToMain()
        app.addFromVouchers("方便面 五连包", 1)
        app.addFromGoodsTab("矿泉水 550ml", 1)
        app.addFromGoodsTab("纯牛奶 250ml*24", 3)
        // RecyclerView binds only rows near the visible ones, so the list is scrolled to its end
        // before the cola row can be found.
        app.scrollToEnd(R.id.rcv_goods)
        assertTrue(app.waitUntil({ app.texts().contains("可乐 330ml") }))
        app.tap(app.row("可乐 330ml").findViewById<View>(R.id.iv_plus)!!)
        // The cola's plus opens a popup of its packings, from which the whole case is added.
        assertTrue(app.waitUntil({ app.dialogTexts().contains("可乐 330ml 整箱") }))
        app.tap(app.row("可乐 330ml 整箱").findViewById<View>(R.id.iv_plus)!!)
        app.clickInPopup(R.id.tv_sure)
        assertTrue(app.checkout() is PayAct)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("满300.0") }))
        app.clickText("满300.0")
        app.clickText("确定")
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("兑换", "方便面 五连包")) }))
        app.settle()
        assertTrue(app.payFromTheBalance() is WXPayEntryActivity)
        val items = app.server.orders.last().getAsJsonArray("items").map { it.asJsonObject.get("itemNo").asString }
        // assertEquals on lists also checks the order, so the lines must be sent in exactly this
        // sequence.
        assertEquals(listOf("G002", "G001", "G003"), items)
        // The noodles and the cola (a goods of no promotion, ordered as the cart holds it) go on their vouchers.
        assertEquals(listOf(2.0, 1.0), listOf("B2026120", "B2026121").map { app.server.voucher(it).get("couponsQnty").asDouble })
    }
}
