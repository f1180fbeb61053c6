/*
 * Matches the promotions held in PromotionCache2 against one Goods object and writes the results
 * onto it. Every cache lookup is keyed first by goods.sourceNo. The next key is the item number, a
 * class, brand or item-number group key, or a list entry whose filterType and comma-separated
 * filterValue say which goods it covers. An entry is used only when it passes a period check. Ms,
 * Fs, Sd and Zk each write a single entry with its price, limit or discount, while the list kinds
 * append matches to the goods' lists and record the first match's sheetNo. applyAllPromotions
 * clears the goods first and then runs each kind in a fixed order, so later kinds overwrite the
 * shared price fields and the lists never keep entries from an earlier run.
 */
package app.goods.promo

import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods

/**
 * 促销活动应用器
 * 功能：将缓存中的促销活动应用到商品对象上
 */
object PromotionApplier2 {

    /**
     * 验证当前时间是否在促销活动的生效期间内
     */
    fun isWithinPeriod(
        startDate: String,
        endDate: String
    ): Boolean {
        // Both dates are parsed with DateUtils.millisPattern; how a date in another format is
        // handled is left to DateUtils.parseMillis.
        val startTimeMillis =
            DateUtils.parseMillis(startDate, DateUtils.millisPattern)
        val endTimeMillis = DateUtils.parseMillis(endDate, DateUtils.millisPattern)
        // The current time is read once, so both comparisons use the same instant.
        val currentTimeMillis = System.currentTimeMillis()
        // The period is half-open: with start 1000 and end 2000, the times 1000 and 1999 count but
        // 2000 does not, so a period ending at 2000 and one starting at 2000 never both apply.
        return currentTimeMillis >= startTimeMillis && currentTimeMillis < endTimeMillis
    }

