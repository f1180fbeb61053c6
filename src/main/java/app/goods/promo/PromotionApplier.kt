/*
 * Applies promotions held in PromotionCache to Goods objects, writing the matching promotion
 * records, sheet numbers, prices and limits onto each goods. For one goods, applyAllPromotions is
 * the entry point. Unless sourceType is "1", which hands the goods to SourcePromotionApplier, it
 * clears every promotion field, runs the single-item types MS, FS, SD and ZK, and then runs the
 * list-valued types SZ/ASZ, BF/ABF, BG, MJ and MQ. Every apply step tests validity with isInPeriod
 * against the current clock, so results depend on when they run. bindPromotionSheets copies sheet,
 * date, category, brand and price data from PromotionCache.bdGoods onto goods, and the category,
 * brand and bind checks later read those values.
 */
package app.goods.promo

import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import app.goods.promo.PromotionApplier2 as SourcePromotionApplier

/**
 * 促销应用器：将 PromotionCache 中的促销数据应用到商品上.
 */
object PromotionApplier {

    /**
     * 判断当前时间是否在 [startDate, endDate) 范围内（左闭右开）.
     * 这是一个纯工具方法，不依赖任何类的状态.
     */
    fun isInPeriod(startDate: String, endDate: String): Boolean {
        val startMillis = DateUtils.parseMillis(startDate, DateUtils.millisPattern)
        val endMillis = DateUtils.parseMillis(endDate, DateUtils.millisPattern)
        val currentDateMillis = System.currentTimeMillis()
        // The window is half-open: with start 10:00 and end 12:00, a clock at exactly 10:00 is in
        // period and one at exactly 12:00 is not. The clock is read on every call, so two calls
        // for the same promotion can disagree across a boundary.
        return startMillis <= currentDateMillis && currentDateMillis < endMillis
    }

    /**
     * 清除商品上的所有促销数据.
     * 注意：保留 bdPromotionSheetNo 不清除.
     */
    fun clearPromotions(goods: Goods) {
        // Single-valued promotions are set to null, while list-valued ones are emptied in place,
        // so any other holder of the same list object also sees it empty. bdPromotionSheetNo is
        // left as bindPromotionSheets set it. The prices, limits and discount that MS, FS, SD and
        // ZK write are reset, so an ended promotion leaves no price behind.
        goods.msPromotionGoods = null
        goods.msPromotionSheetNo = ""
        // FS and SD both write promotionPrice and limitedQty, and ZK also writes promotionPrice,
        // so this one reset covers all three.
        goods.promotionPrice = 0.0
        goods.limitedQty = 0.0
        goods.msPromotionPrice = 0.0
        goods.msLimitedQty = 0.0
        goods.discount = 0.0
        goods.fsPromotionGoods = null
        goods.fsPromotionSheetNo = ""
        goods.sdPromotionGoods = null
        goods.sdPromotionSheetNo = ""
        goods.zkPromotionGoods = null
        goods.zkPromotionSheetNo = ""
        goods.szPromotionGoods.clear()
        goods.szPromotionSheetNo = ""
        goods.aszPromotionGoods.clear()
        goods.aszPromotionSheetNo = ""
        goods.bfPromotionGoods.clear()
        goods.bfPromotionSheetNo = ""
        goods.abfPromotionGoods.clear()
        goods.abfPromotionSheetNo = ""
        goods.bgPromotionGoods.clear()
        goods.bgPromotionSheetNo = ""
        goods.mjPromotionGoods.clear()
        goods.mjPromotionSheetNo = ""
        goods.amjPromotionGoods.clear()
        goods.amjPromotionSheetNo = ""
        goods.mqPromotionGoods.clear()
        goods.mqPromotionSheetNo = ""
    }

    // ========== BF / ABF ==========

