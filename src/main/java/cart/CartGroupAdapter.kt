/*
 * Renders the shopping cart as an expandable list: each GoodsGroup gets a header, exactly one
 * child row and a footer. The child row holds a nested RecyclerView whose CartAdapter receives the
 * group's goods, split into promotion groups by buildPromotionGroups. The footer totals the
 * selected goods and toggles selection for the whole group, mirroring that choice in LitePal
 * CartSelect rows. It also hides the checkout buttons outside the configured order window and
 * passes checkout to submitGroup. submitGroup checks the address, the selection and the minimum
 * amount, then opens PayAct with a JSON item list and comma-joined item numbers.
 */
package cart

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import grouped.ExpandableAdapter
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.Logger
import app.common.NumberFormatter
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import viewholder.GoodsViewHolder
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.GoodsPromotionGroup
import com.bradavia.bbl.mvp.about_login.modify_address.ModifyAddressAct
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import com.bradavia.bbl.mvp.settlement.pay.PayAct
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal
import java.util.ArrayList
import java.util.Comparator
import java.util.LinkedHashMap

/**
 * Positions passed to every bind method index groupList directly, so the list must not change
 * between a bind and the matching notify call. Selection lives in the isSelected flag of each
 * Goods; the footer totals and the nested rows read those same Goods instances.
 */
