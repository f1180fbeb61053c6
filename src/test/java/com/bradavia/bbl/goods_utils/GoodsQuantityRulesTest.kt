/*
 * Checks the quantity rules of GoodsUtil directly, without starting any screen, by building bare
 * Goods values and reading what applyQuantity, increaseCount and reduceCount return. Where a rule
 * refuses or trims a quantity, the test also reads the latest toast through Robolectric's
 * ShadowToast, so each toast check must follow straight after the call that raised it.
 */
package com.bradavia.bbl.goods_utils

import com.bradavia.bbl.bean.Goods
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The cart quantity rules of GoodsUtil: whole packs, minimum order, stock and purchase limit. */
@RunWith(RobolectricTestRunner::class)
class GoodsQuantityRulesTest {
    /**
     * The defaults make one pack equal to the minimum order of 6, with room in stock and limit, so
     * each test changes only the field it is about.
     */
    private fun goods(spec: Double = 6.0, min: Double = 6.0, stock: Double = 100.0, max: Double = 1000.0) = Goods().apply {
        supplySpec = spec; minSupplyQty = min; stockQty = stock; maxSupplyQty = max
    }

    @Test
    fun typedQuantityIsRoundedToPacksAndCappedByStockAndLimit() {
        // Typing 25 with packs of 6 is expected to round down to 4 whole packs, 24.
        assertEquals(24.0, GoodsUtil.applyQuantity(goods(), 25.0, false), 0.0)
        // Stock 20 holds 3 whole packs, so 30 comes down to 18.
        assertEquals(18.0, GoodsUtil.applyQuantity(goods(stock = 20.0), 30.0, false), 0.0)
        assertEquals("超过库存数量", ShadowToast.getTextOfLatestToast())
        assertEquals(12.0, GoodsUtil.applyQuantity(goods(max = 14.0), 30.0, false), 0.0)
        assertEquals("超过限购数量", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun goodsThatCannotReachTheMinimumAreRefused() {
        // A limit of 4 below the minimum of 6 refuses the goods outright with 0, whatever is
        // typed.
        assertEquals(0.0, GoodsUtil.applyQuantity(goods(max = 4.0), 12.0, false), 0.0)
        assertEquals("限购小于起订", ShadowToast.getTextOfLatestToast())
        assertEquals(0.0, GoodsUtil.applyQuantity(goods(stock = 3.0), 12.0, false), 0.0)
        assertEquals("库存小于起订", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun plusAddsOnePackUntilStockAndMinusClearsBelowTheMinimum() {
        // Packs of 2, minimum 5, stock 8, starting from 6: plus reaches 8, plus again stays at 8,
        // minus gives 6, and minus once more would give 4, below 5, so the count drops to 0.
        val g = goods(spec = 2.0, min = 5.0, stock = 8.0).apply { count = 6.0 }
        assertEquals(8.0, GoodsUtil.increaseCount(g, false), 0.0)
        assertEquals(8.0, GoodsUtil.increaseCount(g, false), 0.0)
        assertEquals("超过库存数量", ShadowToast.getTextOfLatestToast())
        assertEquals(6.0, GoodsUtil.reduceCount(g, false), 0.0)
        assertEquals(0.0, GoodsUtil.reduceCount(g, false), 0.0)
    }

    @Test
    fun plusAndMinusKeepTheCountInWholePacks() {
        // The first plus reaches the minimum of 5 at the next whole pack of 2.
        assertEquals(6.0, GoodsUtil.increaseCount(goods(spec = 2.0, min = 5.0), false), 0.0)
        // A count above the stock of 7 comes down to the whole packs the stock holds.
        assertEquals(6.0, GoodsUtil.reduceCount(goods(spec = 2.0, min = 2.0, stock = 7.0).apply { count = 10.0 }, false), 0.0)
    }
}