    /**
     * 应用 BF 促销.
     * 支持两种匹配：不限商品（filterType=0，记为 ABF）+ 商品级（filterType=1/2/3，记为 BF）.
     */
    fun applyBfAndAbfPromotions(goods: Goods) {
        // 1. 不限商品：filterType == "0"
        val abfPromotionGoodsList = PromotionCache.bfGoods.filter { goods -> goods.filterType == "0" }
            .filter { promotionGoods ->
                isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    && ((promotionGoods.stockType == "1") && (goods.stockType == "0")
                    || (promotionGoods.stockType == "2") && !(goods.stockType == "0")
                    || goods.isBind != "1"
                    || promotionGoods.bindType == "1")
            }
        // An unrestricted promotion passes if it is in period and meets any one of four
        // conditions: promotion stockType "1" with goods stockType "0"; promotion stockType "2"
        // with any other goods stockType; goods isBind other than "1"; or promotion bindType "1".
        // Goods whose isBind is not "1" therefore ignore stock type entirely. The first filter's
        // lambda parameter named goods is the promotion record, not the goods argument.
        if (!CollectionUtils.isListEmpty(abfPromotionGoodsList)) {
            goods.abfPromotionGoods.addAll(abfPromotionGoodsList)
            // All matches are appended to the list, but the sheet number comes from the first
            // match in PromotionCache.bfGoods order.
            goods.abfPromotionSheetNo = abfPromotionGoodsList.first().sheetNo
        }

        // 2. 商品级：filterType == 1(类别)/2(品牌)/3(单品)
        val bfPromotionGoodsList = PromotionCache.bfGoods.filter { promotionGoods ->
            val filterValue = if (promotionGoods.filterValue.contains(",")) {
                // Comma-separated filter values are split without trimming. "A,B" yields A and B,
                // but "A, B" yields " B", which only matches an identical string with the leading
                // space.
                promotionGoods.filterValue.split(",")
            } else {
                listOf(promotionGoods.filterValue)
            }
            (promotionGoods.filterType == "1") && filterValue.contains(goods.itemClsno)
                    || (promotionGoods.filterType == "2") && filterValue.contains(goods.itemBrandno)
                    || (promotionGoods.filterType == "3") && filterValue.contains(goods.itemNo)
        }.filter { promotionGoods ->
            isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                && ((promotionGoods.stockType == "1") && (goods.stockType == "0")
                || (promotionGoods.stockType == "2") && !(goods.stockType == "0")
                || goods.isBind != "1"
                || promotionGoods.bindType == "1")
        }

        // A promotion matches by category (filterType 1), brand (2) or item (3), then must pass
        // the same period, stock and bind test as the unrestricted list. FilterType "0" never
        // reaches this list, because none of the three branches accepts it.
        if (!CollectionUtils.isListEmpty(bfPromotionGoodsList)) {
            goods.bfPromotionGoods.addAll(bfPromotionGoodsList)
            goods.bfPromotionSheetNo = bfPromotionGoodsList.first().sheetNo
        }
    }

    // ========== BG ==========

