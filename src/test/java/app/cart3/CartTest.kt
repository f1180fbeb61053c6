package app.cart3

import android.view.View
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cart: goods added from the Goods tab, the Cart tab's groups, quantities, delete and clear. */
@RunWith(RobolectricTestRunner::class)
class CartTest {
    private val app = AppDriver()
    private val cart get() = app.server.carts["13800000001"].orEmpty()

    @After
    fun stop() = app.server.stop()

    @Before
    fun addWaterTwice() {
        app.loginToMain()
        app.addFromGoodsTab("矿泉水 550ml", 2)
        app.click(R.id.rl_cart)
        assertTrue(app.waitUntil({ cart["DC01/G001"]?.get("realQty")?.asDouble == 2.0 && !app.texts().contains("正在加载...") }))
    }

    @Test
    fun cartTabGroupsTheLinesAtTheirPromotionPrice() {
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("共1单", "示例配送中心", "矿泉水 550ml", "19.9", "¥24.0")) }))
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.iv_minus)!!)
        // The changed line goes to the server when the cart shows again.
        app.click(R.id.ll_goods)
        app.click(R.id.rl_cart)
        // The cart is reloading (its loading popup shows) until the server has the line.
        assertTrue(app.waitUntil({ cart["DC01/G001"]?.get("realQty")?.asDouble == 1.0 && !app.texts().contains("正在加载...") }))
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.tv_delete)!!)
        // An empty cart says so.
        assertTrue(app.waitUntil({ cart.isEmpty() && !app.texts().contains("矿泉水 550ml") && app.texts().contains("没有数据...") }))
    }

    @Test
    fun clearTheCartAfterConfirming() {
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        app.click(R.id.iv_delete)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("确定清空购物车商品？") }))
        app.clickText("确定")
        assertTrue(app.waitUntil({ cart.isEmpty() && !app.texts().contains("矿泉水 550ml") }))
        assertEquals(null, app.server.carts["13800000001"])
    }
}
