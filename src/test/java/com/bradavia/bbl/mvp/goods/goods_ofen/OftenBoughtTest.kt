package com.bradavia.bbl.mvp.goods.goods_ofen

import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.junit.Assert.assertEquals
import android.widget.TextView

/** Often-bought goods: the goods the branch has bought before, from the Goods tab. */
@RunWith(RobolectricTestRunner::class)
class OftenBoughtTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun listsTheGoodsTheBranchBought() {
        app.loginToMain()
        app.click(R.id.ll_goods)
        app.click(R.id.ll_ofen)
        assertTrue(app.follow() is GoodsOfenAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "纯牛奶 250ml*24")) }))
        assertFalse(app.texts().contains("方便面 五连包"))
        // The quantity of the latest purchase (3 boxes of water on 12-10).
        assertEquals("3.0", app.row("矿泉水 550ml").findViewById<TextView>(R.id.tv_lastCount)!!.text.toString())
        // The screen's bottom bar counts what goes into the cart.
        app.tap(app.row("矿泉水 550ml").findViewById(R.id.iv_plus)!!)
        assertTrue(app.waitUntil({ app.screen.findViewById<TextView>(R.id.tv_count)!!.text.toString() == "1" }))
    }
}