    /**
     * 应用 BG 促销. 3 层级匹配：类别 -> 品牌 -> 单品，命中有效促销即返回.
     */
    fun applyBgPromotions(goods: Goods) {
        // 1. 类别级匹配
        val bgTier1ItemClsnoList = PromotionCache.bgTier1Groups.keys.filter { key ->
            val filterValue = if (key.contains(",")) {
                // Each group key is split on commas the same way as BF filter values, with no
                // trimming.
                key.split(",")
            } else {
                listOf(key)
            }
            filterValue.contains(goods.itemClsno)
        }
        // The key scan only decides whether to look further. The promotions are then read from the
        // group stored under exactly goods.itemClsno. If the only matching key is comma-joined,
        // such as "C1,C2", that get returns null and this tier adds nothing.
        if (!CollectionUtils.isListEmpty(bgTier1ItemClsnoList)) {
            PromotionCache.bgTier1Groups[goods.itemClsno]?.let { promotionGoodsImpls ->
                if (!CollectionUtils.isListEmpty(promotionGoodsImpls)) {
                    // Only the period is checked here; BG applies no stock or bind condition.
                    val bfTier1PromotionGoods = promotionGoodsImpls.filter { promotionGoods ->
                        isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    }
                    if (!CollectionUtils.isListEmpty(bfTier1PromotionGoods)) {
                        goods.bgPromotionSheetNo = bfTier1PromotionGoods.first().sheetNo
                        goods.bgPromotionGoods.addAll(bfTier1PromotionGoods)
                        // Returning at the first tier with an in-period promotion means a category
                        // match hides any brand or item promotions. A tier whose promotions are
                        // all out of period falls through to the next tier.
                        return
                    }
                }
            }
        }

        // 2. 品牌级匹配
        val bgTier2ItemBrandnoList = PromotionCache.bgTier2Groups.keys.filter { key ->
            val filterValue = if (key.contains(",")) {
                key.split(",")
            } else {
                listOf(key)
            }
            filterValue.contains(goods.itemBrandno)
        }
        if (!CollectionUtils.isListEmpty(bgTier2ItemBrandnoList)) {
            // As in the category tier, the group is read by the exact itemBrandno key, whatever
            // comma-joined key matched in the scan.
            PromotionCache.bgTier2Groups[goods.itemBrandno]?.let { promotionGoodsImpls ->
                if (!CollectionUtils.isListEmpty(promotionGoodsImpls)) {
                    val bfTier2PromotionGoods = promotionGoodsImpls.filter { promotionGoods ->
                        isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    }
                    if (!CollectionUtils.isListEmpty(bfTier2PromotionGoods)) {
                        goods.bgPromotionSheetNo = bfTier2PromotionGoods.first().sheetNo
                        goods.bgPromotionGoods.addAll(bfTier2PromotionGoods)
                        return
                    }
                }
            }
        }

        // 3. 单品级匹配
        val bgTier3ItemNoList = PromotionCache.bgTier3Groups.keys.filter { key ->
            val filterValue = if (key.contains(",")) {
                key.split(",")
            } else {
                listOf(key)
            }
            filterValue.contains(goods.itemNo)
        }
        if (!CollectionUtils.isListEmpty(bgTier3ItemNoList)) {
            // The item tier reads the group keyed exactly by itemNo.
            PromotionCache.bgTier3Groups[goods.itemNo]?.let { promotionGoodsImpls ->
                if (!CollectionUtils.isListEmpty(promotionGoodsImpls)) {
                    val bfTier3PromotionGoods = promotionGoodsImpls.filter { promotionGoods ->
                        isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    }
                    if (!CollectionUtils.isListEmpty(bfTier3PromotionGoods)) {
                        goods.bgPromotionSheetNo = bfTier3PromotionGoods.first().sheetNo
                        // This is the last tier, so no return is needed after it.
                        goods.bgPromotionGoods.addAll(bfTier3PromotionGoods)
                    }
                }
            }
        }
    }

    // ========== FS ==========

    /**
     * 应用 FS 促销. 单品级，检查有效期.
     */
    fun applyFsPromotion(goods: Goods) {
        // fsGoods is keyed by itemNo, so each goods has at most one FS candidate.
        if (PromotionCache.fsGoods.containsKey(goods.itemNo)) {
            val promotionGoods = PromotionCache.fsGoods.getValue(goods.itemNo)
            if (isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                // An out-of-period entry leaves the goods untouched, which relies on
                // clearPromotions having reset promotionPrice and limitedQty beforehand.
                goods.promotionPrice = promotionGoods.price
                // limitedQty is the result of NumberFormatter.subtractDouble applied to the
                // promotion's limitedQty and orderedQty.
                goods.limitedQty = NumberFormatter.subtractDouble(promotionGoods.limitedQty, promotionGoods.orderedQty)
                goods.fsPromotionGoods = promotionGoods
                goods.fsPromotionSheetNo = promotionGoods.sheetNo
            }
        }
    }

    // ========== MJ / AMJ ==========

