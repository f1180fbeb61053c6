/*
 * Covers coupons under Mine. One test puts a popup on the server before login and claims its
 * coupon by tapping the popup's picture twice, where the second tap must be refused. It then finds
 * the claimed coupon's amounts in the coupon list. The other test walks the list's three tabs,
 * opens a coupon's usage note on the used tab, and checks which coupon each tab holds.
 */
package com.bradavia.bbl.mvp.mine.coupon

import android.view.View
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** Mine -> coupons: the branch's coupons to use, used and expired, one tab each. */
@RunWith(RobolectricTestRunner::class)
class CouponsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun aCouponClaimedFromTheHomePopup() {
        // Added before loginToMain, so the home page's getPopup.do request finds this popup.
        app.server.popups().add(com.google.gson.JsonObject().apply {
            addProperty("picUrl", "coupon.jpg")
            addProperty("popupType", "0")
            addProperty("batchNo", "CB2026001")
        })
        app.loginToMain()
        assertTrue(app.waitUntil({ app.server.requests.contains("getPopup.do") }))
        // A pause after the request, so the popup dialog has time to show.
        app.waitUntil(millis = 300)
        // The home page's popup (under the start's notice), its picture claims the coupon.
        val popup = ShadowDialog.getShownDialogs().last { it.isShowing && it.findViewById<View>(R.id.iv) != null }
        app.tap(popup.findViewById(R.id.iv)!!)
        assertTrue(app.waitUntil({ app.lastToast() == "领取成功" }))
        // The same picture tapped again must be refused, so a coupon is claimed once.
        app.tap(popup.findViewById(R.id.iv)!!)
        assertTrue(app.waitUntil({ app.lastToast() == "您已领取过该优惠券" }))
        app.tap(popup.findViewById(R.id.iv_close)!!)
        app.click(R.id.ll_mine)
        app.click(R.id.rl_coupon)
        assertTrue(app.follow() is CouponAct)
        // The screen texts are the failure message, to show what was there instead.
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("8", "80")) }))
    }

    @Test
    fun couponsByTab() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.rl_coupon)
        assertTrue(app.follow() is CouponAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("全场券", "10", "100")) }))
        assertFalse(app.texts().contains("类别券"))
        app.clickText("已使用")
        // The missing "100" proves the used tab replaced the to-use list rather than adding to it.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("类别券", "5", "50")) && !app.texts().contains("100") }))
        app.clickText("使用说明")
        assertTrue(app.waitUntil({ app.dialogTexts().contains("仅限以下类别商品可用:  饮料乳品") }))
        app.clickText("我知道了")
        app.clickText("已过期")
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("全场券", "3", "30", "2026-11-30 23:59:59")) && !app.texts().contains("类别券") }))
        // Not one that ended before the last 30 days.
        assertFalse(app.texts().contains("2026-06-30 23:59:59"))
    }
}
