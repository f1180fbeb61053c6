package cart

import android.view.View
import app.common.SharedPrefs
import app.session.AppState
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The cart of variant 2 (spCartType 2): a line under several promotions changes the one it takes. */
@RunWith(RobolectricTestRunner::class)
class ChangePromotionTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun aLineTakesThePromotionChosen() {
        SharedPrefs.instance.putInt2("spCartType", 2)
        app.loginToMain()
        app.addFromGoodsTab("纯牛奶 250ml*24", 1)
        app.click(R.id.rl_cart)
        assertTrue(app.waitUntil({ app.texts().contains("纯牛奶 250ml*24") && !app.texts().contains("正在加载...") }))
        app.tap(app.row("纯牛奶 250ml*24").findViewById<View>(R.id.tv_changePromotion)!!)
        // The limited special, the full gift and the full reduction on milk.
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("特价限购", "商品满赠", "商品满减")) }))
        app.clickText("商品满减")
        app.clickInPopup(R.id.btn_sure)
        assertTrue(app.waitUntil({ AppState.goodsByCategory["DC01"].orEmpty().any { it.itemNo == "G003" && it.currentPromotionNo == "MJ2026001" } }))
        // The group's 去结算, in its footer down the cart: checkout keeps the line at its price
        // (56.0, not the special's 52.0).
        val cart = app.scrollToEnd(R.id.rcv_goods)!!
        app.waitUntil(millis = 300)
        app.tap(cart.getChildAt(cart.childCount - 1).findViewById(R.id.tv_toPay)!!)
        app.follow()
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("纯牛奶 250ml*24", "56.0")) && !app.texts().contains("52.0") }))
    }
}