    /**
     * 应用 MJ 促销. 支持不限商品（filterType=0，记为 AMJ）+ 商品级（filterType=1/2/3，记为 MJ）.
     */
    fun applyMjPromotions(goods: Goods) {
        // 1. 不限商品
        val amjPromotionGoodsList = PromotionCache.mjGoods.filter { goods -> goods.filterType == "0" }
            .filter { promotionGoods ->
                isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    && (goods.isBind != "1" || promotionGoods.bindType == "1")
            }
        // An unrestricted MJ promotion must be in period, and for goods with isBind "1" its
        // bindType must be "1".
        if (!CollectionUtils.isListEmpty(amjPromotionGoodsList)) {
            goods.amjPromotionGoods.addAll(amjPromotionGoodsList)
            goods.amjPromotionSheetNo = amjPromotionGoodsList.first().sheetNo
        }

        // 2. 商品级
        val mjPromotionGoodsList = PromotionCache.mjGoods.filter { promotionGoods ->
            val filterValue = if (promotionGoods.filterValue.contains(",")) {
                promotionGoods.filterValue.split(",")
            } else {
                listOf(promotionGoods.filterValue)
            }
            (promotionGoods.filterType == "1") && filterValue.contains(goods.itemClsno)
                    || (promotionGoods.filterType == "2") && filterValue.contains(goods.itemBrandno)
                    || (promotionGoods.filterType == "3") && filterValue.contains(goods.itemNo)
        }.filter { promotionGoods ->
            isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                && (goods.isBind != "1" || promotionGoods.bindType != "0")
        }

        // Item-level MJ is looser on binding than the unrestricted list. For goods with isBind
        // "1", any bindType except "0" passes, and there is no stock type test at all.
        if (!CollectionUtils.isListEmpty(mjPromotionGoodsList)) {
            // The sheet number is taken from the first match in PromotionCache.mjGoods order.
            goods.mjPromotionSheetNo = mjPromotionGoodsList.first().sheetNo
            goods.mjPromotionGoods.addAll(mjPromotionGoodsList)
        }
    }

    // ========== MQ ==========

    /**
     * 应用 MQ 促销. 3 层级匹配：类别 -> 品牌 -> 单品.
     * 结构同 BG.
     */
    fun applyMqPromotions(goods: Goods) {
        // 1. 类别级
        val mqTier1ItemClsnoList = PromotionCache.mqTier1Groups.keys.filter { key ->
            val filterValue = if (key.contains(",")) {
                // The three tiers mirror BG: keys are split on commas without trimming and only
                // gate the lookup.
                key.split(",")
            } else {
                listOf(key)
            }
            filterValue.contains(goods.itemClsno)
        }
        if (!CollectionUtils.isListEmpty(mqTier1ItemClsnoList)) {
            // The promotions come from the group stored under exactly goods.itemClsno, so a match
            // only on a comma-joined key adds nothing.
            PromotionCache.mqTier1Groups[goods.itemClsno]?.let { promotionGoodsImpls ->
                if (!CollectionUtils.isListEmpty(promotionGoodsImpls)) {
                    val mqTier1PromotionGoods = promotionGoodsImpls.filter { promotionGoods ->
                        isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    }
                    if (!CollectionUtils.isListEmpty(mqTier1PromotionGoods)) {
                        goods.mqPromotionSheetNo = mqTier1PromotionGoods.first().sheetNo
                        goods.mqPromotionGoods.addAll(mqTier1PromotionGoods)
                        // The first tier with an in-period promotion wins; brand and item groups
                        // are not read after it.
                        return
                    }
                }
            }
        }

        // 2. 品牌级
        val mqTier2ItemBrandnoList = PromotionCache.mqTier2Groups.keys.filter { key ->
            val filterValue = if (key.contains(",")) {
                key.split(",")
            } else {
                listOf(key)
            }
            filterValue.contains(goods.itemBrandno)
        }
        if (!CollectionUtils.isListEmpty(mqTier2ItemBrandnoList)) {
            // The group is read by the exact itemBrandno key.
            PromotionCache.mqTier2Groups[goods.itemBrandno]?.let { promotionGoodsImpls ->
                if (!CollectionUtils.isListEmpty(promotionGoodsImpls)) {
                    val mqTier2PromotionGoods = promotionGoodsImpls.filter { promotionGoods ->
                        isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    }
                    if (!CollectionUtils.isListEmpty(mqTier2PromotionGoods)) {
                        goods.mqPromotionSheetNo = mqTier2PromotionGoods.first().sheetNo
                        goods.mqPromotionGoods.addAll(mqTier2PromotionGoods)
                        return
                    }
                }
            }
        }

        // 3. 单品级
        val mqTier3ItemNoList = PromotionCache.mqTier3Groups.keys.filter { key ->
            val filterValue = if (key.contains(",")) {
                key.split(",")
            } else {
                listOf(key)
            }
            filterValue.contains(goods.itemNo)
        }
        if (!CollectionUtils.isListEmpty(mqTier3ItemNoList)) {
            // The group is read by the exact itemNo key; as the last tier, it needs no return.
            PromotionCache.mqTier3Groups[goods.itemNo]?.let { promotionGoodsImpls ->
                if (!CollectionUtils.isListEmpty(promotionGoodsImpls)) {
                    val mqTier3PromotionGoods = promotionGoodsImpls.filter { promotionGoods ->
                        isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    }
                    if (!CollectionUtils.isListEmpty(mqTier3PromotionGoods)) {
                        goods.mqPromotionSheetNo = mqTier3PromotionGoods.first().sheetNo
                        goods.mqPromotionGoods.addAll(mqTier3PromotionGoods)
                    }
                }
            }
        }
    }

