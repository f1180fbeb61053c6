/*
 * Logs in and downloads the home page that the WebView loaded from the test backend. For each link
 * it confirms that the page holds that exact jsObj.toActivity call, then makes the same call on
 * the bridge object registered with the WebView. app.follow() returns the screen the call started,
 * so that screen's content can be checked. Before each link, app.screen goes back to the main
 * activity, because following moves the driver onto the new screen.
 */
package app.home

import android.webkit.WebView
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.mvp.home.activity.ActivityAct
import com.bradavia.bbl.mvp.home.activity_supplier.ActivitySupplierAct
import com.bradavia.bbl.mvp.home.page.IntegralExchangeAct
import com.bradavia.bbl.mvp.home.page.AdvertAct
import com.bradavia.bbl.mvp.home.page.ExternalLinkingAct
import com.bradavia.bbl.mvp.home.page.GetCouponAct
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** Home tab: the backend's home page in a WebView, whose links call the JS bridge to open screens. */
@RunWith(RobolectricTestRunner::class)
class HomePageTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /**
     * Reads the URL the shadowed WebView loaded last and requires it to sit under the backend's
     * supplyapp path. It then fetches that page over HTTP so its markup can be searched.
     */
    private fun webPage(): String {
        val url = shadowOf(app.screen.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        assertTrue(url, url.startsWith("http://${app.server.address()}/supplyapp/"))
        // toASCIIString percent-encodes any non-ASCII characters in the URL so that URL.readText
        // can fetch it.
        return java.net.URI(url).toASCIIString().let { URL(it).readText() }
    }

    @Test
    fun homePageLinksOpenTheScreensTheyName() {
        val main = app.loginToMain()
        val home = webPage()
        assertTrue(home.contains("jsObj.toActivity(2,'G001','矿泉水 550ml')"))
        // This is the object registered under the name jsObj, the one the page's script calls.
        val bridge = shadowOf(main.findViewById<WebView>(R.id.webView)).getJavascriptInterface("jsObj") as HomeFragment.JsBridge
        // Each link as the page's script runs it.
        fun link(type: Int, data: String, title: String) {
            // The previous link left the driver on the screen it opened. Resetting to main makes
            // each call start from Home.
            app.screen = main
            assertTrue(home.contains("jsObj.toActivity($type,'$data','$title')"))
            bridge.toActivity(type, data, title)
        }

        link(2, "G001", "矿泉水 550ml")
        assertTrue(app.follow() is GoodsDetailAct)
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))

        // Type 3 takes a comma-separated list of item numbers. Only those two goods should show,
        // not the noodle pack.
        link(3, "G001,G003", "夏日饮品")
        assertTrue(app.follow() is ActivityAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("夏日饮品", "矿泉水 550ml", "纯牛奶 250ml*24")) }))
        assertFalse(app.texts().contains("方便面 五连包"))

        link(11, "S01", "饼干供应商")
        assertTrue(app.follow() is SupplierAct)
        assertTrue(app.waitUntil({ app.texts().contains("苏打饼干 400g") }))

        // Type 1 chooses a web screen by its data value: 1 opens the coupon screen and 2 the
        // points exchange.
        link(1, "1", "领券中心")
        assertTrue(app.follow() is GetCouponAct)
        assertTrue(webPage().contains("<title>领券中心</title>"))

        link(1, "2", "积分换购")
        assertTrue(app.follow() is IntegralExchangeAct)
        assertTrue(webPage().contains("<title>积分换购</title>"))

        link(12, "AD01", "新品推荐")
        assertTrue(app.follow() is AdvertAct)
        assertTrue(webPage().contains("<title>新品推荐</title>"))

        link(17, "BF2026001", "活动说明")
        assertTrue(app.follow() is ExternalLinkingAct)
        assertTrue(webPage().contains("<title>活动</title>"))

        // Types 10 and 13 pass a fourth argument, a supplier or a branch number, through the
        // four-argument form of toActivity.
        app.screen = main
        assertTrue(home.contains("jsObj.toActivity(10,'S01G1','饼干专场','S01')"))
        bridge.toActivity(10, "S01G1", "饼干专场", "S01")
        assertTrue(app.follow() is ActivitySupplierAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("饼干专场", "苏打饼干 400g")) }))

        app.screen = main
        assertTrue(home.contains("jsObj.toActivity(13,'C02','方便食品','DC01')"))
        bridge.toActivity(13, "C02", "方便食品", "DC01")
        // No follow() here. The texts are read from the current screen, where only the class's
        // goods should appear.
        assertTrue(app.waitUntil({ app.texts().contains("方便面 五连包") }))
        assertFalse(app.texts().contains("矿泉水 550ml"))
    }
}