    /**
     * 清除商品的所有促销相关数据
     */
    fun clearPromotions(goods: Goods) {
        goods.msPromotionGoods = null
        // The prices, limits and discount that Ms, Fs, Sd and Zk write are reset too, so a
        // promotion that has ended leaves no price behind when this runs again.
        goods.msPromotionSheetNo = ""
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

        // The list kinds are emptied in place with clear() rather than replaced; the apply methods
        // only ever call addAll, so without this step a second run would append the same entries
        // again.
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

    /**
     * 应用BF促销
     */
    fun applyBfPromotions(goods: Goods) {
        // The list for this source holds both whole-order entries (filterType "0") and targeted
        // ones; a null or empty list ends the method with nothing written.
        val bfPromotionList = PromotionCache2.getBfGoods()[goods.sourceNo]
        if (CollectionUtils.isListEmpty(bfPromotionList)) {
            return
        }

        // filterType 为 0 的促销
        val amountPromotionList = bfPromotionList!!.filter {
            it.filterType == "0"
        } as MutableList<PromotionGoods>
        if (!CollectionUtils.isListEmpty(amountPromotionList)) {
            // 按 stockType、生效期间、isBind 与 bindType 进行匹配
            val matchedList = amountPromotionList.filter {
                // Trace: a goods with stockType "0" and isBind "0" keeps an entry with stockType
                // "2", because goods.isBind != "1" alone satisfies the bracket; only a bound goods
                // (isBind "1") needs the stockType pair or bindType "1".
                PromotionApplier.isInPeriod(it.startDate, it.endDate) &&
                        ((it.stockType == "1" && goods.stockType == "0") ||
                        (it.stockType == "2" && goods.stockType != "0") ||
                        (goods.isBind != "1" ||
                                it.bindType == "1"))
            } as MutableList<PromotionGoods>

            // An entry must be in its period; then any one of the stockType and bind conditions
            // keeps it.
            if (!CollectionUtils.isListEmpty(matchedList)) {
                // Whole-order matches go to the abf list, kept apart from the targeted bf list
                // below; the sheet number is that of the first match in cache order.
                goods.abfPromotionGoods.addAll(matchedList)
                goods.abfPromotionSheetNo = matchedList.first().sheetNo
            }
        }

        // 按分类、品牌或商品编号匹配的促销
        val singlePromotionList = bfPromotionList.filter { promotion ->
            val values = if (promotion.filterValue.contains(",")) {
                // A filterValue of "C1,C2" gives ["C1","C2"], and each piece must equal the goods
                // field exactly, so "C1, C2" would leave " C2" with its space and miss "C2".
                // Entries with filterType "0" fail all three branches, so none is taken again
                // here.
                promotion.filterValue.split(",")
            } else {
                listOf(promotion.filterValue)
            }

            (promotion.filterType == "1" && values.contains(goods.itemClsno)) ||
                    (promotion.filterType == "2" && values.contains(goods.itemBrandno)) ||
                    (promotion.filterType == "3" && values.contains(goods.itemNo))
        } as MutableList<PromotionGoods>
        if (!CollectionUtils.isListEmpty(singlePromotionList)) {
            // 按 stockType、生效期间、isBind 与 bindType 进行匹配
            val matchedList = singlePromotionList.filter {
                // Same rule as the whole-order filter, written without the inner brackets; since
                // || groups either way, the result is the same.
                PromotionApplier.isInPeriod(it.startDate, it.endDate) &&
                        ((it.stockType == "1" && goods.stockType == "0") ||
                        (it.stockType == "2" && goods.stockType != "0") ||
                        goods.isBind != "1" ||
                        it.bindType == "1")
            } as MutableList<PromotionGoods>

            if (!CollectionUtils.isListEmpty(matchedList)) {
                // bf receives every in-period match, while bfPromotionSheetNo names only the first
                // of them.
                goods.bfPromotionGoods.addAll(matchedList)
                goods.bfPromotionSheetNo = matchedList.first().sheetNo
            }
        }
    }

    /**
     * 应用BG促销：依次按商品分类、品牌、商品编号匹配，匹配成功即返回
     */
    fun applyBgPromotions(goods: Goods) {
        //匹配商品分类
        val groupClsNoMap = PromotionCache2.getType1Groups()[goods.sourceNo]
        // The stages run class, then brand, then item number. The first stage that yields an
        // in-period entry writes the bg fields and returns, so a goods matched by class never gets
        // brand entries; a stage whose entries are all out of period falls through to the next.
        if (!CollectionUtils.isMapEmpty(groupClsNoMap)) {
            // The keys are scanned only to decide whether any key covers the goods' class number;
            // a key "C1,C2" covers "C1".
            val matchKey = groupClsNoMap!!.keys
                .filter { key ->
                    val valueList = if (key.contains(",")) {
                        key.split(",")
                    } else {
                        listOf(key)
                    }
                    valueList.contains(goods.itemClsno)
                }

            if (!CollectionUtils.isListEmpty(matchKey)) {
                //匹配到商品分类，获取商品分类的memInfoList
                val memInfoList = groupClsNoMap[goods.itemClsno]
                // The list is fetched with the item's own class number as the key: the cache
                // files each piece of a comma-joined key such as "A,B" under its own key.
                if (!CollectionUtils.isListEmpty(memInfoList)) {
                    //验证当前时间是否在促销活动的生效期间内
                    val finalMemInfoList = memInfoList!!.filter { mem ->
                        isWithinPeriod(mem.startDate, mem.endDate)
                    } as MutableList<PromotionGoods>

                    //商品赋值
                    if (!CollectionUtils.isListEmpty(finalMemInfoList)) {
                        // The first in-period entry supplies the sheet number, and the whole
                        // filtered list is appended.
                        goods.bgPromotionSheetNo = finalMemInfoList.first().sheetNo
                        goods.bgPromotionGoods.addAll(finalMemInfoList)
                        return
                    }
                }
            }
        }

        //匹配商品品牌
        val groupBrandNoMap = PromotionCache2.getType2Groups()[goods.sourceNo]
        // The brand stage mirrors the class stage: the list is read under goods.itemBrandno
        // itself, not under the key that matched.
        if (!CollectionUtils.isMapEmpty(groupBrandNoMap)) {
            val matchKey = groupBrandNoMap!!.keys
                .filter { key ->
                    val valueList = if (key.contains(",")) {
                        key.split(",")
                    } else {
                        listOf(key)
                    }
                    valueList.contains(goods.itemBrandno)
                }

            if (!CollectionUtils.isListEmpty(matchKey)) {
                //匹配到商品品牌，那么就获取memInfoList
                val memInfoList = groupBrandNoMap[goods.itemBrandno]
                // A matched key with no list under the exact brand number, or a list with nothing
                // in period, lets control go on to the item-number stage.
                if (!CollectionUtils.isListEmpty(memInfoList)) {
                    //验证当前时间是否在促销活动的生效期间内
                    val finalMemInfoList = memInfoList!!.filter { mem ->
                        isWithinPeriod(mem.startDate, mem.endDate)
                    } as MutableList<PromotionGoods>

                    //商品赋值
                    if (!CollectionUtils.isListEmpty(finalMemInfoList)) {
                        goods.bgPromotionSheetNo = finalMemInfoList.first().sheetNo
                        goods.bgPromotionGoods.addAll(finalMemInfoList)
                        return
                    }
                }
            }
        }

        //匹配商品id
        val groupItemNoMap = PromotionCache2.getType3Groups()[goods.sourceNo]
        // This is the last stage, so no return follows a match; if all three stages fail, the bg
        // fields keep the empty values that clearPromotions set.
        if (!CollectionUtils.isMapEmpty(groupItemNoMap)) {
            val matchKey = groupItemNoMap!!.keys
                .filter { key ->
                    val valueList = if (key.contains(",")) {
                        key.split(",")
                    } else {
                        listOf(key)
                    }
                    valueList.contains(goods.itemNo)
                }

            if (!CollectionUtils.isListEmpty(matchKey)) {
                //匹配到商品id，那么就获取memInfoList
                val memInfoList = groupItemNoMap[goods.itemNo]
                if (!CollectionUtils.isListEmpty(memInfoList)) {
                    //验证当前时间是否在促销活动的生效期间内
                    val finalMemInfoList = memInfoList!!.filter { mem ->
                        isWithinPeriod(mem.startDate, mem.endDate)
                    } as MutableList<PromotionGoods>

                    //商品赋值
                    if (!CollectionUtils.isListEmpty(finalMemInfoList)) {
                        goods.bgPromotionSheetNo = finalMemInfoList.first().sheetNo
                        goods.bgPromotionGoods.addAll(finalMemInfoList)
                    }
                }
            }
        }
    }

    /**
     * 应用FS促销
     */
    fun applyFsPromotion(goods: Goods) {
        // Fs is looked up by exact item number in a per-source map; containsKey is checked first,
        // so getValue cannot throw.
        val itemGoodsMap = PromotionCache2.getRfsSdGoods()[goods.sourceNo]
        if (itemGoodsMap != null && itemGoodsMap.containsKey(goods.itemNo)) {
            val promotionGoods = itemGoodsMap.getValue(goods.itemNo)
            if (isWithinPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                // Fs writes the shared promotionPrice and limitedQty; in applyAllPromotions, Sd
                // and then Zk run later and overwrite promotionPrice when they apply.
                goods.promotionPrice = promotionGoods.price
                // limitedQty is derived from the entry's limitedQty and orderedQty through
                // NumberFormatter.subtractDouble rather than copied directly.
                goods.limitedQty = NumberFormatter.subtractDouble(
                    promotionGoods.limitedQty, promotionGoods.orderedQty
                )
                goods.fsPromotionGoods = promotionGoods
                goods.fsPromotionSheetNo = promotionGoods.sheetNo
            }
        }
    }

    /**
     * 应用MJ促销
     */
    fun applyMjPromotions(goods: Goods) {
        // Built like the BF method, but the whole-order filter below has no stockType check.
        val mjPromotionList = PromotionCache2.getRmjGoods()[goods.sourceNo]
        if (CollectionUtils.isListEmpty(mjPromotionList)) {
            return
        }

        // filterType 为 0 的促销
        val amountPromotionList = mjPromotionList!!.filter {
            it.filterType == "0"
        } as MutableList<PromotionGoods>
        if (!CollectionUtils.isListEmpty(amountPromotionList)) {
            // 按生效期间、isBind 与 bindType 进行匹配
            val matchedList = amountPromotionList.filter {
                // An entry must be in its period, and a bound goods (isBind "1") keeps only
                // bindType "1". These filters use PromotionApplier.isInPeriod, not isWithinPeriod
                // from this object.
                PromotionApplier.isInPeriod(it.startDate, it.endDate) &&
                        (goods.isBind != "1" || it.bindType == "1")
            } as MutableList<PromotionGoods>

            if (!CollectionUtils.isListEmpty(matchedList)) {
                goods.amjPromotionGoods.addAll(matchedList)
                goods.amjPromotionSheetNo = matchedList.first().sheetNo
            }
        }

        // 按分类、品牌或商品编号匹配的促销
        val singlePromotionList = mjPromotionList.filter { promotion ->
            val values = if (promotion.filterValue.contains(",")) {
                promotion.filterValue.split(",")
            } else {
                listOf(promotion.filterValue)
            }

            (promotion.filterType == "1" && values.contains(goods.itemClsno)) ||
                    (promotion.filterType == "2" && values.contains(goods.itemBrandno)) ||
                    (promotion.filterType == "3" && values.contains(goods.itemNo))
        } as MutableList<PromotionGoods>
        if (!CollectionUtils.isListEmpty(singlePromotionList)) {
            // 按生效期间、isBind 与 bindType 进行匹配
            val matchedList = singlePromotionList.filter {
                // For targeted entries, a bound goods keeps any bindType other than "0", so
                // bindType "2" passes here, whereas the whole-order filter above needs exactly
                // "1".
                PromotionApplier.isInPeriod(it.startDate, it.endDate) &&
                        (goods.isBind != "1" || it.bindType != "0")
            } as MutableList<PromotionGoods>

            if (!CollectionUtils.isListEmpty(matchedList)) {
                // Targeted matches go to mj and whole-order ones to amj; in each case the sheet
                // number is the first match's.
                goods.mjPromotionSheetNo = matchedList.first().sheetNo
                goods.mjPromotionGoods.addAll(matchedList)
            }
        }
    }

    /**
     * 应用MQ促销：依次按商品分类、品牌、商品编号匹配，匹配成功即返回
     */
    fun applyMqPromotions(goods: Goods) {
        //type=1 itemclasnos
        val itemClsNoMap = PromotionCache2.getMjType1Groups()[goods.sourceNo]
        // The same staged search as BG, but over the Mj group caches and writing the mq fields; a
        // class hit with an in-period entry returns before the brand and item-number stages are
        // tried.
        if (!CollectionUtils.isMapEmpty(itemClsNoMap)) {
            //获取包含该商品分类的所有key
            val matchKeys = itemClsNoMap!!.keys
                .filter { key ->
                    val valueList = if (key.contains(",")) {
                        key.split(",")
                    } else {
                        listOf(key)
                    }
                    valueList.contains(goods.itemClsno)
                }
            if (!CollectionUtils.isListEmpty(matchKeys)) {
                //获取商品
                val promotionGoodsList = itemClsNoMap[goods.itemClsno]
                // The same lookup rule as in BG applies: the cache files each piece of a
                // comma-joined key under its own key.
                if (!CollectionUtils.isListEmpty(promotionGoodsList)) {
                    //判断是否在促销期内
                    val finalPromotionGoodsList = promotionGoodsList!!.filter { mems ->
                        isWithinPeriod(mems.startDate, mems.endDate)
                    } as MutableList<PromotionGoods>

                    //设置商品
                    if (!CollectionUtils.isListEmpty(finalPromotionGoodsList)) {
                        goods.mqPromotionSheetNo = finalPromotionGoodsList.first().sheetNo
                        goods.mqPromotionGoods.addAll(finalPromotionGoodsList)
                        return
                    }
                }
            }
        }

        //type=2 itembrandnos
        val itemBrandNoMap = PromotionCache2.getMjType2Groups()[goods.sourceNo]
        // Brand stage: the list is read under goods.itemBrandno and is used only when some key
        // covers that brand.
        if (!CollectionUtils.isMapEmpty(itemBrandNoMap)) {
            //获取包含该商品品牌的所有key
            val matchKeys = itemBrandNoMap!!.keys
                .filter { key ->
                    val valueList = if (key.contains(",")) {
                        key.split(",")
                    } else {
                        listOf(key)
                    }
                    valueList.contains(goods.itemBrandno)
                }
            if (!CollectionUtils.isListEmpty(matchKeys)) {
                //获取商品
                val promotionGoodsList = itemBrandNoMap[goods.itemBrandno]
                if (!CollectionUtils.isListEmpty(promotionGoodsList)) {
                    //判断是否在促销期内
                    val finalPromotionGoodsList = promotionGoodsList!!.filter { mem ->
                        isWithinPeriod(mem.startDate, mem.endDate)
                    } as MutableList<PromotionGoods>

                    //设置商品
                    if (!CollectionUtils.isListEmpty(finalPromotionGoodsList)) {
                        goods.mqPromotionSheetNo = finalPromotionGoodsList.first().sheetNo
                        goods.mqPromotionGoods.addAll(finalPromotionGoodsList)
                        return
                    }
                }
            }
        }

        //type=3 itemnos
        val itemNoMap = PromotionCache2.getMjType3Groups()[goods.sourceNo]
        // The item-number stage is last and writes without returning.
        if (!CollectionUtils.isMapEmpty(itemNoMap)) {
            //获取包含该商品编号的所有key
            val matchKeys = itemNoMap!!.keys
                .filter { key ->
                    val valueList = if (key.contains(",")) {
                        key.split(",")
                    } else {
                        listOf(key)
                    }
                    valueList.contains(goods.itemNo)
                }
            if (!CollectionUtils.isListEmpty(matchKeys)) {
                //获取商品
                val promotionGoodsList = itemNoMap[goods.itemNo]
                if (!CollectionUtils.isListEmpty(promotionGoodsList)) {
                    //判断是否在促销期内
                    val finalPromotionGoodsList = promotionGoodsList!!.filter { mems ->
                        isWithinPeriod(mems.startDate, mems.endDate)
                    } as MutableList<PromotionGoods>

                    //设置商品
                    if (!CollectionUtils.isListEmpty(finalPromotionGoodsList)) {
                        goods.mqPromotionSheetNo = finalPromotionGoodsList.first().sheetNo
                        goods.mqPromotionGoods.addAll(finalPromotionGoodsList)
                    }
                }
            }
        }

    }

    /**
     * 应用MS促销
     */
    fun applyMsPromotion(goods: Goods) {
        // Ms writes its own msPromotionPrice and msLimitedQty, so it neither reads nor changes the
        // shared promotionPrice and limitedQty that Fs, Sd and Zk write.
        val itemGoodsMap = PromotionCache2.getRmsSdGoods()[goods.sourceNo]
        if (itemGoodsMap != null && itemGoodsMap.containsKey(goods.itemNo)) {
            val promotionGoods = itemGoodsMap.getValue(goods.itemNo)
            if (isWithinPeriod(promotionGoods.startDate, promotionGoods.endDate)) {
                goods.msPromotionPrice = promotionGoods.price
                goods.msLimitedQty = NumberFormatter.subtractDouble(
                    promotionGoods.limitedQty, promotionGoods.orderedQty
                )
                goods.msPromotionGoods = promotionGoods
                goods.msPromotionSheetNo = promotionGoods.sheetNo
            }
        }
    }

    /**
     * 应用SD促销
     */
    fun applySdPromotion(goods: Goods) {
        // The elvis return ends the method when the source has no map, and the next check ends it
        // when the item number is absent.
        val itemPromotionGoodMap = PromotionCache2.getRsdSdGoods()[goods.sourceNo] ?: return
        if (!itemPromotionGoodMap.containsKey(goods.itemNo)) {
            return
        }
        val promotionGood = itemPromotionGoodMap.getValue(goods.itemNo)
        if (isWithinPeriod(promotionGood.startDate, promotionGood.endDate)) {
            // Sd runs after Fs in applyAllPromotions, so when both have an in-period entry for the
            // item, Sd's price and limit replace those of Fs while fsPromotionGoods stays set.
            goods.promotionPrice = promotionGood.price
            goods.sdPromotionGoods = promotionGood
            goods.sdPromotionSheetNo = promotionGood.sheetNo
            goods.limitedQty = NumberFormatter.subtractDouble(
                promotionGood.limitedQty, promotionGood.orderedQty
            )
        }
    }

    /**
     * 应用SZ促销
     */
    fun applySzPromotions(goods: Goods) {
        val szPromotionList = PromotionCache2.getRszGoods()[goods.sourceNo]
        if (CollectionUtils.isListEmpty(szPromotionList)) {
            return
        }

        // filterType 为 0 的促销
        val amountPromotionList = szPromotionList!!.filter {
            it.filterType == "0"
        } as MutableList<PromotionGoods>
        // Whole-order sz entries use the same rule as BF, so an unbound goods keeps any in-period
        // entry whatever its stockType.
        if (!CollectionUtils.isListEmpty(amountPromotionList)) {
            // 按 stockType、生效期间、isBind 与 bindType 进行匹配
            val matchedList = amountPromotionList.filter {
                PromotionApplier.isInPeriod(it.startDate, it.endDate) &&
                        ((it.stockType == "1" && goods.stockType == "0") ||
                        (it.stockType == "2" && goods.stockType != "0") ||
                        (goods.isBind != "1" ||
                                it.bindType == "1"))
            } as MutableList<PromotionGoods>

            if (!CollectionUtils.isListEmpty(matchedList)) {
                goods.aszPromotionGoods.addAll(matchedList)
                goods.aszPromotionSheetNo = matchedList.first().sheetNo
            }
        }

        // 按分类、品牌或商品编号匹配的促销
        val singlePromotionList = szPromotionList.filter { promotion ->
            val values = if (promotion.filterValue.contains(",")) {
                promotion.filterValue.split(",")
            } else {
                listOf(promotion.filterValue)
            }

            (promotion.filterType == "1" && values.contains(goods.itemClsno)) ||
                    (promotion.filterType == "2" && values.contains(goods.itemBrandno)) ||
                    (promotion.filterType == "3" && values.contains(goods.itemNo))
        } as MutableList<PromotionGoods>
        // No bind check is made at this level; an entry is kept when it is in period and its
        // stockType pairs with the goods.
        if (!CollectionUtils.isListEmpty(singlePromotionList)) {
            // 按 stockType 与生效期间进行匹配
            val matchedList = singlePromotionList.filter {
                // A targeted entry needs stockType "1" with goods stockType "0", or "2" with any
                // other goods stockType; an entry with any other stockType is never kept.
                PromotionApplier.isInPeriod(it.startDate, it.endDate) &&
                        ((it.stockType == "1" && goods.stockType == "0") ||
                        (it.stockType == "2" && goods.stockType != "0"))
            } as MutableList<PromotionGoods>

            if (!CollectionUtils.isListEmpty(matchedList)) {
                goods.szPromotionGoods.addAll(matchedList)
                goods.szPromotionSheetNo = matchedList.first().sheetNo
            }
        }
    }

    /**
     * 应用折扣促销
     */
    fun applyZkPromotion(goods: Goods) {
        // Only one discount entry is applied: firstOrNull takes the first entry in cache order
        // that is in period and covers the goods.
        val zkPromotionList = PromotionCache2.getZkGoods()[goods.sourceNo]
        if (CollectionUtils.isListEmpty(zkPromotionList)) {
            return
        }

        // 查找匹配的折扣促销
        val matchedPromotion = zkPromotionList!!.firstOrNull { promotion ->
            val values = if (promotion.filterValue.contains(",")) {
                promotion.filterValue.split(",")
            } else {
                listOf(promotion.filterValue)
            }
            isWithinPeriod(promotion.startDate, promotion.endDate) && (promotion.filterType == "0" ||  // 全部商品
                    (promotion.filterType == "1" && values.contains(goods.itemClsno)) ||
                    (promotion.filterType == "2" && values.contains(goods.itemBrandno)) ||
                    (promotion.filterType == "3" && values.contains(goods.itemNo)))
        }

        // The period is checked again here before any field is written.
        matchedPromotion?.let { promotion ->
            if (isWithinPeriod(promotion.startDate, promotion.endDate)) {
                goods.zkPromotionGoods = promotion
                goods.zkPromotionSheetNo = promotion.sheetNo
                goods.discount = promotion.discount
                // The discount price is computed from goods.orgiPrice and the stored discount by
                // NumberFormatter.multiplyScaled with scale argument 2; it replaces any
                // promotionPrice that Fs or Sd set earlier in applyAllPromotions.
                goods.promotionPrice = NumberFormatter.multiplyScaled(
                    goods.orgiPrice,
                    goods.discount,
                    2
                )
            }
        }
    }

    /**
     * 应用所有类型的促销活动到商品上
     */
    fun applyAllPromotions(goods: Goods) {
        // 首先清除所有促销数据
        clearPromotions(goods)

        // 依次应用各类促销
        applyMsPromotion(goods)
        applyFsPromotion(goods)
        applySdPromotion(goods)
        // Zk runs after Fs and Sd, so a matching discount decides promotionPrice, while the
        // limitedQty and goods fields they set are left in place.
        applyZkPromotion(goods)      // 折扣
        // The list kinds from here on write separate fields, so their order among themselves does
        // not change the result.
        applySzPromotions(goods)
        applyBfPromotions(goods)
        applyBgPromotions(goods)
        applyMjPromotions(goods)
        applyMqPromotions(goods)
    }

    /**
     * 批量应用促销活动到商品列表
     */
    fun applyPromotionsToList(goodsList: List<Goods>) {
        // Each goods is cleared and updated in place, one after another, and an empty list does
        // nothing. isWithinPeriod reads the clock on every call, so goods late in a long list are
        // checked against a later instant.
        goodsList.forEach { goods ->
            applyAllPromotions(goods)
        }
    }
}