class CartGroupAdapter(
    val fragment: CartFragment,
    var groupList: MutableList<GoodsGroup>
) : ExpandableAdapter(fragment.hostActivity) {

    /**
     * Tint applied to the group checkbox when every item in the group is selected; resolved once
     * in init from the theme.
     */
    private val selectedColor: Int
    /**
     * Tint applied to the group checkbox when at least one item is unselected.
     */
    private val unselectedColor: Int

    init {
        val typedValue = TypedValue()
        // With resolveRefs set to true, resourceId holds the colour resource the attribute points
        // to, which getColor then turns into an ARGB int.
        fragment.hostActivity.theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        selectedColor = ContextCompat.getColor(fragment.hostActivity, typedValue.resourceId)
        val typedValue1 = TypedValue()
        fragment.hostActivity.theme.resolveAttribute(R.attr.gray_bf, typedValue1, true)
        unselectedColor = ContextCompat.getColor(fragment.hostActivity, typedValue1.resourceId)
    }

    override fun getGroupCount(): Int = groupList.size

    override fun getHeaderLayout(groupPosition: Int): Int = R.layout.item_cart_group_header

    override fun hasHeader(groupPosition: Int): Boolean = true

    override fun getChildLayout(groupPosition: Int): Int = R.layout.item_newcart_group_goods

    /**
     * Each group has a single child row, because its whole goods list is drawn by one nested
     * RecyclerView.
     */
    override fun getChildrenCount(groupPosition: Int): Int = 1

    override fun getFooterLayout(groupPosition: Int): Int = R.layout.item_cart_group_footer

    override fun hasFooter(groupPosition: Int): Boolean = true

    override fun getEmptyView(parent: ViewGroup): View =
        LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false)

    override fun onBindHeaderViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        val group = groupList[groupPosition]
        holder.setText(R.id.tv_souceName, group.sourceName)
        // Only "0", "1" and "4" have their own icon and line colour; every other goodsType,
        // including "2", falls through to the else branch.
        when (group.goodsType) {
            "0" -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_normal)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment.hostActivity, R.color.normal))
            }
            "1" -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_refrigeration)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment.hostActivity, R.color.coldStorage))
            }
            "4" -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_presale)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment.hostActivity, R.color.yellow))
            }
            else -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_rection)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment.hostActivity, R.color.fresh))
            }
        }
        holder.setText(R.id.tv_startMoney, NumberFormatter.formatDouble(group.startMoney))
        (holder.getView(R.id.tv_addGoods) as TextView).setOnClickListener {
            // Type "2" groups open that group's supplier page, passing sourceNo as supplierNo. All
            // other types post the plain string "to_goods" on the default EventBus for whichever
            // subscriber handles it.
            if (group.goodsType == "2") {
                val bundle = Bundle()
                bundle.putString("title", "入驻商")
                bundle.putString("supplierNo", group.sourceNo)
                fragment.openActivity(SupplierAct::class.java, bundle)
            } else {
                EventBus.getDefault().post("to_goods")
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(holder: GoodsViewHolder, groupPosition: Int, childPosition: Int) {
        val goodsList = groupList[groupPosition].goodsList
        // An empty group binds nothing here. This also protects buildPromotionGroups, whose
        // first() calls need at least one item.
        if (CollectionUtils.isListEmpty(goodsList)) {
            return
        }
        // The grouping and the adapter are rebuilt on every bind, so changes to currentPromotionNo
        // or isSelected show up after notifyChildrenChanged.
        val promotionGroups = buildPromotionGroups(goodsList)
        val recyclerView = holder.getView(R.id.rcv_goods) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(fragment.hostActivity)
        val adapter = CartAdapter(fragment, promotionGroups, groupPosition)
        recyclerView.adapter = adapter
    }

    override fun onBindFooterViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        val group = groupList[groupPosition]
        // The divider is hidden under the last group only.
        if (groupPosition == groupList.size - 1) {
            holder.setVisibility(R.id.v_line, View.GONE)
        } else {
            holder.setVisibility(R.id.v_line, View.VISIBLE)
        }
        // Counts the selected lines (SKUs). The loop below sums their quantities, so two selected
        // lines with counts 2 and 3 show "2" and "5".
        var count = 0
        for (item in group.goodsList) {
            if (item.isSelected) count++
        }
        holder.setText(R.id.tv_sku, count.toString())

        var total = 0.0
        for (item in group.goodsList) {
            if (item.isSelected) {
                total += item.count
            }
        }
        // The quantity sum is kept as a Double and truncated to an Int for display.
        holder.setText(R.id.tv_count, total.toInt().toString())

        // Sums the price of the selected goods, picking the pricing rule by the first code that
        // currentPromotionNo contains, in the order MS, FS, SD, ZK. Under MS or FS/SD, units up to
        // the limit use the promotion price and the rest use price. For example, msPromotionPrice
        // 8, msLimitedQty 2, price 10 and count 5 give 8*2 + 10*3 = 46. ZK applies promotionPrice
        // to every unit with no limit.
        var money = 0.0
        for (goods in group.goodsList) {
            if (goods.isSelected) {
                money += if (goods.currentPromotionNo.contains("MS")) {
                    if (goods.count <= goods.msLimitedQty) {
                        NumberFormatter.scaleDouble(goods.msPromotionPrice * goods.count)
                    } else {
                        NumberFormatter.scaleDouble(
                            goods.msPromotionPrice * goods.msLimitedQty + goods.price * (goods.count - goods.msLimitedQty)
                        )
                    }
                } else if (goods.currentPromotionNo.contains("FS")) {
                    if (goods.count <= goods.limitedQty) {
                        NumberFormatter.scaleDouble(goods.promotionPrice * goods.count)
                    } else {
                        NumberFormatter.scaleDouble(
                            goods.promotionPrice * goods.limitedQty + (goods.count - goods.limitedQty) * goods.price
                        )
                    }
                } else if (goods.currentPromotionNo.contains("SD")) {
                    if (goods.count <= goods.limitedQty) {
                        NumberFormatter.scaleDouble(goods.promotionPrice * goods.count)
                    } else {
                        NumberFormatter.scaleDouble(
                            goods.promotionPrice * goods.limitedQty + (goods.count - goods.limitedQty) * goods.price
                        )
                    }
                } else if (goods.currentPromotionNo.contains("ZK")) {
                    NumberFormatter.scaleDouble(goods.promotionPrice * goods.count)
                } else {
                    NumberFormatter.scaleDouble(goods.price * goods.count)
                }
            }
        }
        // Each line total has already gone through scaleDouble; the sum goes through it once more
        // before display and before it is captured by the pay listeners.
        money = NumberFormatter.scaleDouble(money)
        holder.setText(R.id.tv_money, money.toString())
        // Reset to GONE first because holders are reused. The button is shown only for type "0" or
        // "1" groups whose matching presenter flag is "0".
        holder.setVisibility(R.id.tv_toReplenish, View.GONE)
        if (group.goodsType == "0") {
            if (fragment.presenter.normalFlag == "0") {
                holder.setVisibility(R.id.tv_toReplenish, View.VISIBLE)
            }
        } else if (group.goodsType == "1") {
            if (fragment.presenter.coldFlag == "0") {
                holder.setVisibility(R.id.tv_toReplenish, View.VISIBLE)
            }
        }
        val groupCheck = holder.getView(R.id.iv_select) as ImageView
        // An empty goods list leaves isAllSelect true, so the checkbox shows as checked.
        var isAllSelect = true
        for (item in groupList[groupPosition].goodsList) {
            if (!item.isSelected) {
                isAllSelect = false
                break
            }
        }
        if (isAllSelect) {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
            groupCheck.setColorFilter(selectedColor)
        } else {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
            groupCheck.setColorFilter(unselectedColor)
        }

        // If the formatted times cannot be parsed as integers, the exception is logged and the
        // order-time row stays hidden.
        try {
            holder.setVisibility(R.id.ll_orderTime, View.GONE)
            val commonSetting_setting = AppState.commonSetting
            // Equal start and end times turn the window check off entirely.
            if (commonSetting_setting.orderStartTime != commonSetting_setting.orderEndTime) {
                val time = DateUtils.formatMillis(
                    System.currentTimeMillis(),
                    DateUtils.getTimePattern()
                )
                // times are compared as HHmm integers
                val now = time.replace(":", "").toInt()
                val startTime =
                    commonSetting_setting.orderStartTime.replace(":", "").toInt()
                val endTime =
                    commonSetting_setting.orderEndTime.replace(":", "").toInt()

                // For example, start "08:30" becomes 830 and end "22:00" becomes 2200. At 22:15,
                // now is 2215, which is greater than 2200, so both action buttons are hidden and
                // the allowed window is shown in their place.
                if (now > endTime || now < startTime) {
                    holder.setVisibility(R.id.tv_toReplenish, View.GONE)
                    holder.setVisibility(R.id.tv_toPay, View.GONE)
                    holder.setVisibility(R.id.ll_orderTime, View.VISIBLE)

                    holder.setText(R.id.tv_orderStartTime, commonSetting_setting.orderStartTime)
                    holder.setText(R.id.tv_orderEndTime, commonSetting_setting.orderEndTime)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.info("判断下单时间错误")
        }

        (holder.getView(R.id.ll_select) as LinearLayout).setOnClickListener {
            // Tapping the group toggles it: if every item is selected, all are deselected;
            // otherwise all are selected.
            var isAll = true
            for (item in groupList[groupPosition].goodsList) {
                if (!item.isSelected) {
                    isAll = false
                    break
                }
            }
            for (item in groupList[groupPosition].goodsList) {
                item.isSelected = !isAll
            }
            // CartSelect rows are kept for unselected items. Selecting the group deletes each
            // item's row by itemNo, sourceNo and sourceType; deselecting saves one row per item.
            if (!isAll) {
                holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                groupCheck.setColorFilter(selectedColor)
                for (item in group.goodsList) {
                    LitePal.deleteAll(
                        CartSelect::class.java,
                        "itemNo = ? and sourceNo = ? and sourceType = ?",
                        item.itemNo, item.sourceNo, item.sourceType
                    )
                }
            } else {
                holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                groupCheck.setColorFilter(unselectedColor)
                for (item in group.goodsList) {
                    val cartSelect = CartSelect()
                    cartSelect.setValues(item)
                    cartSelect.save()
                }
            }
            // Rebinding the header, footer and child refreshes the totals, the checkbox and the
            // nested rows. The new pay listeners then capture the recomputed money.
            notifyGroupChanged(groupPosition)
            notifyChildrenChanged(groupPosition)
        }

        (holder.getView(R.id.tv_toReplenish) as TextView).setOnClickListener {
            // money is the value computed during this bind, not a fresh total taken at click time.
            submitGroup(group, money, true)
        }
        (holder.getView(R.id.tv_toPay) as TextView).setOnClickListener {
            submitGroup(group, money, false)
        }
    }

    /**
     * Runs the checks in order: address (only under the special payment status), at least one
     * selected line with a positive count, then the minimum amount unless replenishing. It then
     * builds the payload and opens PayAct.
     */
    fun submitGroup(group: GoodsGroup, money: Double, toReplenish: Boolean) {
        val admin = AppState.admin
        if (StatusChecker.isSpecialPaymentStatus()) {
            // The address dialog appears only when both address and location are blank. A dismiss
            // result of 1 opens the address editor, and checkout stops either way.
            if (StringUtils.isBlank(admin.address) && StringUtils.isBlank(admin.location)) {
                ConfirmDialog(fragment.requireContext(), object : DismissCallback {
                    override fun onDismiss(ret: Int) {
                        if (ret == 1) {
                            fragment.openActivity(ModifyAddressAct::class.java)
                        }
                    }
                }).showDownRightSimple("您还没有设置收货信息", "去设置")
                return
            }
        }

        if (!group.goodsList.any { it.isSelected && it.count > 0 }) {
            ToastUtil.show("请选商品")
            return
        }
        // The minimum is skipped for replenishment. For example, startMoney 100 and money 85.5
        // give a toast with the 14.5 still missing.
        if (money < group.startMoney && !toReplenish) {
            ToastUtil.show("您本次购物还差" + NumberFormatter.formatDouble(group.startMoney - money) + "元满足起送")
            return
        }

        val jsonArray = JSONArray()
        // itemNo collects every selected line with a positive count. jsonArray only gets the lines
        // whose isChange is true.
        var itemNo = StringBuffer()
        var recommendNo = StringBuffer()
        for (item in group.goodsList) {
            if (!item.isSelected || item.count <= 0) continue
            itemNo.append(item.itemNo + ",")
            if (item.isChange) {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("itemNo", item.itemNo)
                    jsonObject.put("realQty", item.count)
                    jsonObject.put("sourceNo", item.sourceNo)
                    jsonObject.put("origPrice", item.origPrice)
                    // This is a per-unit price. Within the MS, FS or SD limit the promotion price
                    // is sent; above the limit the regular price is sent for the whole line,
                    // unlike the split used in the footer total.
                    jsonObject.put(
                        "validPrice", if (item.currentPromotionNo.contains("MS")) {
                            if (item.count <= item.msLimitedQty) {
                                item.msPromotionPrice
                            } else {
                                item.price
                            }
                        } else if (item.currentPromotionNo.contains("FS")) {
                            if (item.count <= item.limitedQty) {
                                item.promotionPrice
                            } else {
                                item.price
                            }
                        } else if (item.currentPromotionNo.contains("SD")) {
                            if (item.count <= item.limitedQty) {
                                item.promotionPrice
                            } else {
                                item.price
                            }
                        } else if (item.currentPromotionNo.contains("ZK")) {
                            item.promotionPrice
                        } else {
                            item.price
                        }
                    )
                    jsonObject.put("currentPromotionNo", item.currentPromotionNo)
                    jsonObject.put("sourceType", item.sourceType)
                    jsonObject.put("specType", item.specType)
                    jsonObject.put("createDate", item.createDate)
                    jsonObject.put("branchNo", AppState.admin.branchNo)
                    jsonObject.put("parentItemNo", item.parentItemNo)
                    jsonArray.put(jsonObject)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        // Plain checkout of type "0" or "1" groups also sends recent goods from AppState as
        // recommendations. Type "0" takes stockType "0" items, and type "1" takes every other
        // stockType.
        if (group.goodsType == "0" || group.goodsType == "1") {
            if (!toReplenish) {
                val stockGoodsList = ArrayList<Goods>()
                for (goods in AppState.recentGoods) {
                    if (group.goodsType == "0") {
                        if (goods.stockType == "0") {
                            stockGoodsList.add(goods)
                        }
                    } else {
                        if (goods.stockType != "0") {
                            stockGoodsList.add(goods)
                        }
                    }
                }
                for (goods in stockGoodsList) {
                    // Only goods whose expireDate has not yet passed are added; an expiry equal to
                    // the current millisecond still counts.
                    if (DateUtils.parseMillis(
                            goods.expireDate,
                            DateUtils.getMillisPattern()
                        ) >= System.currentTimeMillis()
                    ) {
                        // Recommended goods go into items, itemNos and recommendNos, and are
                        // always priced at their regular price.
                        itemNo.append(goods.itemNo + ",")
                        recommendNo.append(goods.itemNo + ",")
                        try {
                            val jsonObject = JSONObject()
                            jsonObject.put("itemNo", goods.itemNo)
                            jsonObject.put("realQty", goods.count)
                            jsonObject.put("sourceNo", goods.sourceNo)
                            jsonObject.put("origPrice", goods.origPrice)
                            jsonObject.put("validPrice", goods.price)
                            jsonObject.put("currentPromotionNo", goods.currentPromotionNo)
                            jsonObject.put("sourceType", goods.sourceType)
                            jsonObject.put("specType", goods.specType)
                            jsonObject.put("createDate", goods.createDate)
                            jsonObject.put("branchNo", AppState.admin.branchNo)
                            jsonObject.put("parentItemNo", goods.parentItemNo)
                            jsonArray.put(jsonObject)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        val bundle = Bundle()
        bundle.putString("items", jsonArray.toString())
        // Drops the trailing comma, so "A1,B2," becomes "A1,B2". The check near the top guarantees
        // at least one entry, so itemNo is never empty here.
        itemNo = StringBuffer(itemNo.substring(0, itemNo.length - 1))
        bundle.putString("itemNos", itemNo.toString())
        // recommendNos is sent as an empty string when nothing was recommended.
        if (recommendNo.isNotEmpty()) {
            recommendNo = StringBuffer(recommendNo.substring(0, recommendNo.length - 1))
            bundle.putString("recommendNos", recommendNo.toString())
        } else {
            bundle.putString("recommendNos", "")
        }
        bundle.putString("stockType", group.goodsType)
        // sourceNo is taken from the group's first goods, whether or not that item is selected.
        bundle.putString("sourceNo", group.goodsList[0].sourceNo)
        // The flag is "0" on the replenishment path and "1" for plain checkout.
        if (toReplenish) {
            bundle.putString("couldReplenishment", "0")
        } else {
            bundle.putString("couldReplenishment", "1")
        }
        // replenishSheet is only set for type "0" and "1" groups, using the presenter's sheet
        // number for that type.
        if (group.goodsType == "0") {
            bundle.putString("replenishSheet", fragment.presenter.normalSheetNo)
        } else {
            if (group.goodsType == "1") {
                bundle.putString("replenishSheet", fragment.presenter.coldSheetNo)
            }
        }
        fragment.openActivity(PayAct::class.java, bundle)
    }

    /**
     * Buckets goods by currentPromotionNo, keeping the order in which numbers first appear.
     * Numbers containing SZ, BF, BG, MJ or MQ each get their own group carrying the sheet number
     * and the first item's source. All other goods are pooled into one final group with no sheet
     * number or source. For example, numbers "MJ1", "", "MJ1", "FS2" give an MJ1 group with two
     * items, then a pool holding "" and "FS2".
     */
    fun buildPromotionGroups(goodsList: List<Goods>): MutableList<GoodsPromotionGroup> {
        val promotionGroups = ArrayList<GoodsPromotionGroup>()
        val exchangeGroup = ArrayList<Goods>()

        // first() throws on an empty list, so callers must pass at least one item. Every group
        // reuses this first item's sourceType and sourceNo.
        val sourceType = goodsList.first().sourceType
        val sourceNo = goodsList.first().sourceNo

        val promotionMap = LinkedHashMap<String, MutableList<Goods>>()
        for (item in goodsList) {
            promotionMap.getOrPut(item.currentPromotionNo) { mutableListOf() }.add(item)
        }

        for ((promotionId, promotionList) in promotionMap) {
            if (promotionId.contains("SZ")) {
                val promotionGroup = GoodsPromotionGroup()
                promotionGroup.promotionSheetNo = promotionId
                promotionGroup.sourceType = sourceType
                promotionGroup.sourceNo = sourceNo
                promotionGroup.goodsList = promotionList
                promotionGroups.add(promotionGroup)
            } else if (promotionId.contains("BF")) {
                val promotionGroup = GoodsPromotionGroup()
                promotionGroup.promotionSheetNo = promotionId
                promotionGroup.sourceType = sourceType
                promotionGroup.sourceNo = sourceNo
                promotionGroup.goodsList = promotionList
                promotionGroups.add(promotionGroup)
            } else if (promotionId.contains("BG")) {
                val promotionGroup = GoodsPromotionGroup()
                promotionGroup.promotionSheetNo = promotionId
                promotionGroup.sourceType = sourceType
                promotionGroup.sourceNo = sourceNo
                promotionGroup.goodsList = promotionList
                promotionGroups.add(promotionGroup)
            } else if (promotionId.contains("MJ")) {
                val promotionGroup = GoodsPromotionGroup()
                promotionGroup.promotionSheetNo = promotionId
                promotionGroup.sourceType = sourceType
                promotionGroup.sourceNo = sourceNo
                promotionGroup.goodsList = promotionList
                promotionGroups.add(promotionGroup)
            } else if (promotionId.contains("MQ")) {
                val promotionGroup = GoodsPromotionGroup()
                promotionGroup.promotionSheetNo = promotionId
                promotionGroup.sourceType = sourceType
                promotionGroup.sourceNo = sourceNo
                promotionGroup.goodsList = promotionList
                promotionGroups.add(promotionGroup)
            } else {
                exchangeGroup.addAll(promotionList)
            }
        }

        // The pooled group is appended last, so the promotion groups always come before it.
        if (!CollectionUtils.isListEmpty(exchangeGroup)) {
            if (exchangeGroup.size > 1) {
                // sortWith is stable, so goods with the same number keep their original order
                // inside the pool.
                exchangeGroup.sortWith(PromotionComparator())
            }
            val promotionGroup = GoodsPromotionGroup()
            promotionGroup.goodsList = exchangeGroup
            promotionGroups.add(promotionGroup)
        }

        return promotionGroups
    }

    /**
     * Orders goods by the natural String order of currentPromotionNo; compareValues would place a
     * null before any string.
     */
    private class PromotionComparator : Comparator<Goods> {
        override fun compare(left: Goods, right: Goods): Int {
            return compareValues(
                left.currentPromotionNo,
                right.currentPromotionNo
            )
        }
    }
}
