/*
 * Decides which promotion applies to a Goods item, what unit price follows from it, and how
 * promotion tags and prices appear in a row's views. Each promotion kind has a sheet-number field
 * on Goods and a two-letter code, and the code is looked for inside currentPromotionNo, so the
 * same mapping from code to field repeats in every method. checkCurrentPromotion checks the stored
 * choice against the promotion objects and falls back to selectDefaultPromotion, which writes
 * currentPromotionNo and isChange and saves the item through GoodsUtil. The bind methods read
 * currentPromotionNo as it stands, so a blank value hides the current-promotion label and leaves
 * the base price. Prices come either from calcPrice, which depends on quantity and is used by
 * updatePrice, or from bindPrice's own rule keyed on the chosen promotion; both store the result
 * in goods.currentPrice.
 */
package app.goods.promo

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import viewholder.GoodsViewHolder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.common.CollectionUtils
import app.common.StringUtils

/**
 * 商品促销逻辑辅助类
 */
object PromotionHelper {

    /**
     * 根据当前促销优先级，计算单价
     */
    fun calcPrice(goods: Goods, isLimitCheck: Boolean = false): Double {
        // The base price is the result whenever no promotion condition below passes. The method
        // only reads goods and changes nothing on it.
        var price = goods.price
        // 促销优先级 (秒杀 MS > 首单 FS > 特价 SD > 折扣 ZK)
        if (!StringUtils.isBlank(goods.fsPromotionSheetNo)) {
            // 购买数量未超过限购数量时使用促销价
            if (isLimitCheck && goods.limitedQty > 0 || goods.count.toDouble() <= goods.limitedQty) {
                price = goods.promotionPrice
            }
        } else if (!StringUtils.isBlank(goods.sdPromotionSheetNo)) {
            // Same limit rule as the FS branch, against the same limitedQty and promotionPrice
            // fields. It is reached only when the FS sheet number is blank.
            if (isLimitCheck && goods.limitedQty > 0 || goods.count.toDouble() <= goods.limitedQty) {
                price = goods.promotionPrice
            }
        } else if (!StringUtils.isBlank(goods.zkPromotionSheetNo)) {
            // A discount sheet applies promotionPrice with no quantity limit. It is reached only
            // when both the FS and SD sheet numbers are blank.
            price = goods.promotionPrice
        }
        // MS is checked outside the else-if chain and after it, so when its condition holds it
        // overwrites any FS, SD or ZK price; this is how MS gets top priority. When its condition
        // fails, the price found by the chain above is kept, not the base price.
        if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
            // Uses the MS fields msLimitedQty and msPromotionPrice. Example: msLimitedQty 2, count
            // 2, isLimitCheck false: 2 <= 2 passes and the price becomes msPromotionPrice.
            if (isLimitCheck && goods.msLimitedQty > 0 || goods.count.toDouble() <= goods.msLimitedQty) {
                price = goods.msPromotionPrice
            }
        }
        return price
    }

    /**
     * Makes sure currentPromotionNo names a promotion that still exists on the item, choosing a
     * default when it is blank or stale, and returns the resulting value. Any clearing sets
     * isChange to true.
     */
    fun checkCurrentPromotion(goods: Goods): String {
        // 如果还没选中促销，按优先级选择默认促销
        if (StringUtils.isBlank(goods.currentPromotionNo)) {
            selectDefaultPromotion(goods)
        } else {
            // The kind is found by substring and the branches are tried in a fixed order (MS, FS,
            // SD, ZK, SZ, BF, BG, MJ, MQ), so the first code found wins. A number that contains
            // none of these codes is kept unchanged.
            if (goods.currentPromotionNo.contains("MS")) {
                // For the single-object kinds (MS, FS, SD, ZK), the choice is cleared when the
                // matching promotion object is null or its sheetNo differs. The two branches
                // together cover both cases.
                if (goods.msPromotionGoods != null && goods.msPromotionGoods?.sheetNo != goods.currentPromotionNo) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                } else if (goods.msPromotionGoods == null) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                }
            } else if (goods.currentPromotionNo.contains("FS")) {
                if (goods.fsPromotionGoods != null && goods.fsPromotionGoods?.sheetNo != goods.currentPromotionNo) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                } else if (goods.fsPromotionGoods == null) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                }
            } else if (goods.currentPromotionNo.contains("SD")) {
                if (goods.sdPromotionGoods != null && goods.sdPromotionGoods?.sheetNo != goods.currentPromotionNo) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                } else if (goods.sdPromotionGoods == null) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                }

            } else if (goods.currentPromotionNo.contains("ZK")) {
                if (goods.zkPromotionGoods != null && goods.zkPromotionGoods?.sheetNo != goods.currentPromotionNo) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                } else if (goods.zkPromotionGoods == null) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                }
            } else if (goods.currentPromotionNo.contains("SZ")) {
                // The SZ choice stays only if its number is found in szPromotionGoods or, failing
                // that, in aszPromotionGoods; it is cleared only when both lists miss. BF and MJ
                // below follow the same two-list search.
                val szPromotionGoods = goods.szPromotionGoods
                var find = szPromotionGoods.any { it.sheetNo == goods.currentPromotionNo }
                if(!find) {
                    val aszPromotionGoods = goods.aszPromotionGoods
                    find = aszPromotionGoods.any { it.sheetNo == goods.currentPromotionNo }
                    if(!find) {
                        goods.currentPromotionNo = ""
                        goods.isChange = true
                    }
                }
            } else if (goods.currentPromotionNo.contains("BF")) {
                val bfPromotionGoods = goods.bfPromotionGoods
                var find = bfPromotionGoods.any { it.sheetNo == goods.currentPromotionNo }
                if(!find) {
                    val abfPromotionGoods = goods.abfPromotionGoods
                    find = abfPromotionGoods.any { it.sheetNo == goods.currentPromotionNo }
                    if(!find) {
                        goods.currentPromotionNo = ""
                        goods.isChange = true
                    }
                }
            } else if (goods.currentPromotionNo.contains("BG")) {
                // Unlike SZ, BF and MJ, the BG check searches one list only; MQ below does the
                // same.
                val bgPromotionGoods = goods.bgPromotionGoods
                if (!bgPromotionGoods.any { it.sheetNo == goods.currentPromotionNo }) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                }
            } else if (goods.currentPromotionNo.contains("MJ")) {
                val mjPromotionGoods = goods.mjPromotionGoods
                var find = mjPromotionGoods.any { it.sheetNo == goods.currentPromotionNo }
                if(!find) {
                    val amjPromotionGoods = goods.amjPromotionGoods
                    find = amjPromotionGoods.any { it.sheetNo == goods.currentPromotionNo }
                    if(!find) {
                        goods.currentPromotionNo = ""
                        goods.isChange = true
                    }
                }
            } else if (goods.currentPromotionNo.contains("MQ")) {
                val mqPromotionGoods = goods.mqPromotionGoods
                if (!mqPromotionGoods.any { it.sheetNo == goods.currentPromotionNo }) {
                    goods.currentPromotionNo = ""
                    goods.isChange = true
                }
            }

            // This runs only after a branch above cleared the choice, and it picks afresh by
            // priority. Example: a stale MS choice whose msPromotionGoods is null is cleared here,
            // but if msPromotionSheetNo is still non-blank the default step selects that same
            // number again.
            if (StringUtils.isBlank(goods.currentPromotionNo)) {
                selectDefaultPromotion(goods)
            }
        }
        // Returns an empty value when nothing was chosen and the item has no promotion sheet
        // numbers.
        return goods.currentPromotionNo
    }

    /**
     * Overwrites currentPromotionNo with the first non-blank sheet number in the order MS, FS, SD,
     * ZK, SZ, BF, BG, MJ, MQ, ASZ, ABF, AMJ, BD. The old value is not consulted. When every field
     * is blank, neither currentPromotionNo nor isChange is touched.
     */
    fun selectDefaultPromotion(goods: Goods) {
        // 按固定优先级选择第一个存在的促销
        if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
            goods.currentPromotionNo = goods.msPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.fsPromotionSheetNo)) {
            goods.currentPromotionNo = goods.fsPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.sdPromotionSheetNo)) {
            goods.currentPromotionNo = goods.sdPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.zkPromotionSheetNo)) {
            goods.currentPromotionNo = goods.zkPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.szPromotionSheetNo)) {
            goods.currentPromotionNo = goods.szPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.bfPromotionSheetNo)) {
            goods.currentPromotionNo = goods.bfPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.bgPromotionSheetNo)) {
            goods.currentPromotionNo = goods.bgPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.mjPromotionSheetNo)) {
            goods.currentPromotionNo = goods.mjPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.mqPromotionSheetNo)) {
            goods.currentPromotionNo = goods.mqPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.aszPromotionSheetNo)) {
            goods.currentPromotionNo = goods.aszPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.abfPromotionSheetNo)) {
            goods.currentPromotionNo = goods.abfPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.amjPromotionSheetNo)) {
            goods.currentPromotionNo = goods.amjPromotionSheetNo
            goods.isChange = true
        } else if (!StringUtils.isBlank(goods.bdPromotionSheetNo)) {
            goods.currentPromotionNo = goods.bdPromotionSheetNo
            goods.isChange = true
        }
        // The save is called on every path, including when no promotion was found and nothing
        // changed.
        GoodsUtil.saveChangedGoods(goods)
    }

    /**
     * Sets the current-promotion label from the kind named in currentPromotionNo and, when a
     * second view is given, shows it only if the item carries more than one promotion sheet.
     */
    @SuppressLint("SetTextI18n")
    fun bindPromotionLabel(goods: Goods, tv_currentPromotion: TextView, tv_allPromotion: TextView? = null) {
        // The label is made visible first because only the unknown-kind branch hides it; this way
        // a view hidden by an earlier call is shown again. Branches that find no data leave the
        // text as it was while the view stays visible.
        tv_currentPromotion.visibility = View.VISIBLE
        if (goods.currentPromotionNo.contains("MS")) {
            tv_currentPromotion.text = "限时秒杀"
        } else if (goods.currentPromotionNo.contains("FS")) {
            tv_currentPromotion.text = "首单特价"
        } else if (goods.currentPromotionNo.contains("SD")) {
            tv_currentPromotion.text = "特价限购"
        } else if (goods.currentPromotionNo.contains("ZK")) {
            val zkPromotionGoods = goods.zkPromotionGoods
            // The ZK label needs zkPromotionGoods to be non-null; otherwise the !! throws
            // NullPointerException. The text is the discount formatted by
            // StringUtils.formatChineseAmount, followed by the character for a discount.
            tv_currentPromotion.text = StringUtils.formatChineseAmount(zkPromotionGoods!!.discount) + "折"
        } else if (goods.currentPromotionNo.contains("SZ")) {
            // The normal and the a-prefixed SZ lists are joined so the chosen sheet can be matched
            // in either one. When the combined list is empty, no text is set.
            val searchList = java.util.ArrayList<PromotionGoods>()
            searchList.addAll(goods.szPromotionGoods)
            searchList.addAll(goods.aszPromotionGoods)
            if (!CollectionUtils.isListEmpty(searchList)) {
                val szPromotionGoods = searchList.find { it.sheetNo == goods.currentPromotionNo }
                val filterType = szPromotionGoods?.filterType
                if (filterType != null) {
                    // filterType "1", "2" and "3" give the category, brand and goods variants; any
                    // other value, a null filterType, or no list entry matching currentPromotionNo
                    // gives the store-wide label. BF and MJ below use the same mapping with their
                    // own wording.
                    when (filterType) {
                        "1" -> {
                            tv_currentPromotion.text = "类别首赠"
                        }
                        "2" -> {
                            tv_currentPromotion.text = "品牌首赠"
                        }
                        "3" -> {
                            tv_currentPromotion.text = "商品首赠"
                        }
                        else -> {
                            tv_currentPromotion.text = "全场首赠"
                        }
                    }
                } else {
                    tv_currentPromotion.text = "全场首赠"
                }
            }
        } else if (goods.currentPromotionNo.contains("BF")) {
            val searchList = java.util.ArrayList<PromotionGoods>()
            searchList.addAll(goods.bfPromotionGoods)
            searchList.addAll(goods.abfPromotionGoods)
            if (!CollectionUtils.isListEmpty(searchList)) {
                val bfPromotionGoods = searchList.find { it.sheetNo == goods.currentPromotionNo }
                val filterType = bfPromotionGoods?.filterType
                if (filterType != null) {
                    when (filterType) {
                        "1" -> {
                            tv_currentPromotion.text = "类别满赠"
                        }
                        "2" -> {
                            tv_currentPromotion.text = "品牌满赠"
                        }
                        "3" -> {
                            tv_currentPromotion.text = "商品满赠"
                        }
                        else -> {
                            tv_currentPromotion.text = "全场满赠"
                        }
                    }
                }  else {
                    tv_currentPromotion.text = "全场满赠"
                }
            }
        } else if (goods.currentPromotionNo.contains("BG")) {
            if (!CollectionUtils.isListEmpty(goods.bgPromotionGoods)) {
                // For BG the label comes from the first list entry, not from the entry whose
                // sheetNo matches currentPromotionNo.
                val bgPromotionGoods = goods.bgPromotionGoods.firstOrNull()
                val filterType = bgPromotionGoods?.filterType
                if (filterType != null) {
                    when (filterType) {
                        "1" -> {
                            tv_currentPromotion.text = "类别买赠"
                        }
                        "2" -> {
                            tv_currentPromotion.text = "品牌买赠"
                        }
                        "3" -> {
                            tv_currentPromotion.text = "商品买赠"
                        }
                        else -> {
                            tv_currentPromotion.text = "全场买赠"
                        }
                    }
                }  else {
                    tv_currentPromotion.text = "全场买赠"
                }
            }
        } else if (goods.currentPromotionNo.contains("MJ")) {
            val searchList = java.util.ArrayList<PromotionGoods>()
            searchList.addAll(goods.mjPromotionGoods)
            searchList.addAll(goods.amjPromotionGoods)
            if (!CollectionUtils.isListEmpty(searchList)) {
                val mjPromotionGoods = searchList.find { it.sheetNo == goods.currentPromotionNo }
                val filterType = mjPromotionGoods?.filterType
                if (filterType != null) {
                    when (filterType) {
                        "1" -> {
                            tv_currentPromotion.text = "类别满减"
                        }
                        "2" -> {
                            tv_currentPromotion.text = "品牌满减"
                        }
                        "3" -> {
                            tv_currentPromotion.text = "商品满减"
                        }
                        else -> {
                            tv_currentPromotion.text = "全场满减"
                        }
                    }
                } else {
                    tv_currentPromotion.text = "全场满减"
                }
            }
        } else if (goods.currentPromotionNo.contains("MQ")) {
            // MQ also takes its first entry and uses the same wording as MJ, so the two kinds
            // share one label.
            if (!CollectionUtils.isListEmpty(goods.mqPromotionGoods)) {
                val mqPromotionGoods = goods.mqPromotionGoods.firstOrNull()
                val filterType = mqPromotionGoods?.filterType
                if (filterType != null) {
                    when (filterType) {
                        "1" -> {
                            tv_currentPromotion.text = "类别满减"
                        }
                        "2" -> {
                            tv_currentPromotion.text = "品牌满减"
                        }
                        "3" -> {
                            tv_currentPromotion.text = "商品满减"
                        }
                        else -> {
                            tv_currentPromotion.text = "全场满减"
                        }
                    }
                } else {
                    tv_currentPromotion.text = "全场满减"
                }
            }
        } else {
            // Any number with none of the known codes, including a blank one, hides the label.
            tv_currentPromotion.visibility = View.GONE
        }
        if (tv_allPromotion != null) {
            // The count covers twelve sheet-number fields, one per kind plus the ASZ, ABF and AMJ
            // variants; bdPromotionSheetNo is not counted.
            var count = 0
            val promoList = java.util.ArrayList<String>()
            if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
                promoList.add(goods.msPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.fsPromotionSheetNo)) {
                promoList.add(goods.fsPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.sdPromotionSheetNo)) {
                promoList.add(goods.sdPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.zkPromotionSheetNo)) {
                promoList.add(goods.zkPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.szPromotionSheetNo)) {
                promoList.add(goods.szPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.aszPromotionSheetNo)) {
                promoList.add(goods.aszPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.bfPromotionSheetNo)) {
                promoList.add(goods.bfPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.abfPromotionSheetNo)) {
                promoList.add(goods.abfPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.bgPromotionSheetNo)) {
                promoList.add(goods.bgPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.mjPromotionSheetNo)) {
                promoList.add(goods.mjPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.amjPromotionSheetNo)) {
                promoList.add(goods.amjPromotionSheetNo)
            }
            if (!StringUtils.isBlank(goods.mqPromotionSheetNo)) {
                promoList.add(goods.mqPromotionSheetNo)
            }
            count = promoList.size
            // Example: an item with MS and ZK sheet numbers gives a count of 2, so the view is
            // shown; with only one, or none, it is hidden.
            tv_allPromotion.visibility = if (count <= 1) View.GONE else View.VISIBLE
        }
    }


    /**
     * Sets goods.currentPrice from the chosen promotion kind, not from quantity, and shows the
     * struck base price when it differs. It must run after currentPromotionNo is settled, because
     * the price is read from that field.
     */
    @SuppressLint("SetTextI18n")
    fun bindPrice(goods: Goods, tv_price: TextView, tv_oldPrice: TextView) {
        var price = goods.price
        // MS needs msLimitedQty > 0, FS and SD need limitedQty > 0, and ZK needs nothing; count is
        // never compared. Unlike calcPrice, only the chosen kind is used, so a present MS sheet
        // does not override a chosen FS.
        if (goods.currentPromotionNo.contains("MS") && goods.msLimitedQty > 0) {
            price = goods.msPromotionPrice
        } else if (goods.currentPromotionNo.contains("FS") && goods.limitedQty > 0) {
            price = goods.promotionPrice
        } else if (goods.currentPromotionNo.contains("SD") && goods.limitedQty > 0) {
            price = goods.promotionPrice
        } else if (goods.currentPromotionNo.contains("ZK")) {
            price = goods.promotionPrice
        }
        goods.currentPrice = price
        // The comparison is exact on Double. When the prices are equal, none of the views are
        // changed, so they keep what an earlier binding set. Example: price 10.0 gives the
        // old-price text "¥10.0".
        if (goods.currentPrice != goods.price) {
            tv_price.text = (goods.currentPrice).toString()
            tv_oldPrice.text = "¥" + goods.price
            tv_oldPrice.visibility = View.VISIBLE
        }
    }


    /**
     * Shows one tag per promotion group in a GoodsViewHolder row, and the ll_promotion container
     * only when at least one tag is shown. It depends only on sheet numbers and rewardPoint, not
     * on currentPromotionNo. bindPromotionGone holds the same mapping for BaseViewHolder, so the
     * two should change together.
     */
    fun bindPromotionVisibility(holder: GoodsViewHolder, goods: Goods) {
        var isShow = false
        // 商品是否要显示优惠标签
        if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
            isShow = true
            holder.setVisibility(R.id.tv_promotionMS, View.VISIBLE)
        } else {
            holder.setVisibility(R.id.tv_promotionMS, View.GONE)
        }

        // FS and SD share one tag, which is shown when either sheet number is non-blank. SZ with
        // ASZ and BF with ABF are grouped the same way below.
        if (StringUtils.isBlank(goods.fsPromotionSheetNo) && StringUtils.isBlank(goods.sdPromotionSheetNo)) {
            holder.setVisibility(R.id.tv_promotionFSSD, View.GONE)
        } else {
            isShow = true
            holder.setVisibility(R.id.tv_promotionFSSD, View.VISIBLE)
        }

        if (!StringUtils.isBlank(goods.zkPromotionSheetNo)) {
            isShow = true
            holder.setVisibility(R.id.tv_promotionZK, View.VISIBLE)
        } else {
            holder.setVisibility(R.id.tv_promotionZK, View.GONE)
        }

        if (StringUtils.isBlank(goods.szPromotionSheetNo) && StringUtils.isBlank(goods.aszPromotionSheetNo)) {
            holder.setVisibility(R.id.tv_promotionSZ, View.GONE)
        } else {
            isShow = true
            holder.setVisibility(R.id.tv_promotionSZ, View.VISIBLE)
        }

        if (StringUtils.isBlank(goods.bfPromotionSheetNo) && StringUtils.isBlank(goods.abfPromotionSheetNo)) {
            holder.setVisibility(R.id.tv_promotionBF, View.GONE)
        } else {
            isShow = true
            holder.setVisibility(R.id.tv_promotionBF, View.VISIBLE)
        }

        if (!StringUtils.isBlank(goods.bgPromotionSheetNo)) {
            isShow = true
            holder.setVisibility(R.id.tv_promotionBG, View.VISIBLE)
        } else {
            holder.setVisibility(R.id.tv_promotionBG, View.GONE)
        }

        // MJ, AMJ and MQ share a single tag. bdPromotionSheetNo drives no tag at all.
        if (StringUtils.isBlank(goods.mjPromotionSheetNo) && StringUtils.isBlank(goods.amjPromotionSheetNo) && StringUtils.isBlank(goods.mqPromotionSheetNo)) {
            holder.setVisibility(R.id.tv_promotionMJMQ, View.GONE)
        } else {
            isShow = true
            holder.setVisibility(R.id.tv_promotionMJMQ, View.VISIBLE)
        }


        // A positive rewardPoint shows the JF tag and counts toward the container, even when no
        // promotion sheet is set.
        if(goods.rewardPoint > 0) {
            isShow = true
            holder.setVisibility(R.id.tv_promotionJF, View.VISIBLE)
        } else {
            holder.setVisibility(R.id.tv_promotionJF, View.GONE)
        }

        // isShow is true if any tag above was made visible, so the container is hidden only when
        // every tag is hidden.
        holder.setVisibility(R.id.ll_promotion, if (isShow) View.VISIBLE else View.GONE)
    }

    /**
     * Same tag rules as bindPromotionVisibility, written for BaseViewHolder, whose setGone takes
     * true to hide a view and false to show it.
     */
    fun bindPromotionGone(holder: BaseViewHolder, goods: Goods) {
        var isShow = false
        // 商品是否要显示优惠标签
        if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
            isShow = true
            holder.setGone(R.id.tv_promotionMS, false)
        } else {
            holder.setGone(R.id.tv_promotionMS, true)
        }

        if (StringUtils.isBlank(goods.fsPromotionSheetNo) && StringUtils.isBlank(goods.sdPromotionSheetNo)) {
            holder.setGone(R.id.tv_promotionFSSD, true)

        } else {
            isShow = true
            holder.setGone(R.id.tv_promotionFSSD, false)
        }

        if (!StringUtils.isBlank(goods.zkPromotionSheetNo)) {
            isShow = true
            holder.setGone(R.id.tv_promotionZK, false)
        } else {
            holder.setGone(R.id.tv_promotionZK, true)
        }

        if (StringUtils.isBlank(goods.szPromotionSheetNo) && StringUtils.isBlank(goods.aszPromotionSheetNo)) {
            holder.setGone(R.id.tv_promotionSZ, true)
        } else {
            isShow = true
            holder.setGone(R.id.tv_promotionSZ, false)
        }

        if (StringUtils.isBlank(goods.bfPromotionSheetNo) && StringUtils.isBlank(goods.abfPromotionSheetNo)) {
            holder.setGone(R.id.tv_promotionBF, true)
        } else {
            isShow = true
            holder.setGone(R.id.tv_promotionBF, false)
        }

        if (!StringUtils.isBlank(goods.bgPromotionSheetNo)) {
            isShow = true
            holder.setGone(R.id.tv_promotionBG, false)
        } else {
            holder.setGone(R.id.tv_promotionBG, true)
        }

        if (StringUtils.isBlank(goods.mjPromotionSheetNo) && StringUtils.isBlank(goods.amjPromotionSheetNo) && StringUtils.isBlank(goods.mqPromotionSheetNo)) {
            holder.setGone(R.id.tv_promotionMJMQ, true)
        } else {
            isShow = true
            holder.setGone(R.id.tv_promotionMJMQ, false)
        }


        if (goods.rewardPoint > 0) {
            isShow = true
            holder.setGone(R.id.tv_promotionJF, false)
        } else {
            holder.setGone(R.id.tv_promotionJF, true)
        }

        // setGone takes the inverse flag, so the container is hidden when no tag was shown.
        holder.setGone(R.id.ll_promotion, !isShow)
    }

    /**
     * Like bindPrice, but the price comes from calcPrice, so promotion priority and quantity
     * limits apply instead of the chosen promotion. isLimitCheck is passed through unchanged.
     */
    @SuppressLint("SetTextI18n")
    fun updatePrice(goods: Goods, tv_price: TextView, tv_oldPrice: TextView, isLimitCheck: Boolean = false) {
        // The result is stored on goods before the views are touched, so currentPrice is updated
        // even when the displayed values stay the same.
        goods.currentPrice = calcPrice(goods, isLimitCheck)
        if (goods.currentPrice != goods.price) {
            tv_price.text = (goods.currentPrice).toString()
            tv_oldPrice.text = "¥" + goods.price
            tv_oldPrice.visibility = View.VISIBLE
        }
    }

}