    // ========== MS ==========

    /**
     * 应用 MS 促销. 单品级，检查有效期和可用数量.
     */
    fun applyMsPromotion(goods: Goods) {
        if (PromotionCache.msGoods.containsKey(goods.itemNo)) {
            val promotionGoods = PromotionCache.msGoods.getValue(goods.itemNo)
            // For example, buyQty 10 and orderedQty 7 give availableQty 3.
            val availableQty = promotionGoods.buyQty - promotionGoods.orderedQty
            // All three checks must pass. A promotion with no remaining quantity, or with
            // limitedQty of zero or less, is skipped even while in period.
            if (isInPeriod(promotionGoods.startDate, promotionGoods.endDate) && availableQty > 0 && promotionGoods.limitedQty > 0) {
                // MS writes its own msPromotionPrice and msLimitedQty rather than promotionPrice,
                // so the FS, SD and ZK steps that follow in applyAllPromotions do not overwrite
                // it.
                goods.msPromotionPrice = promotionGoods.price
                // With availableQty 3 and limitedQty 5, msLimitedQty becomes 3; with limitedQty 2,
                // it becomes 2.
                goods.msLimitedQty = availableQty.coerceAtMost(promotionGoods.limitedQty)
                goods.msPromotionGoods = promotionGoods
                goods.msPromotionSheetNo = promotionGoods.sheetNo
            }
        }
    }

    // ========== SD ==========

    /**
     * 应用 SD 促销. 单品级，检查有效期.
     */
    fun applySdPromotion(goods: Goods) {
        if (PromotionCache.sdGoods.containsKey(goods.itemNo)) {
            val promotionGoods = PromotionCache.sdGoods.getValue(goods.itemNo)
            if (isInPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                // SD runs after FS in applyAllPromotions. When both are in period, SD's price and
                // limit replace FS's, while fsPromotionGoods and fsPromotionSheetNo stay set.
                goods.promotionPrice = promotionGoods.price
                goods.sdPromotionGoods = promotionGoods
                goods.sdPromotionSheetNo = promotionGoods.sheetNo
                goods.limitedQty = NumberFormatter.subtractDouble(promotionGoods.limitedQty, promotionGoods.orderedQty)
            }
        }
    }

    // ========== SZ / ASZ ==========

