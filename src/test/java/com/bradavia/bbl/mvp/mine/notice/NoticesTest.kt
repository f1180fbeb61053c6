/*
 * Opens notices from Mine's bell three times from the same main screen. The first visit follows an
 * order notice to that order's detail. The second clears all notices, and the server must mark
 * each notice state "2". The third reopens the list, which must stay empty.
 */
package com.bradavia.bbl.mvp.mine.notice

import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notices from Mine's bell: an order notice opens the order, and clearing all empties the list for good. */
@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /**
     * Clicks Mine's tab, so app.screen must be the main activity before each call.
     */
    private fun openNotices() {
        app.click(R.id.ll_mine)
        app.click(R.id.fl_notice)
        assertTrue(app.follow() is NoticeAct)
    }

    @Test
    fun orderNoticeOpensTheOrderAndClearAllEmptiesTheList() {
        val main = app.loginToMain()
        openNotices()
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("春节配送安排", "订单已发货", "SO202612150003")) }))
        app.clickText("查看订单")
        assertTrue(app.follow() is SheetDetailAct)
        assertTrue(app.waitUntil({ app.texts().contains("SO202612150003") }))

        app.screen = main
        openNotices()
        assertTrue(app.waitUntil({ app.texts().contains("春节配送安排") }))
        app.click(R.id.ll_topRight)
        app.clickText("确定")
        assertTrue(app.waitUntil({ app.server.notices().all { it.asJsonObject.get("state").asString == "2" } }))
        assertTrue(app.waitUntil({ !app.texts().contains("春节配送安排") }))
        app.screen = main
        openNotices()
        // A fixed wait, since an absence cannot be waited for; the list gets time to load before
        // the check.
        app.waitUntil(millis = 1000)
        assertEquals(false, app.texts().contains("春节配送安排"))
    }
}
