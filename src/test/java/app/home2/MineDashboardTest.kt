package app.home2

import android.view.View
import android.widget.TextView
import app.common.SharedPrefs
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.home.page.OrderAct
import com.bradavia.bbl.mvp.mine.about.AboutAppAct
import com.bradavia.bbl.mvp.mine.receipt.ReceiptAct
import com.bradavia.bbl.mvp.mine.sheet_list.SheetListAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Mine tab's dashboard: the branch's salesman and badges from the backend, and the order meeting it opens. */
@RunWith(RobolectricTestRunner::class)
class MineDashboardTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    private fun text(id: Int) = app.screen.findViewById<TextView>(id)!!.let { if (it.visibility == View.VISIBLE) it.text.toString() else "" }

    @Test
    fun dashboardShowsTheBranchFiguresAndOpensTheOrderMeeting() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        assertTrue(app.waitUntil({ text(R.id.tv_salesmanTel) == "13900000002" }))
        assertEquals("李业务", text(R.id.tv_salesmanName))
        // One coupon to use, two exchange vouchers, one order to pay and two to receive, and one
        // unread notice (the start-up dialog showed the other).
        val badges = listOf(R.id.tv_couponCount, R.id.tv_exchangeCount, R.id.tv_dfkCount, R.id.tv_dshCount, R.id.tv_noticeCount)
        assertTrue(app.waitUntil({ badges.map(::text) == listOf("1", "2", "1", "2", "1") }))
        app.click(R.id.iv_orderActivity)
        assertTrue(app.follow() is OrderAct)
        val url = shadowOf(app.screen.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.startsWith("http://${app.server.address()}/supplyapp/b2bOrderActivity/index.html?platform=1&branchNo=BR001"))
    }

    @Test
    @Config(qualifiers = "w411dp-h732dp")
    fun everyEntryOfMineCanBeReachedOnAPhoneScreen() {
        // This month's sheets showing, as the hidden settings turn them on.
        SharedPrefs.instance.putBoolean2("thisMonthSheet", true)
        val main = app.loginToMain()
        app.click(R.id.ll_mine)
        for ((entry, opens) in listOf(R.id.tv_allSheet to SheetListAct::class.java, R.id.tv_invoice to ReceiptAct::class.java, R.id.tv_about to AboutAppAct::class.java)) {
            app.click(entry)
            assertTrue(opens.isInstance(app.follow()))
            app.screen = main
        }
        repeat(4) { app.click(R.id.tv_topTitle) }
        assertTrue(app.dialogTexts().contains("请输入管理员密码"))
    }
}