    /**
     * 应用 SZ 促销. ASZ = 不限商品（filterType=0）. SZ = 商品级（filterType=1/2/3）.
     */
    fun applyAszAndSzPromotions(goods: Goods) {
        // 1. 不限商品
        val aszPromotionGoodsList = PromotionCache.szGoods.filter { goods -> goods.filterType == "0" }
            .filter { promotionGoods ->
                isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                    && ((promotionGoods.stockType == "1") && (goods.stockType == "0")
                    || ((promotionGoods.stockType == "2") && !(goods.stockType == "0"))
                    || goods.isBind != "1"
                    || promotionGoods.bindType == "1")
            }
        // This uses the same test as ABF: goods with isBind other than "1", or a promotion with
        // bindType "1", pass regardless of stock type.
        if (!CollectionUtils.isListEmpty(aszPromotionGoodsList)) {
            goods.aszPromotionGoods.addAll(aszPromotionGoodsList)
            goods.aszPromotionSheetNo = aszPromotionGoodsList.first().sheetNo
        }

        // 2. 商品级
        val szPromotionGoodsList = PromotionCache.szGoods.filter { promotionGoods ->
            val filterValue = if (promotionGoods.filterValue.contains(",")) {
                promotionGoods.filterValue.split(",")
            } else {
                listOf(promotionGoods.filterValue)
            }
            (promotionGoods.filterType == "1") && filterValue.contains(goods.itemClsno)
                    || (promotionGoods.filterType == "2") && filterValue.contains(goods.itemBrandno)
                    || (promotionGoods.filterType == "3") && filterValue.contains(goods.itemNo)
        }.filter { promotionGoods ->
            isInPeriod(promotionGoods.startDate, promotionGoods.endDate)
                && ((promotionGoods.stockType == "1") && (goods.stockType == "0")
                || ((promotionGoods.stockType == "2") && !(goods.stockType == "0")))
        }

        // Item-level SZ has no bind condition; only the stock type pairing decides. For example,
        // promotion stockType "1" needs goods stockType "0", and promotion stockType "2" needs any
        // goods stockType except "0".
        if (!CollectionUtils.isListEmpty(szPromotionGoodsList)) {
            goods.szPromotionGoods.addAll(szPromotionGoodsList)
            goods.szPromotionSheetNo = szPromotionGoodsList.first().sheetNo
        }
    }

    // ========== ZK ==========

    /**
     * 应用 ZK 折扣促销. 取第一个匹配的促销.
     */
    fun applyZkPromotion(goods: Goods) {
        // find stops at the first promotion in its period whose filter matches, in cache order.
        // filterType "0" matches every goods.
        val zkPromotionGoods = PromotionCache.zkGoods.find { promotionGoods ->
            val filterValue = promotionGoods.filterValue
            val filterValues = if (filterValue.contains(",")) {
                promotionGoods.filterValue.split(",")
            } else {
                listOf(promotionGoods.filterValue)
            }
            isInPeriod(promotionGoods.startDate, promotionGoods.endDate) && ((promotionGoods.filterType == "0")
                || (promotionGoods.filterType == "1") && filterValues.contains(goods.itemClsno)
                || (promotionGoods.filterType == "2") && filterValues.contains(goods.itemBrandno)
                || (promotionGoods.filterType == "3") && filterValues.contains(goods.itemNo))
        }
        // When no in-period promotion matches, the ZK fields keep the values clearPromotions gave
        // them.
        if (zkPromotionGoods == null) return
        // The find predicate already required the period; this repeats the check against a fresh
        // clock reading.
        if (isInPeriod(zkPromotionGoods.startDate, zkPromotionGoods.endDate)) {
            goods.zkPromotionGoods = zkPromotionGoods
            goods.zkPromotionSheetNo = zkPromotionGoods.sheetNo
            // ZK runs after FS and SD, so a matching ZK price replaces theirs in promotionPrice
            // while limitedQty keeps the FS or SD value. For example, orgiPrice 12.5 with discount
            // 0.8 gives a promotionPrice of 10.00.
            goods.discount = zkPromotionGoods.discount
            // 促销价 = 原价 * 折扣率，保留 2 位小数
            goods.promotionPrice = NumberFormatter.multiplyScaled(goods.orgiPrice, goods.discount, 2)
        }
    }

