package com.bradavia.bbl.mvp.main.supplier

import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Suppliers: the Supplier tab lists the suppliers; SupplierAct shows one supplier's goods. */
@RunWith(RobolectricTestRunner::class)
class SupplierTabTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun supplierTabListsSuppliersAndOneShowsItsGoods() {
        app.loginToMain()
        app.click(R.id.ll_supplier)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("示例食品供应商", "示例日化供应商")) }))
        val main = app.screen
        app.clickText("示例食品供应商")
        assertTrue(app.follow() is SupplierAct)
        assertTrue(app.waitUntil({ app.texts().contains("苏打饼干 400g") }))
        assertFalse(app.texts().contains("洗洁精 1.5kg"))

        // The suppliers' classes narrow the list; the other supplier's limited special.
        app.screen = main
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("全部", "食品", "日化")) }))
        app.clickText("日化")
        assertTrue(app.waitUntil({ !app.texts().contains("示例食品供应商") }))
        app.clickText("示例日化供应商")
        assertTrue(app.follow() is SupplierAct)
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("洗洁精 1.5kg", "特价")) }))
        app.tap(app.row("洗洁精 1.5kg").findViewById(R.id.iv_plus)!!)
        // Its goods in the cart, under the supplier with its minimum order.
        app.screen = main
        app.click(R.id.rl_cart)
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("示例日化供应商", "洗洁精 1.5kg", "80")) }))
    }
}
