/*
 * Opens each of Mine's order lists in turn from one logged-in main screen and checks which of the
 * four known orders each shows. An order can be in two lists, as SO202612150003 is. After the
 * status lists, the return list is opened and one return sheet's detail checked.
 */
package com.bradavia.bbl.mvp.mine.sheet_list

import android.view.View
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.drsheet_detail.DrSheetDetailAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mine's order lists by status: each lists the branch's orders of its status. */
@RunWith(RobolectricTestRunner::class)
class OrderListsTest {
    private val app = AppDriver()
    private val all = listOf("SO202612010001", "SO202612100002", "SO202612150003", "SO202612170004")

    @After
    fun stop() = app.server.stop()

    @Test
    fun eachListShowsItsOrders() {
        val main = app.loginToMain()
        app.click(R.id.ll_mine)
        for ((entry, listed) in listOf(
            R.id.tv_allSheet to all,
            R.id.rl_dfk to listOf("SO202612150003"),
            R.id.rl_dsh to listOf("SO202612150003", "SO202612170004"),
            R.id.rl_ywc to listOf("SO202612010001"),
            R.id.rl_yqx to listOf("SO202612100002"),
        )) {
            // follow() moved the driver to the list screen, so the main screen is set back before
            // the next entry is clicked.
            app.screen = main
            app.click(entry)
            assertTrue(app.follow() is SheetListAct)
            assertTrue(app.waitUntil({ app.texts().containsAll(listed) }))
            // Compares the shown orders, kept in the order of all, with the expected list: an
            // extra order fails it as well as a missing one, so each expected list must follow the
            // order of all.
            assertEquals(listed, all.filter { app.texts().contains(it) })
        }
        // The return sheets, and one of them with its lines.
        app.screen = main
        app.click(R.id.rl_thd)
        assertTrue(app.follow() is SheetListAct)
        assertTrue(app.waitUntil({ app.texts().contains("TH202612050001") }))
        app.tap(app.row("TH202612050001").findViewById<View>(R.id.ll_item)!!)
        assertTrue(app.follow() is DrSheetDetailAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("TH202612050001", "退货完成", "矿泉水 550ml")) }))
    }
}
