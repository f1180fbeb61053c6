/*
 * Checks that collecting a goods on its detail page reaches the server's favourites for the
 * logged-in phone number and then shows in Mine's favourites list. It also checks that
 * uncollecting removes the goods only once that list is pulled to refresh. The test keeps three
 * activity handles (main, detail and list) and points app.screen at one of them before each step,
 * so clicks land on the right screen without navigating back.
 */
package com.bradavia.bbl.mvp.mine.collect

import android.view.View
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favourites: the goods detail collects a goods, and Mine's favourites list shows it. */
@RunWith(RobolectricTestRunner::class)
class FavouritesTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun collectFromTheDetailThenListInMine() {
        val main = app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().contains("纯牛奶 250ml*24") }))
        // The row's picture, not its text, is tapped to open the detail.
        app.tap(app.row("纯牛奶 250ml*24").findViewById<View>(R.id.iv_pic)!!)
        val detail = app.follow()
        assertTrue(detail is GoodsDetailAct)
        app.click(R.id.iv_collect)
        // Exactly the one goods under the account, not merely containing it.
        assertTrue(app.waitUntil({ app.server.favourites["13800000001"] == setOf("G003") }))

        app.screen = main
        app.click(R.id.ll_mine)
        app.click(R.id.ll_collect)
        val list = app.follow()
        assertTrue(list is CollectAct)
        assertTrue(app.waitUntil({ app.texts().contains("纯牛奶 250ml*24") }))
        // Only the collected goods shows; another goods of the catalogue must not.
        assertEquals(false, app.texts().contains("矿泉水 550ml"))

        // Taken off the favourites, it leaves the list when the list is pulled down to refresh.
        app.screen = detail
        app.click(R.id.iv_collect)
        assertTrue(app.waitUntil({ app.server.favourites["13800000001"].isNullOrEmpty() }))
        // The list is not reopened, so only the pull below can drop the row.
        app.screen = list
        // A finger pulls the list down.
        val pulled = app.screen.findViewById<SmartRefreshLayout>(R.id.refreshLayout)!!
        // A drag built by hand: down (action 0) at y 100, twelve moves (action 2) in steps of 100
        // up to y 1300, then up (action 1) at 1300, a 1200 px pull.
        for ((action, y) in listOf(0 to 100f) + (1..12).map { 2 to 100f + it * 100 } + listOf(1 to 1300f)) {
            pulled.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 200f, y, 0))
            // A short pause after each event so the refresh layout can follow the drag step by
            // step.
            app.waitUntil(millis = 20)
        }
        assertTrue(app.waitUntil({ app.texts().contains("没有数据...") && !app.texts().contains("纯牛奶 250ml*24") }))
    }
}
