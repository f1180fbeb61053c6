package app.cart3

import android.view.View
import android.widget.TextView
import app.common.SharedPrefs
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner

/** The other cart variants (setting spCartType 1, 2, 3) show the same cart and change its quantities. */
@RunWith(ParameterizedRobolectricTestRunner::class)
class CartVariantsTest(private val variant: Int) {
    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "spCartType {0}")
        fun variants() = listOf(arrayOf<Any>(1), arrayOf<Any>(2), arrayOf<Any>(3))
    }

    private val app = AppDriver()
    private val cart get() = app.server.carts["13800000001"].orEmpty()

    @After
    fun stop() = app.server.stop()

    @Test
    fun showsAndEditsTheCart() {
        SharedPrefs.instance.putInt2("spCartType", variant)
        app.loginToMain()
        app.addFromGoodsTab("矿泉水 550ml", 2)
        val before = app.server.requests.size
        app.click(R.id.rl_cart)
        assertTrue(app.waitUntil({
            cart["DC01/G001"]?.get("realQty")?.asDouble == 2.0 && !app.texts().contains("正在加载...")
                && app.texts().containsAll(listOf("示例配送中心", "矿泉水 550ml", "19.9", "¥24.0"))
        }))
        // The cart loads once: a second load's answer, landing after the change below, would drop it.
        assertEquals(1, app.server.requests.drop(before).count { it == "getShoppingCartInfo.do" })
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.iv_minus)!!)
        assertTrue(app.waitUntil({ app.row("矿泉水 550ml").findViewById<TextView>(R.id.tv_count)!!.text.toString() == "1" }))
        // The changed line goes to the server when the cart shows again.
        app.click(R.id.ll_goods)
        app.click(R.id.rl_cart)
        assertTrue(app.waitUntil({ cart["DC01/G001"]?.get("realQty")?.asDouble == 1.0 }))
    }
}
