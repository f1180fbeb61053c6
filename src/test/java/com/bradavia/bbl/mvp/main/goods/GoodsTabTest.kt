package com.bradavia.bbl.mvp.main.goods

import android.view.View
import app.session.AppState
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import com.bradavia.bbl.mvp.goods.search_goods.SearchGoodsAct
import org.robolectric.shadows.ShadowDialog
import android.widget.TextView

/** Browse by category: the Goods tab shows the categories and the goods of the chosen one; the brand tab narrows them. */
@RunWith(RobolectricTestRunner::class)
class GoodsTabTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /** Whether a loading spinner shows over the screen. */
    private fun spinning(): Boolean = ShadowDialog.getShownDialogs().any { it.isShowing && hasSpinner(it.window!!.decorView) }

    private fun hasSpinner(view: View): Boolean = view is com.lxj.xpopup.core.LoadingPopupView ||
        view is android.view.ViewGroup && (0 until view.childCount).any { hasSpinner(view.getChildAt(it)) }

    @Test
    fun eachCategoryListsItsOwnGoods() {
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("食品饮料", "矿泉水 550ml", "纯牛奶 250ml*24")) }))
        // The loading spinner closes once the goods are there.
        assertTrue(app.waitUntil({ !spinning() }))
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

    @Test
    fun aBrandPickedListsOnlyItsOwnGoods() {
        // The milk's brand number is part of the water's (B0 in B01).
        app.server.goods("G003").addProperty("itemBrandno", "B0")
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().contains("纯牛奶 250ml*24") }))
        app.clickText("品牌")
        assertTrue(app.waitUntil({ app.dialogTexts().contains("清泉") }))
        app.clickText("清泉")
        app.clickText("确定")
        assertTrue(app.waitUntil({ !app.texts().contains("纯牛奶 250ml*24") }))
        assertTrue(app.texts().contains("矿泉水 550ml"))
    }

    @Test
    fun aTypedQuantityIsHeldToThePurchaseLimit() {
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.iv_plus)!!)
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.tv_count)!!)
        app.typeInPopup(R.id.et_text, "150")
        app.clickInPopup(R.id.tv_sure)
        // A hundred may be bought at a time (of 200 in stock).
        assertEquals("超过限购数量", app.lastToast())
        assertTrue(app.waitUntil({ AppState.goodsByCategory["DC01"].orEmpty().any { it.itemNo == "G001" && it.count == 100.0 } }))
    }

    @Test
    fun aGoodsOfSeveralSpecsIsOrderedInTheSpecChosen() {
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        // Down the list.
        app.scrollToEnd(R.id.rcv_goods)
        assertTrue(app.waitUntil({ app.texts().contains("可乐 330ml") }))
        // Its specs show only under it.
        assertFalse(app.texts().contains("可乐 330ml 整箱"))
        app.tap(app.row("可乐 330ml").findViewById<View>(R.id.iv_plus)!!)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("多规格", "可乐 330ml 单瓶", "可乐 330ml 整箱")) }))
        app.tap(app.row("可乐 330ml 整箱").findViewById<View>(R.id.iv_plus)!!)
        assertTrue(app.waitUntil({ AppState.goodsByCategory["DC01"].orEmpty().any { it.itemNo == "G004B" && it.count == 1.0 } }))
        // The cola row counts what its specs hold.
        app.clickInPopup(R.id.tv_sure)
        assertTrue(app.waitUntil({ app.row("可乐 330ml").findViewById<TextView>(R.id.tv_count)!!.text == "1" }))
    }

    @Test
    fun aGoodsSoldInSeveralUnitsIsOrderedInTheUnitChosen() {
        // The admin shows goods' other units.
        app.server.commonSetting().addProperty("itemDisplayConfig", "1")
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        assertFalse(app.texts().contains("矿泉水 550ml 单瓶"))
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.iv_plus)!!)
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("多单位", "矿泉水 550ml", "矿泉水 550ml 单瓶")) }))
        app.tap(app.row("矿泉水 550ml 单瓶").findViewById<View>(R.id.iv_plus)!!)
        assertTrue(app.waitUntil({ AppState.goodsByCategory["DC01"].orEmpty().any { it.itemNo == "G001A" && it.count == 1.0 } }))
        // The case itself is ordered from its row.
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.iv_plus)!!)
        assertTrue(app.waitUntil({ AppState.goodsByCategory["DC01"].orEmpty().any { it.itemNo == "G001" && it.count == 1.0 } }))
    }

    /** On a phone's screen the goods list scrolls in its own space: the search box under it stays, and each row's count buttons show. */
    @Test
    @Config(qualifiers = "w411dp-h732dp")
    fun theSearchBoxStaysUnderAFullGoodsList() {
        app.loginToMain()
        app.click(R.id.ll_goods)
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        val row = app.row("矿泉水 550ml")
        assertTrue(listOf(R.id.iv_plus, R.id.iv_minus).all { row.findViewById<android.widget.ImageView>(it)!!.drawable != null })
        app.click(R.id.tv_searchGoods)
        assertTrue(app.follow() is SearchGoodsAct)
    }
}
