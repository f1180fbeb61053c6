/*
 * Walks from the Goods tab through a top category and a subcategory to a goods row and opens its
 * detail screen by tapping the row's picture. Graphics are drawn natively, so the layout is
 * measured as on a device.
 */
package com.bradavia.bbl.mvp.goods.goods_detail

import android.view.View
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import com.bradavia.bbl.mvp.goods.goods_pool.GoodsPoolAct
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Goods detail: a goods row opens its detail with the price per basic unit; drawn as a phone draws it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GoodsDetailTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /**
     * Every test goes through this helper, which waits for each list to load before clicking in it
     * and asserts that the last activity started is GoodsDetailAct.
     */
    private fun openDetail(name: String, category: String = "饮料乳品") {
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().contains("食品饮料") }))
        app.clickText("食品饮料")
        assertTrue(app.waitUntil({ app.texts().contains(category) }))
        app.clickText(category)
        assertTrue(app.waitUntil({ app.texts().contains(name) }))
        app.tap(app.row(name).findViewById<View>(R.id.iv_pic)!!)
        assertTrue(app.follow() is GoodsDetailAct)
    }

    @Test
    fun detailShowsTheGoodsAndItsBasicUnitPrice() {
        openDetail("矿泉水 550ml")
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "(¥1.0/瓶)")) }))
    }

    @Test
    fun categoryPromotionDetailOpensTheGoodsItCovers() {
        openDetail("方便面 五连包", "方便食品")
        assertTrue(app.waitUntil({ app.texts().contains("类别买赠") }))
        // The promotion's details open in a dialog that lists the gift per ten packs bought.
        app.clickText("详情")
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("每买10提送赠品：", "抽纸", "1", "包")) }))
        app.clickText("查看活动商品")
        assertTrue(app.follow() is GoodsPoolAct)
        // The goods of the promotion's category only.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("类别买赠", "方便面 五连包")) }))
        // The water sits in another subcategory, so its absence shows the pool is filtered to the
        // promotion's category.
        assertFalse(app.texts().contains("矿泉水 550ml"))
    }
}
