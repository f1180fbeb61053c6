/*
 * Keeps the cart in AppState.goodsByCategory, a map from source number to goods lines, and mirrors
 * cart edits into LitePal UpdataGoods rows. importGoods rebuilds that map and AppState.recentGoods
 * from a server payload, normalising items with initGoods and attaching bundle and promotion data.
 * applyQuantity, increaseCount and reduceCount clamp a count to pack size, stock, purchase limit
 * and promotion limit. They then pass it to updateCartGoods, which edits or appends the cart line
 * and persists it via saveChangedGoods. refreshCount reads the map back to show an item's count.
 */
package com.bradavia.bbl.goods_utils

import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.UpdataGoods
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.StringUtils
import app.net.ApiClient
import org.json.JSONArray
import org.litepal.LitePal
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil

public object GoodsUtil {
    /**
     * Exposes the singleton as a static field so Java callers can write GoodsUtil.instance.
     */
    @JvmField val instance = this
    /**
     * Each array element is one source whose header fields are copied onto its goods; goods with a
     * blank expireDate become cart lines, and the rest can only enter recentGoods.
     */
    fun importGoods(obj: Any?) {
        // Both maps are rebuilt from scratch. If parsing throws, sources already put are kept, the
        // rest are lost, and the update records below are kept.
        AppState.goodsByCategory.clear()
        AppState.recentGoods.clear()

        try {
            val json = ApiClient.gson.toJson(obj)
            val jsonArray = JSONArray(json)

            for (i in 0 until jsonArray.length()) {

                val dataObj = jsonArray.getJSONObject(i)

                val billNo: String = dataObj.getString("sourceNo")
                val branchNo: String = dataObj.getString("branchNo")
                val sourceName: String = dataObj.getString("sourceName")
                val sourceType: String = dataObj.getString("sourceType")
                val startPriceAll: Double = dataObj.getDouble("startPrice")
                val normalTemperature: Double = dataObj.getDouble("normalTemperature")
                val refrigeration: Double = dataObj.getDouble("refrigeration")

                val goodsArray = dataObj.getJSONArray("datas")

                val localList = ArrayList<Goods>()

                for (j in 0 until goodsArray.length()) {
                    val item = goodsArray.getJSONObject(j)
                    val json = item.toString()
                    val goods = ApiClient.gson.fromJson(json, Goods::class.java) as Goods


                    // specType "1" items get combineSta "5"; refreshCount later sums these under
                    // their parentItemNo.
                    if (goods.specType == "1") {
                        goods.combineSta = "5"
                    }
                    if (sourceType == "1") {
                        goods.unit = goods.deliveryUnit
                    }

                    goods.sourceNo = billNo
                    goods.branchNo = branchNo
                    goods.sourceName = sourceName
                    goods.sourceType = sourceType
                    goods.price = goods.orgiPrice
                    goods.count = goods.realQty
                    goods.startPrice = startPriceAll
                    goods.normalTemperature = normalTemperature
                    goods.refrigeration = refrigeration


                    // Must run after sourceType is set above, because initGoods picks its stock
                    // rule from it.
                    initGoods(goods)

                    if (StringUtils.isBlank(goods.expireDate)) {
                        // A matching CartSelect row turns off the selection that initGoods has
                        // just switched on.
                        val dbGoods = LitePal.where(
                            "itemNo = ? and sourceNo = ? and sourceType = ?",
                            goods.itemNo,
                            billNo,
                            sourceType
                        ).findFirst(CartSelect::class.java)
                        if (dbGoods != null) {
                            goods.isSelected = false
                        }
                        localList.add(goods)
                    } else {
                        val expireTime =
                            DateUtils.parseMillis(goods.expireDate, DateUtils.millisPattern)
                        // Dated goods enter recentGoods only with a positive count and an expiry
                        // not yet past, compared in epoch milliseconds.
                        if (goods.count > 0 && expireTime >= System.currentTimeMillis()) {
                            AppState.recentGoods.add(goods)
                        }
                    }
                }

                // 设置促销
                val bdPsGoodsList = if (sourceType != "1") {
                    PromotionCache.bdGoods
                } else PromotionCache2.getBundleGoods()[billNo]

                val parentGoodsList = ArrayList<Goods>()
                for (goods in localList) {
                    // Parents are specType "2" items or item numbers starting with "Z"; the
                    // singles further down use the negated test.
                    if (goods.specType == "2" || goods.itemNo.startsWith("Z")) {
                        parentGoodsList.add(goods)
                    }
                }

                for (parentGoodsItem in parentGoodsList) {
                    // If several bundle entries share an itemNo, each overwrites the last, so the
                    // final match wins.
                    bdPsGoodsList?.forEach { bdPsGoodsItem ->
                        if (parentGoodsItem.itemNo == bdPsGoodsItem.itemNo) {
                            parentGoodsItem.isBind = "1"
                            parentGoodsItem.unit = "组"
                            parentGoodsItem.price = bdPsGoodsItem.price
                            parentGoodsItem.bdPromotionSheetNo = bdPsGoodsItem.promotionSheetNo
                            parentGoodsItem.childGoodsList = bdPsGoodsItem.childGoodsList
                            parentGoodsItem.bdPsPrice = bdPsGoodsItem.bdPsPrice
                            parentGoodsItem.itemQty = bdPsGoodsItem.itemQty
                            parentGoodsItem.parentNo = bdPsGoodsItem.parentNo
                        }
                    }
                }

                // 过滤出非父商品
                val singleGoods = ArrayList<Goods>()
                // Only these singles go through PromotionApplier; parents keep the bundle pricing
                // set above.
                for (goods in localList) {
                    if (!(goods.specType == "2" || goods.itemNo.startsWith("Z"))) {
                        singleGoods.add(goods)
                    }
                }

                // 执行促销
                PromotionApplier.applyAllPromotionsToList(singleGoods)

                for (goods in localList) {
                    val promoNo =
                        PromotionHelper.checkCurrentPromotion(goods)
                    goods.currentPromotionNo = promoNo
                }
                if (localList.size > 1) {
                    localList.sortWith(CreateDateComparator())
                }
                // put replaces any earlier list for a repeated sourceNo, so only the last source
                // with that number survives.
                AppState.goodsByCategory.put(billNo, localList)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        // 清理更新记录
        LitePal.deleteAll(UpdataGoods::class.java)
    }


    /**
     * Counts lines, not quantities, across all sources; lines left at count 0 still count.
     */
    public fun countCartItems(): Int {
        var sum = 0
        for (entry in AppState.goodsByCategory.entries) {
            sum += entry.value.size
        }
        return sum
    }


    /**
     * Returns the count actually applied; with isUpdate false only goods.count is set. Example
     * with supplySpec 6, minSupplyQty 6, stockQty 50: newCount 3 becomes 6, 20 rounds down to 18,
     * and 60 exceeds stock and becomes 50 - 50 % 6 = 48.
     */
    fun applyQuantity(goods: Goods, newCount: Double, isUpdate: Boolean = true): Double {
        val maxQty = goods.maxSupplyQty
        // 判断数量是否合法
        if (newCount <= 0.0) {
            goods.count = 0.0
            if (isUpdate) updateCartGoods(goods)   // 这里是购物车操作才需要去生成购物车商品
            return 0.0
        }
        // A limit below one pack or stock below the minimum order resets the count to 0.
        if (maxQty < goods.supplySpec) {
            goods.count = 0.0
            if (isUpdate) updateCartGoods(goods)
            ToastUtil.showToast("限购小于起订")
            return 0.0
        }
        if (goods.stockQty < goods.minSupplyQty) {
            goods.count = 0.0
            if (isUpdate) updateCartGoods(goods)
            ToastUtil.showToast("库存小于起订")

            return 0.0
        }
        //如果输入的产品数量大于最大库存量
        var tmpQty = newCount
        // The minimum is applied before rounding down to whole packs, so the result is a multiple
        // of supplySpec.
        if (tmpQty < goods.minSupplyQty) tmpQty = goods.minSupplyQty
        tmpQty -= tmpQty % goods.supplySpec            //整除规格量
        if (tmpQty > goods.stockQty) {
            tmpQty = goods.stockQty - goods.stockQty % goods.supplySpec
            ToastUtil.showToast("超过库存数量")
        }
        if (tmpQty > goods.maxSupplyQty) {
            tmpQty = goods.maxSupplyQty - goods.maxSupplyQty % goods.supplySpec
            ToastUtil.showToast("超过限购数量")
        }
        // The promotion cap needs isSpecificReachedStatus false and any of the three sheet
        // numbers; it is the larger of msLimitedQty and limitedQty.
        if (StatusChecker.isSpecificReachedStatus().not()) {
            if (!StringUtils.isBlank(goods.msPromotionSheetNo) ||
                !StringUtils.isBlank(goods.fsPromotionSheetNo) ||
                !StringUtils.isBlank(goods.sdPromotionSheetNo)
            ) {
                val limit = maxOf(goods.msLimitedQty, goods.limitedQty)
                if (tmpQty > limit) {
                    tmpQty = limit - limit % goods.supplySpec
                    ToastUtil.showToast("超过促销限购数量")
                }
            }
        }
        if (isUpdate) {
            val cartCount = countCartItems()
            // goods.count is still the old value, so the 300-line cap only blocks a line at 0,
            // which then stays 0 and is not written.
            if (goods.count == 0.0 && cartCount >= 300) {
                ToastUtil.showWarning("不能超过购物车最大条码数量:300")
            } else {
                if (cartCount > 290) {
                    ToastUtil.showToast("购物车条码已超过290个，建议下单后再添加！")
                }
                goods.count = tmpQty
                updateCartGoods(goods)
            }
        } else goods.count = tmpQty
        return goods.count
    }

    /**
     * Steps down by one pack. Example with supplySpec 5, minSupplyQty 10: count 15 becomes 10, and
     * count 10 becomes 5, which is below the minimum and is cleared to 0.
     */
    fun reduceCount(goods: Goods, isUpdate: Boolean = true): Double {
        val count = goods.count

        if (count <= 0.0) return 0.0
        val minVal: Double = minOf(goods.stockQty, goods.maxSupplyQty)
        goods.count = run {
            goods.count - goods.supplySpec
        }

        // Snaps the count down to whole packs within minVal whenever it goes above it.
        if (goods.count > minVal) {
            goods.count = (minVal - minVal % goods.supplySpec)
        }

        if (goods.count < goods.minSupplyQty) {
            goods.count = 0.0
        }

        if (isUpdate) updateCartGoods(goods)   // 更新购物车
        return goods.count
    }


    /**
     * Steps up one pack; a failed stock or limit check returns the old count and writes nothing.
     */
    fun increaseCount(goods: Goods, isUpdate: Boolean = true): Double {
        val maxQty: Double = goods.maxSupplyQty
        var newQty = run {
            goods.count + goods.supplySpec
        }

        // Rounds minSupplyQty up to a multiple of supplySpec: with 5 and 3 this gives 5 + (3 - 5 %
        // 3) % 3 = 6.
        if (newQty < goods.minSupplyQty) newQty = goods.minSupplyQty + (goods.supplySpec - goods.minSupplyQty % goods.supplySpec) % goods.supplySpec

        if (maxQty < goods.supplySpec) {
            goods.count = 0.0
            if (isUpdate) updateCartGoods(goods)
            ToastUtil.showToast("限购小于起订")
            return 0.0
        }

        if (goods.stockQty < goods.minSupplyQty) {
            goods.count = 0.0
            if (isUpdate) updateCartGoods(goods)

            ToastUtil.showToast("库存小于起订")
            return 0.0
        }

        // Unlike applyQuantity, exceeding stock or the limit rejects the step instead of clamping
        // to the nearest pack.
        if (newQty > goods.stockQty) {
            ToastUtil.showToast("超过库存数量")
            return goods.count
        }

        if (newQty > goods.maxSupplyQty) {
            ToastUtil.showToast("超过限购数量")
            return goods.count
        }
        if (newQty > maxQty) {
            ToastUtil.showToast("已到最大购买数量")
            return goods.count
        }
        if (newQty > goods.stockQty) {
            ToastUtil.showToast("已到最大购买数量")
            return goods.count
        }

        val isNotRejected: Boolean = StatusChecker.isSpecificReachedStatus()
        //限制促销最大购买数量
        if (isNotRejected.not() && (StatusChecker.getStatusGroup() == 1 || StatusChecker.getStatusGroup() == 0)) {
            if (!StringUtils.isBlank(goods.msPromotionSheetNo) ||
                !StringUtils.isBlank(goods.fsPromotionSheetNo) ||
                !StringUtils.isBlank(goods.sdPromotionSheetNo)
            ) {
                val limit: Double =
                    maxOf(goods.msLimitedQty, goods.limitedQty)
                if (newQty > limit) {
                    goods.count = limit - limit % goods.supplySpec
                    if (isUpdate) updateCartGoods(goods)
                    ToastUtil.showToast("不能超过促销限购数量")
                    return goods.count
                }
            }
        }

        if (isUpdate) {
            val cartCount: Int = countCartItems()
            // As in applyQuantity, only a line starting from 0 is blocked by the 300-line cap.
            if (goods.count == 0.0 && cartCount >= 300) {
                ToastUtil.showWarning("不能超过购物车最大条码数量:300")
            } else {
                if (cartCount > 290) {
                    ToastUtil.showToast("购物车条码已超过290个，建议下单后再添加！")
                }
                goods.count = newQty
                updateCartGoods(goods)
            }
        } else goods.count = newQty
        return goods.count
    }

    fun containsBarcode(barcode: String): Boolean {
        return AppState.goodsByCategory.values.any { list ->
            list.any { it.itemSubno == barcode && it.count > 0.0 }
        }

    }

    /**
     * Matches by sourceNo and itemNo. An existing line takes the count as count and realQty, even
     * 0, so it stays in the list; a missing line is added only for a positive count.
     */
    fun updateCartGoods(goods: Goods) {

        val list: MutableList<Goods>? = AppState.goodsByCategory[goods.sourceNo]

        val index = list?.indexOfFirst { it.itemNo == goods.itemNo } ?: -1

        if (index != -1) {

            val gd = AppState.goodsByCategory[goods.sourceNo]!![index]
            gd.parentItemNo = goods.parentItemNo
            gd.count = goods.count
            gd.realQty = goods.count
            // 标记为更新
            gd.isChange = true

            saveChangedGoods(gd)

        } else {

            if (goods.count > 0.0) {
                if (CollectionUtils.isListEmpty(AppState.goodsByCategory[goods.sourceNo])) {
                    AppState.goodsByCategory.put(goods.sourceNo, ArrayList())
                }
                // The stored line is goods.copy() stamped with the current time, the field
                // CreateDateComparator sorts by.
                val gd: Goods = goods.copy()
                gd.count = goods.count
                gd.realQty = goods.count
                gd.createDate =
                    DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.millisPattern)

                // 标记为更新
                gd.isChange = true
                AppState.goodsByCategory[goods.sourceNo]?.add(gd)
                saveChangedGoods(gd)
            }
        }
    }


    /**
     * Branches are tried in order, so under itemDisplayConfig "1" an item with sub-items is summed
     * over them even if its specType is "2".
     */
    fun refreshCount(goods: Goods) {

        val isSingle = AppState.commonSetting.itemDisplayConfig == "1"

        when {
            (isSingle && goods.hasList && !CollectionUtils.isListEmpty(goods.subItemNos)) -> {

                // Sums the counts of cart lines in the same source whose itemNo matches any entry
                // of subItemNos.
                goods.count =
                    if (AppState.goodsByCategory[goods.sourceNo] == null) 0.0
                    else AppState.goodsByCategory[goods.sourceNo]
                        ?.filter { g ->
                            goods.subItemNos.any { sonGoods -> g.itemNo == sonGoods.itemNo }
                        }
                        ?.sumOf { it.count } ?: 0.0
            }

            goods.specType == "2" -> {

                // A specType "2" parent shows the total of its specType "1" children, found by
                // parentItemNo.
                goods.count =
                    if (AppState.goodsByCategory[goods.sourceNo] == null) {
                        0.0
                    } else {
                        AppState.goodsByCategory[goods.sourceNo]!!
                            .filter { it.specType == "1" && goods.itemNo == it.parentItemNo }
                            .sumOf { it.count }
                    }
            }

            else -> {
                val gd: Goods? = AppState.goodsByCategory[goods.sourceNo]
                    ?.firstOrNull { it.itemNo == goods.itemNo }
                if (gd == null) {
                    goods.count = 0.0
                } else {
                    goods.count = gd.count
                }
                // When no line matches, gd is null and this stores an empty string.
                goods.currentPromotionNo =
                    gd?.currentPromotionNo?.toString() ?: ""
            }
        }

    }

    /**
     * Fills defaults in place and returns the same object: non-positive supplySpec and
     * minSupplyQty become 1, and a non-positive maxSupplyQty becomes Double.MAX_VALUE, meaning no
     * limit.
     */
    fun initGoods(goods: Goods): Goods {

        goods.isSelected = true

        if (goods.supplySpec <= 0.0) {
            goods.supplySpec = 1.0
        }

        if (goods.minSupplyQty <= 0.0) {
            goods.minSupplyQty = 1.0
        }

        if (goods.maxSupplyQty <= 0.0) {
            goods.maxSupplyQty = Double.MAX_VALUE
        }

        // Double.MAX_VALUE stock disables the stock checks: for sourceType "1" unless
        // validateStock is "0", otherwise for deliveryType "1" or "3", specType "2" parents, or
        // global isStock "0".
        if (goods.sourceType == "1") {
            if ("0" != goods.validateStock) {
                goods.stockQty = Double.MAX_VALUE
            }

        } else {
            val sta = goods.deliveryType

            if (sta == "1"
                || sta == "3"
                || goods.specType == "2"
                || AppState.commonSetting.isStock == "0"
            ) {
                goods.stockQty = Double.MAX_VALUE
            }
        }

        return goods
    }


    /**
     * Only acts when isChange is set; deleting by itemNo and sourceNo first keeps one UpdataGoods
     * row per pair on this path.
     */
    fun saveChangedGoods(gd: Goods) {
        if (gd.isChange) {

            // 先删除新商品数据库
            LitePal.deleteAll(
                UpdataGoods::class.java,
                "itemNo = ? and sourceNo = ?",
                gd.itemNo,
                gd.sourceNo
            )

            // 保存到更新数据库
            val updataGoods = UpdataGoods()
            updataGoods.setValue(gd)
            updataGoods.save()

            // 删除 最近库存
            if (gd.sourceType == "0") {
                // For sourceType "0" a changed line drops every recentGoods entry with the same
                // itemNo, whatever its source.
                AppState.recentGoods.removeAll { it.itemNo == gd.itemNo }
            }
        }
    }
}
