/*
 * Builds the list of promotion goods whose validity period is current and hands it to the attached
 * view. loadGoods clears the shared goods list, then visits category codes 1 to 10. It handles
 * only the code that matches the requested type, or every code when the type is 0. For each code
 * it reads the matching PromotionCache collection, keeps the entries PromotionApplier.isInPeriod
 * accepts, and appends them in category order. Some categories are deduplicated by sheetNo, and
 * one converts ordinary Goods into minimal PromotionGoods rows.
 */
package promotion2

import app.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionApplier

/**
 * 促销商品列表P层
 */
class PromotionPresenter(activity: RxAppCompatActivity) : BasePresenter<PromotionListCallback>() {

    private var activity: RxAppCompatActivity = activity
    private var goods: MutableList<PromotionGoods> = mutableListOf()

    /**
     * 加载促销商品
     * @param goodsType 促销类型，0 表示全部
     */
    fun loadGoods(goodsType: Int) {
        // Clearing first keeps results from piling up across calls, and the view gets the same
        // list instance each time. A type outside 0..10 matches no branch, so showGoods receives
        // an empty list.
        goods.clear()

        // Category 1 is deduplicated by sheetNo: distinctBy keeps the first in-period entry per
        // sheet number in the map's iteration order. For example, in-period entries A(sheet S1),
        // B(S1) and C(S2) yield rows A and C.
        if (goodsType == 0 || goodsType == 1) {
            val filterList = mutableListOf<PromotionGoods>()
            for (promotionGoods in PromotionCache.msGoods.values) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    filterList.add(promotionGoods)
                }
            }
            goods.addAll(filterList.distinctBy { it.sheetNo })
        }

        // Unlike categories 1 and 3, these entries are appended without deduplication, so each
        // in-period entry becomes its own row.
        if (goodsType == 0 || goodsType == 2) {
            for (promotionGoods in PromotionCache.fsGoods.values) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    goods.add(promotionGoods)
                }
            }
        }

        // Category 3 follows the same per-sheetNo deduplication as category 1, so only the first
        // in-period entry of each sheet is kept.
        if (goodsType == 0 || goodsType == 3) {
            val filterList = mutableListOf<PromotionGoods>()
            for (promotionGoods in PromotionCache.sdGoods.values) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    filterList.add(promotionGoods)
                }
            }
            goods.addAll(filterList.distinctBy { it.sheetNo })
        }

        // zkGoods, szGoods, bfGoods and mjGoods are iterated directly rather than through .values,
        // and each in-period element is appended as is.
        if (goodsType == 0 || goodsType == 4) {
            for (promotionGoods in PromotionCache.zkGoods) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    goods.add(promotionGoods)
                }
            }
        }

        if (goodsType == 0 || goodsType == 5) {
            for (promotionGoods in PromotionCache.szGoods) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    goods.add(promotionGoods)
                }
            }
        }

        // These two sources are iterated by their map values, so each map entry contributes at
        // most one row.
        if (goodsType == 0 || goodsType == 6) {
            for (promotionGoods in PromotionCache.promotionGoodsById.values) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    goods.add(promotionGoods)
                }
            }
        }

        if (goodsType == 0 || goodsType == 7) {
            for (promotionGoods in PromotionCache.bfGoods) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    goods.add(promotionGoods)
                }
            }
        }

        if (goodsType == 0 || goodsType == 8) {
            for (promotionGoods in PromotionCache.mjGoods) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    goods.add(promotionGoods)
                }
            }
        }

        if (goodsType == 0 || goodsType == 9) {
            for (promotionGoods in PromotionCache.mqGoodsById.values) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    goods.add(promotionGoods)
                }
            }
        }

        // 普通商品按单号去重后转换为促销商品
        if (goodsType == 0 || goodsType == 10) {
            // bdGoods holds plain Goods rather than PromotionGoods, so in-period items are first
            // collected here and converted afterwards.
            val filterList = mutableListOf<Goods>()
            for (promotionGoods in PromotionCache.bdGoods) {
                if (PromotionApplier.isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                    filterList.add(promotionGoods)
                }
            }
            // Deduplication keys on each Goods' own sheetNo, while the created row takes its
            // promotionSheetNo. Only the sheet number and the two dates are copied; every other
            // PromotionGoods field keeps its constructor default.
            filterList.distinctBy { it.sheetNo }.forEach {
                val promotionGoods: PromotionGoods = PromotionGoods()
                promotionGoods.sheetNo = it.promotionSheetNo
                promotionGoods.startDate = it.startDate
                promotionGoods.endDate = it.endDate
                goods.add(promotionGoods)
            }
        }

        // The !! means a NullPointerException is thrown unless a view is attached when loadGoods
        // runs.
        getAttachedView()!!.showGoods(goods )
    }
}
