package com.bradavia.bbl.mvp.goods.goods_detail

import android.view.View
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Goods detail: a goods row opens its detail with the price per basic unit. */
@RunWith(RobolectricTestRunner::class)
class GoodsDetailTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun detailShowsTheGoodsAndItsBasicUnitPrice() {
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        app.row("矿泉水 550ml").findViewById<View>(R.id.iv_pic)!!.performClick()
        assertTrue(app.follow() is GoodsDetailAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "(¥1.0/瓶)")) }))
    }
}
