/*
 * Logs in and checks what MainAct does when it opens. It shows the newest notice in a dialog,
 * updates notice states on the server and caches goods names in LitePal. The test then follows the
 * dialog's link and returns to MainAct to switch tabs.
 */
package com.bradavia.bbl.mvp.main

import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.GoodsName
import com.bradavia.bbl.mvp.mine.notice.NoticeAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

/** MainAct's own work on opening, and its tabs. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /**
     * single() fails the test if the server holds no notice with this number, or more than one.
     */
    private fun notice(no: String) = app.server.notices().map { it.asJsonObject }.single { it.get("noticeNo").asString == no }

    @Test
    fun openingShowsTheNewestNoticeAndCachesNamesThenTabsSwitch() {
        val main = app.loginToMain() as MainAct
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("新品上架", "纯牛奶新品已上架，欢迎订购。", "查看更多")) }))
        // The state of the notice that was shown turns to 3 on the server, while N001 is expected
        // to keep state 1.
        assertTrue(app.waitUntil({ notice("N002").get("state").asString == "3" }))
        assertEquals("1", notice("N001").get("state").asString)
        assertTrue(app.waitUntil({ LitePal.findAll(GoodsName::class.java).map { it.itemName }.contains("纯牛奶 250ml*24") }))

        app.clickText("查看更多")
        assertTrue(app.follow() is NoticeAct)
        assertTrue(app.waitUntil({ app.texts().contains("春节配送安排") }))

        // Goes back to the kept MainAct, because follow moved the driver to NoticeAct.
        app.screen = main
        app.click(R.id.ll_mine)
        // The tabs are fragments tagged "mine" and "goods". Switching tabs hides the previous
        // fragment rather than removing it, so it can still be found and is reported as hidden.
        assertTrue(main.supportFragmentManager.findFragmentByTag("mine")!!.isVisible)
        app.click(R.id.ll_goods)
        assertTrue(main.supportFragmentManager.findFragmentByTag("goods")!!.isVisible)
        assertTrue(main.supportFragmentManager.findFragmentByTag("mine")!!.isHidden)
    }
}
