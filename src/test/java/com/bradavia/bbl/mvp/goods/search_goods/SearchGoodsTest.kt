package com.bradavia.bbl.mvp.goods.search_goods

import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.SearchHistory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

/** Search: the Goods tab's search finds goods by keyword and keeps the keyword in the history; results are grouped per source. */
@RunWith(RobolectricTestRunner::class)
class SearchGoodsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun keywordFindsGoodsAndIsKeptEmptyIsRefused() {
        app.loginToMain()
        app.click(R.id.ll_goods)
        app.click(R.id.tv_searchGoods)
        assertTrue(app.follow() is SearchGoodsAct)
        app.click(R.id.tv_search)
        assertEquals("请输入查询内容", app.lastToast())

        app.type(R.id.et_search, "牛奶")
        app.click(R.id.tv_search)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("示例配送中心", "纯牛奶 250ml*24")) }))
        assertFalse(app.texts().contains("矿泉水 550ml"))
        assertEquals(listOf("牛奶"), LitePal.findAll(SearchHistory::class.java).map { it.keyword })

        app.type(R.id.et_search, "饼干")
        app.click(R.id.tv_search)
        assertTrue(app.waitUntil({ app.texts().contains("苏打饼干 400g") }))
        assertFalse(app.texts().contains("纯牛奶 250ml*24"))
        // A supplier's goods are grouped under its name.
        assertTrue(app.texts().toString(), app.texts().contains("示例食品供应商"))

        // Goods sold in specs are found by their name.
        app.type(R.id.et_search, "可乐")
        app.click(R.id.tv_search)
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().contains("可乐 330ml 整箱") }))

        // By brand.
        app.type(R.id.et_search, "清泉")
        app.clickText("品牌")
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        assertFalse(app.texts().contains("可乐 330ml 整箱"))
    }
}