    // ========== 统一入口：应用所有促销 ==========

    /**
     * 对单个商品应用所有促销（sourceType=1 走 SourcePromotionApplier，否则清除后逐项应用）.
     */
    fun applyAllPromotions(goods: Goods) {
        // With sourceType "1", the whole goods goes to SourcePromotionApplier, and none of the
        // steps below run for it.
        if (goods.sourceType != "1") {
            // Clearing first keeps the list-valued promotions from gaining duplicates when this
            // runs again on the same goods, because the apply steps only ever addAll.
            // It also resets promotionPrice, limitedQty, msPromotionPrice and discount, so they
            // keep no earlier values when no FS, SD, ZK or MS promotion applies.
            clearPromotions(goods)
            // MS writes separate fields. FS, SD and ZK all write promotionPrice, in that order, so
            // the last one that applies wins.
            applyMsPromotion(goods)
            applyFsPromotion(goods)
            applySdPromotion(goods)
            applyZkPromotion(goods)
            // Each list-valued step only appends and sets its own sheet number, so the order among
            // these five does not change the result.
            applyAszAndSzPromotions(goods)
            applyBfAndAbfPromotions(goods)
            applyBgPromotions(goods)
            applyMjPromotions(goods)
            applyMqPromotions(goods)
        } else {
            SourcePromotionApplier.applyAllPromotions(goods)
        }
    }

    /**
     * 批量应用所有促销.
     */
    fun applyAllPromotionsToList(goodsList: List<Goods>) {
        // An empty list changes nothing.
        if (CollectionUtils.isListEmpty(goodsList)) return
        // The first goods alone decides the route. If the first item has sourceType "1", the
        // entire list goes to SourcePromotionApplier.applyPromotionsToList. Otherwise every item
        // goes through applyAllPromotions, which checks each item's own sourceType again.
        if (goodsList.first().sourceType != "1") {
            goodsList.forEach { goods -> applyAllPromotions(goods) }
        } else {
            SourcePromotionApplier.applyPromotionsToList(goodsList)
        }
    }

    // ========== 绑定促销单 ==========

    /**
     * 按 itemNo 从 PromotionCache.bdGoods 中匹配，把促销单信息写到商品上（多条匹配时以最后一条为准）.
     */
    fun bindPromotionSheets(goodsList: List<Goods>) {
        if (CollectionUtils.isListEmpty(goodsList)) return
        // With no bdGoods cached, no goods is changed.
        if (CollectionUtils.isListEmpty(PromotionCache.bdGoods)) return

        // Every goods is compared with every cached bdGoods, so the cost grows with the product of
        // both sizes. A later bdGoods with the same itemNo overwrites every field an earlier one
        // set.
        for (goods in goodsList) {
            for (bdGoods in PromotionCache.bdGoods) {
                if (goods.itemNo == bdGoods.itemNo) {
                    goods.bdPromotionSheetNo = bdGoods.promotionSheetNo
                    goods.currentPromotionNo = bdGoods.promotionSheetNo
                    goods.startDate = bdGoods.startDate
                    goods.endDate = bdGoods.endDate
                    // BF, MJ, SZ, ZK and the BG and MQ tiers later match against the category and
                    // brand copied here. Binding before applyAllPromotions therefore changes which
                    // promotions match.
                    goods.itemClsno = bdGoods.itemClsno
                    goods.itemBrandno = bdGoods.itemBrandno
                    // Setting isBind to "2" makes the goods pass every isBind != "1" check in the
                    // apply steps.
                    goods.isBind = "2"
                    goods.type = "2"
                    goods.salePrice = bdGoods.salePrice
                    goods.price = bdGoods.price
                }
            }
        }
    }
}
