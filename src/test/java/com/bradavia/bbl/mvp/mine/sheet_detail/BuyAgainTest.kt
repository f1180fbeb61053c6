/*
 * Reorders a done order. From Mine's order list, the done order's detail offers to reorder, a
 * popup lists the order's lines, and adding them puts both goods in the server's cart. Going to
 * the cart must bring back the very main activity kept from login, on its cart.
 */
package com.bradavia.bbl.mvp.mine.sheet_detail

import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.sheet_list.SheetListAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Buy again: Mine -> all orders -> a done order's detail -> "重下此单" puts its lines back in the cart. */
@RunWith(RobolectricTestRunner::class)
class BuyAgainTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun doneOrderGoesBackIntoTheCart() {
        val main = app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.tv_allSheet)
        assertTrue(app.follow() is SheetListAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("SO202612010001", "已完成")) }))
        // Tapping the status text opens that order's detail.
        app.clickText("已完成")
        assertTrue(app.follow() is SheetDetailAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "重下此单")) }))
        app.click(R.id.bt_againOrder)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("矿泉水 550ml", "纯牛奶 250ml*24")) }))
        app.clickText("加入购物车")
        assertTrue(app.waitUntil({ app.dialogTexts().contains("已加入购物车，是否立即查看？") }))
        // Cart keys join the DC code and the item number with a slash, one key per goods.
        assertEquals(setOf("DC01/G001", "DC01/G003"), app.server.carts["13800000001"].orEmpty().keys)
        app.clickText("前往购物车")
        // The one main screen, on its cart.
        assertSame(main, app.follow())
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "去结算")) }))
    }
}
