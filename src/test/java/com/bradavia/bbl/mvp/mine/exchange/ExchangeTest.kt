package com.bradavia.bbl.mvp.mine.exchange

import android.view.View
import app.session.AppState
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
        app.row("方便面 五连包").findViewById<View>(R.id.iv_plus)!!.performClick()
        app.clickText("确定")
        assertTrue(app.waitUntil({ AppState.goodsByCategory["DC01"].orEmpty().any { it.itemNo == "G002" && it.count == 1.0 } }))
    }
}
