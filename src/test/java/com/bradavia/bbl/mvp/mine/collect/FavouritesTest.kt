package com.bradavia.bbl.mvp.mine.collect

import android.view.View
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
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
        app.tap(app.row("纯牛奶 250ml*24").findViewById<View>(R.id.iv_pic)!!)
        assertTrue(app.follow() is GoodsDetailAct)
        app.click(R.id.iv_collect)
        assertTrue(app.waitUntil({ app.server.favourites["13800000001"] == setOf("G003") }))

        app.screen = main
        app.click(R.id.ll_mine)
        app.click(R.id.ll_collect)
        assertTrue(app.follow() is CollectAct)
        assertTrue(app.waitUntil({ app.texts().contains("纯牛奶 250ml*24") }))
        assertEquals(false, app.texts().contains("矿泉水 550ml"))
    }
}
