/*
 * Each test logs in, takes the JS bridge from the home WebView and calls toActivity with a
 * promotion type to open a screen, then checks the goods and prices shown there. The flash-sale
 * and promotion-list tests first visit the Goods tab until getAllPromotion.do has been requested,
 * because those screens read promotions that tab loads. After a side trip, app.screen is set back
 * to the main activity so that later clicks reach the tabs.
 */
package app.home

import android.view.View
import android.webkit.WebView
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.bbl.mvp.home.bind.BindAct
import com.bradavia.bbl.mvp.home.promotion.PromotionAct
import com.bradavia.bbl.mvp.home.promotion_goods.PromotionGoodsAct
import com.bradavia.bbl.mvp.home.seckill.SeckillOriginAct
import com.bradavia.bbl.mvp.home.special.SpecialAct
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Promotion screens opened from the home page: each lists the goods its promotion covers at the promotion price. */
@RunWith(RobolectricTestRunner::class)
class PromotionScreensTest {
    private val app = AppDriver()
    private lateinit var bridge: HomeFragment.JsBridge

    @Before
    fun home() {
        app.loginToMain()
        // The lookup comes after loginToMain, so app.screen is the main activity that holds the
        // WebView.
        bridge = shadowOf(app.screen.findViewById<WebView>(R.id.webView)).getJavascriptInterface("jsObj") as HomeFragment.JsBridge
    }

    @After
    fun stop() = app.server.stop()

    @Test
    fun bundleOfItsSheet() {
        // Type 8 opens a bundle by its sheet number.
        bridge.toActivity(8, "BD2026001", "组合套餐")
        assertTrue(app.follow() is BindAct)
        // At its price, against what its parts cost.
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("饮品组合装", "70.0", "/组", "¥80.0")) }))
    }

    @Test
    fun bundleInTheCartShowsItsPartsAtTheirPrices() {
        // Kept so the driver can go back to the main tabs after the bundle screen.
        val main = app.screen
        bridge.toActivity(8, "BD2026001", "组合套餐")
        app.follow()
        assertTrue(app.waitUntil({ app.texts().contains("饮品组合装") }))
        // Adds one bundle to the cart from its row on the bundle screen.
        app.tap(app.row("饮品组合装").findViewById<View>(R.id.iv_plus)!!)
        // The cart tab lives on main, so the driver switches back before clicking it.
        app.screen = main
        app.click(R.id.rl_cart)
        assertTrue(app.waitUntil({ app.texts().contains("饮品组合装") && !app.texts().contains("正在加载...") }))
        // Tapping the bundle's picture in the cart opens the bundle detail screen.
        app.tap(app.row("饮品组合装").findViewById<View>(R.id.iv_pic)!!)
        assertTrue(app.follow() is BDGoodsDetailAct)
        // Its parts at their own prices (24.0 and 56.0 a box), one of each: 80 against the bundle's 70.0.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "纯牛奶 250ml*24", "80", "70.0")) }))
    }

    @Test
    fun firstOrderSpecials() {
        // Type 1 with data 3 opens the specials. Only the noodle pack should be listed, not the
        // water.
        bridge.toActivity(1, "3", "特价专区")
        assertTrue(app.follow() is SpecialAct)
        assertTrue(app.waitUntil({ app.texts().contains("方便面 五连包") }))
        assertFalse(app.texts().contains("矿泉水 550ml"))
    }

    /** The promotions the Goods tab loads, which the flash-sale and promotion-list screens read. */
    private fun browseGoods() {
        val main = app.screen
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.server.requests.contains("getAllPromotion.do") && app.texts().contains("矿泉水 550ml") }))
        app.screen = main
    }

    @Test
    fun flashSaleSessionAtItsPrice() {
        browseGoods()
        // Type 9 takes no data. The session comes from the promotions the Goods tab loaded.
        bridge.toActivity(9, "", "限时秒杀")
        assertTrue(app.follow() is SeckillOriginAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "19.9", "正在进行")) }))
        // The milk is not in the flash sale, so it must be absent.
        assertFalse(app.texts().contains("纯牛奶 250ml*24"))
    }

    @Test
    fun promotionListOpensTheGoodsOfASheet() {
        browseGoods()
        bridge.toActivity(18, "", "促销活动")
        assertTrue(app.follow() is PromotionAct)
        // Four sheet numbers from the backend's promotions must all be listed before one is
        // opened.
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().containsAll(listOf("MS2026001", "FS2026001", "SD2026001", "BD2026001")) }))
        app.clickText("SD2026001")
        assertTrue(app.follow() is PromotionGoodsAct)
        // The sheet's goods with its tag; the special price applies once a quantity is ordered.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("纯牛奶 250ml*24", "特价")) }))
        // The water is not on SD2026001, so the list holds only that sheet's goods.
        assertFalse(app.texts().contains("矿泉水 550ml"))
    }
}
