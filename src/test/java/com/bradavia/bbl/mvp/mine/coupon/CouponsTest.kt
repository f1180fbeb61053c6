package com.bradavia.bbl.mvp.mine.coupon

import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mine -> coupons: the branch's coupons to use, used and expired, one tab each. */
@RunWith(RobolectricTestRunner::class)
class CouponsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun couponsByTab() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.rl_coupon)
        assertTrue(app.follow() is CouponAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("全场券", "10", "100")) }))
        assertFalse(app.texts().contains("类别券"))
        app.clickText("已使用")
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("类别券", "5", "50")) && !app.texts().contains("100") }))
        app.clickText("使用说明")
        assertTrue(app.waitUntil({ app.dialogTexts().contains("仅限以下类别商品可用:  饮料乳品") }))
        app.clickText("我知道了")
        app.clickText("已过期")
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("全场券", "3", "30", "2026-11-30 23:59:59")) && !app.texts().contains("类别券") }))
    }
}
