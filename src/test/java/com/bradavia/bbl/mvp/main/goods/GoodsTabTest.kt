package com.bradavia.bbl.mvp.main.goods

import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Browse by category: the Goods tab shows the categories and the goods of the chosen one; the brand tab narrows them. */
@RunWith(RobolectricTestRunner::class)
class GoodsTabTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun eachCategoryListsItsOwnGoods() {
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("食品饮料", "矿泉水 550ml", "纯牛奶 250ml*24")) }))
        assertFalse(app.texts().contains("方便面 五连包"))
        // The tags of the promotions the tab loads (flash sale, special price).
        assertTrue(app.texts().containsAll(listOf("秒杀", "特价")))

        // The brand tab narrows the list to the brands picked in its popup.
        app.clickText("品牌")
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("清泉", "牧场")) }))
        app.clickText("牧场")
        app.clickText("确定")
        assertTrue(app.waitUntil({ !app.texts().contains("矿泉水 550ml") }))
        assertTrue(app.texts().contains("纯牛奶 250ml*24"))

        app.clickText("食品饮料")
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("饮料乳品", "方便食品")) }))
        app.clickText("方便食品")
        assertTrue(app.waitUntil({ app.texts().contains("方便面 五连包") }))
        assertFalse(app.texts().contains("矿泉水 550ml"))
    }
}
