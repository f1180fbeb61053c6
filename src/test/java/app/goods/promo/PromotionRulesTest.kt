/*
 * Loads supplier promotion JSON into PromotionCache2, runs PromotionApplier2.applyAllPromotions on
 * fresh Goods and checks which sheet numbers, prices and limits land on each item. Bundles are
 * checked separately, through PromotionCache.parsePromotion. Periods are built from the current
 * clock, so an open window always contains the moment the test runs, while an over window lies
 * fixed in the past. The first test relies on a later load replacing what an earlier load left for
 * supplier S1.
 */
package app.goods.promo

import com.bradavia.bbl.bean.Goods
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

/** The promotion rules as PromotionApplier2 applies what PromotionCache2 loaded for a supplier, and bundles as PromotionCache reads them. */
@RunWith(RobolectricTestRunner::class)
class PromotionRulesTest {
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    /**
     * One day either side of now in milliseconds (86,400,000 = 24 × 3600 × 1000), written in the
     * same pattern as the parsed dates.
     */
    private val open = """"startDate":"${format.format(Date(System.currentTimeMillis() - 86_400_000))}","endDate":"${format.format(Date(System.currentTimeMillis() + 86_400_000))}""""
    /**
     * A closed window long past: any rule carrying it must be ignored.
     */
    private val over = """"startDate":"2020-01-01 00:00:00","endDate":"2020-01-02 00:00:00""""

    /**
     * Every item comes from supplier S1 at an original price of 20.0, matching the S1 keys loaded
     * below. Only the item number and class vary.
     */
    private fun goods(itemNo: String, cls: String = "C1") = Goods().apply {
        this.itemNo = itemNo; itemClsno = cls; sourceNo = "S1"; orgiPrice = 20.0
    }

    /**
     * Keys in the JSON join a type prefix and the supplier, as in RMS:S1 or RZK:S1.
     */
    private fun load(json: String) = PromotionCache2.loadAllSuppliers(JSONObject(json), "S1")

    @Test
    fun flashSaleAndSpecialPriceApplyOnlyInTheirPeriod() {
        load("""{"RMS:S1":{"A":{"sheetNo":"MS1","price":9.9,"limitedQty":10,"orderedQty":3,$open},
                           "B":{"sheetNo":"MS2","price":5,"limitedQty":10,"orderedQty":0,$over}},
                 "RSD:S1":{"A":{"sheetNo":"SD1","price":15,"limitedQty":6,"orderQty":2,$open}}}""")
        val a = goods("A")
        PromotionApplier2.applyAllPromotions(a)
        assertEquals("MS1", a.msPromotionSheetNo)
        assertEquals(9.9, a.msPromotionPrice, 0.001)
        // The flash-sale quantity left is limitedQty minus orderedQty: 10 − 3 = 7.
        assertEquals(7.0, a.msLimitedQty, 0.001)
        assertEquals("SD1", a.sdPromotionSheetNo)
        assertEquals(15.0, a.promotionPrice, 0.001)
        // The special price subtracts orderQty instead: 6 − 2 = 4.
        assertEquals(4.0, a.limitedQty, 0.001)

        val b = goods("B")
        PromotionApplier2.applyAllPromotions(b)
        // B's only flash sale has a past window, so no sheet number is set.
        assertEquals("", b.msPromotionSheetNo)

        // Once the promotions are gone, their prices go with them.
        load("{}")
        // The same object is reapplied, so prices set by the first run must be reset rather than
        // kept.
        PromotionApplier2.applyAllPromotions(a)
        assertEquals(0.0, a.promotionPrice, 0.0)
        assertEquals(0.0, a.msPromotionPrice, 0.0)
    }

    @Test
    fun discountMatchesByClassAndPricesFromTheOriginalPrice() {
        // ZK0 would match C2 too, but its window is over. ZK1 lists its classes comma-separated
        // under filterType 1.
        load("""{"RZK:S1":[{"sheetNo":"ZK0","discount":0.5,"filterType":"1","filterValue":"C2",$over},{"sheetNo":"ZK1","discount":0.85,"filterType":"1","filterValue":"C1,C2",$open}]}""")
        val inClass = goods("A", "C2")
        PromotionApplier2.applyAllPromotions(inClass)
        assertEquals("ZK1", inClass.zkPromotionSheetNo)
        // The discount multiplies the original price: 20.0 × 0.85 = 17.0.
        assertEquals(17.0, inClass.promotionPrice, 0.001)

        val other = goods("B", "C9")
        PromotionApplier2.applyAllPromotions(other)
        // Class C9 is in neither rule's list.
        assertTrue(other.zkPromotionSheetNo.isEmpty())
    }

    @Test
    fun fullReductionNeedsItsPeriodAndGiftsListEveryGiftItem() {
        // MJ1 and MJ2 name their items under filterType 3. MJ3 has filterType 0 with an empty
        // value and a past window.
        load("""{"RMJ:S1":[{"sheetNo":"MJ1","filterType":"3","filterValue":"A",$open},
                          {"sheetNo":"MJ2","filterType":"3","filterValue":"B",$over},
                          {"sheetNo":"MJ3","filterType":"0","filterValue":"",$over}],
                 "RBF:S1":[{"sheetNo":"BF2","filterType":"3","filterValue":"B",$over,"bfItemData":[]},
                           {"sheetNo":"BF1","filterType":"1","filterValue":"C1",$open,
                           "bfItemData":[{"giftQty":2.0,"giftName":"纸巾","giftUnitNo":"包"},{"giftQty":1.5,"giftName":"杯子","giftUnitNo":"个"}]}]}""")
        val a = goods("A")
        PromotionApplier2.applyAllPromotions(a)
        assertEquals("MJ1", a.mjPromotionSheetNo)
        assertEquals("BF1", a.bfPromotionSheetNo)
        // The gift quantities 2.0 and 1.5 come out as 2/1: the fraction is dropped, not rounded
        // up, and the quantities are joined with a slash.
        assertEquals("2/1", a.bfPromotionGoods.single().giftListQty)
        assertEquals("纸巾/杯子", a.bfPromotionGoods.single().giftName)

        val b = goods("B", "C9")
        PromotionApplier2.applyAllPromotions(b)
        assertTrue(b.mjPromotionSheetNo.isEmpty())
        // No rule here sets the amj field, so it stays empty too.
        assertTrue(b.amjPromotionSheetNo.isEmpty())
        // BF2 names B but is over, and BF1's class C1 does not match C9.
        assertTrue(b.bfPromotionSheetNo.isEmpty())
    }

    @Test
    fun bundleBecomesOneGroupOfItsItemsSoldByTheSet() {
        // Bundles come from a BD array of their own, parsed by PromotionCache rather than
        // PromotionCache2.
        PromotionCache.parsePromotion(JSONObject("""{"BD":[{"itemNo":"BD1","itemName":"早餐组合","promotionSheetNo":"BD2026",
            "itemDetails":[{"itemNo":"A","itemName":"牛奶"},{"itemNo":"B","itemName":"面包"}]}]}"""))
        val bundle = PromotionCache.bdGoods.single()
        assertEquals("BD2026", bundle.bdPromotionSheetNo)
        // A bundle is marked with isBind "1" and sold per set: the unit is 组 and the supply spec
        // is 1. Its item details become child goods in their listed order.
        assertEquals("1", bundle.isBind)
        assertEquals("组", bundle.unit)
        assertEquals(1.0, bundle.supplySpec, 0.0)
        assertEquals(listOf("A", "B"), bundle.childGoodsList.map { it.itemNo })
    }
}
