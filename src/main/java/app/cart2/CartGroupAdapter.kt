/*
 * Shows the shopping cart as a grouped list where each group gets a header row, one row per goods
 * item and a footer row. The header draws the group type and minimum order amount, plus a nested
 * list of promotions built by buildPromotionGroups and bound by bindPromotionList and
 * bindPromotionTail. Each goods row binds selection, prices and quantity controls. Every quantity
 * change goes through GoodsUtil and then refreshGoodsState, which redraws the counts and rebinds
 * the whole group. The footer adds up the selected goods, applies the ordering time window, offers
 * select-all and starts payment through goToPay. Selection lives on Goods.isSelected and is
 * mirrored in LitePal in reverse: a CartSelect row is saved when an item is deselected and deleted
 * when it is selected again.
 */
package app.cart2

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.GoodsPromotionGroup
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_pool.GoodsPoolAct
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import com.bradavia.bbl.mvp.settlement.pay.PayAct
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.Logger
import app.common.NumberFormatter
import app.common.StringUtils
import org.greenrobot.eventbus.EventBus
import grouped.ExpandableAdapter
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import adapter.QuickAdapter
import compat.ResourceUtils
import app.session.AppState
import toast.ToastUtil
import ui.RecyclerLayouts
import viewholder.GoodsViewHolder
import java.io.Serializable

/**
 * The fragment supplies the host activity, the presenter's replenish status and sheet numbers,
 * navigation helpers and its own adapter reference. groupList is used directly as groups and is
 * changed in place when rows are deleted.
 */
class CartGroupAdapter(
    private val fragment: CartFragment,
    groupList: MutableList<GoodsGroup>
) : ExpandableAdapter(fragment.hostActivity) {

    /**
     * Every bind and click handler indexes this list by groupPosition. Any removal must be
     * followed by the matching notify calls, or positions captured in listeners point at the wrong
     * group.
     */
    var groups: MutableList<GoodsGroup> = groupList
    /**
     * Tints for the checked and unchecked selection icons, used by group, footer and item
     * checkboxes alike. They are resolved once in init from theme attributes.
     */
    private val selectedColor: Int
    private val unselectedColor: Int

    init {
        val t1 = TypedValue()
        // With resolveRefs set to true, resourceId receives the colour resource the attribute
        // points to, and ResourceUtils.getColor turns that id into a colour int.
        fragment.hostActivity.theme.resolveAttribute(R.attr.baseTheme, t1, true)
        selectedColor = ResourceUtils.getColor(fragment.hostActivity, t1.resourceId)
        
        val t2 = TypedValue()
        fragment.hostActivity.theme.resolveAttribute(R.attr.gray_bf, t2, true)
        unselectedColor = ResourceUtils.getColor(fragment.hostActivity, t2.resourceId)
    }

    override fun getHeaderLayout(groupPosition: Int): Int {
        return R.layout.item_cart_group_header
    }

    override fun getFooterLayout(groupPosition: Int): Int {
        return R.layout.item_cart_group_footer
    }

    override fun getChildLayout(groupPosition: Int): Int {
        return R.layout.item_goods_cart
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // onBindChildViewHolder reads goodsList[childPosition], so this count must match the list
        // the child binder indexes.
        return groups[groupPosition].goodsList.size
    }

    fun isHeaderSticky(groupPosition: Int): Boolean {
        // Returns true for every group, with no per-group condition.
        return true
    }

    fun isFooterSticky(groupPosition: Int): Boolean {
        return true
    }

    override fun onBindHeaderViewHolder(helper: GoodsViewHolder, groupPosition: Int) {
        val group = groups[groupPosition]
        helper.setText(R.id.tv_souceName, group.sourceName)
        
        // Only "0", "1" and "4" have their own icon and divider colour. Any other goodsType,
        // including "2", which the add-goods button treats as a supplier group, gets the fallback
        // icon and colour.
        when (group.goodsType) {
            "0" -> {
                helper.setImageResource(R.id.iv_groupType, R.mipmap.cart_normal)
                helper.setBackgroundColor(
                    R.id.v_line,
                    ResourceUtils.getColor(fragment.hostActivity, R.color.normal)
                )
            }
            "1" -> {
                helper.setImageResource(R.id.iv_groupType, R.mipmap.cart_refrigeration)
                helper.setBackgroundColor(
                    R.id.v_line,
                    ResourceUtils.getColor(fragment.hostActivity, R.color.coldStorage)
                )
            }
            "4" -> {
                helper.setImageResource(R.id.iv_groupType, R.mipmap.cart_presale)
                helper.setBackgroundColor(
                    R.id.v_line,
                    ResourceUtils.getColor(fragment.hostActivity, R.color.yellow)
                )
            }
            else -> {
                helper.setImageResource(R.id.iv_groupType, R.mipmap.cart_rection)
                helper.setBackgroundColor(
                    R.id.v_line,
                    ResourceUtils.getColor(fragment.hostActivity, R.color.fresh)
                )
            }
        }
        
        // startMoney is the threshold that goToPay compares with the footer total before it allows
        // a normal order.
        helper.setText(R.id.tv_startMoney, NumberFormatter.formatDouble(group.startMoney))
        
        (helper.get(R.id.tv_addGoods) as TextView).setOnClickListener {
            // Supplier groups (type "2") open that supplier's page for sourceNo. Every other type
            // posts the plain string event "to_goods" on the default EventBus.
            if (group.goodsType == "2") {
                val bundle = Bundle().apply {
                    putString("title", "入驻商")
                    putString("supplierNo", group.sourceNo)
                }
                fragment.openActivity(SupplierAct::class.java, bundle)
            } else {
                EventBus.getDefault().post("to_goods")
            }
        }

        // A new list and QuickAdapter are built on every header bind, so the promotion rows always
        // reflect the group's current selection and counts after notifyGroupChanged.
        val rvPromotion = helper.get(R.id.rcvPromotion) as RecyclerView
        RecyclerLayouts.setBaseVertical(fragment.requireActivity(), rvPromotion)
        val promotionList = mutableListOf<GoodsPromotionGroup>()
        val promotionAdapter = object : QuickAdapter<GoodsPromotionGroup, BaseViewHolder>(
            R.layout.item_cart_group_promotion, promotionList
        ) {
            override fun convert(
                helper: BaseViewHolder,
                item: GoodsPromotionGroup
            ) {
                bindPromotionList(helper, item)
            }
        }
        rvPromotion.adapter = promotionAdapter
        // buildPromotionGroups calls first() on goodsList, so the group must hold at least one
        // goods item when its header is bound.
        val builtList = buildPromotionGroups(group.goodsList)
        promotionAdapter.setList(builtList)
    }

    override fun onBindFooterViewHolder(helper: GoodsViewHolder, groupPosition: Int) {
        val group = groups[groupPosition]
        
        // The last group hides its divider so no line is drawn below the final footer.
        if (groupPosition == groups.size - 1) {
            helper.setVisibility(R.id.v_line, View.GONE)
        } else {
            helper.setVisibility(R.id.v_line, View.VISIBLE)
        }

        // The total covers selected goods only. The first branch applies when calcPrice yields a
        // price that differs from the list price. Otherwise it falls back to sheet-specific
        // limited-quantity pricing.
        var total = 0.0
        for (goods in group.goodsList) {
            if (goods.isSelected) {
                // The computed price is written back to goods.currentPrice as a side effect of
                // binding the footer. When it differs from price, it is charged for the whole
                // count.
                goods.currentPrice = PromotionHelper.calcPrice(goods)
                if (goods.currentPrice != goods.price) {
                    total += NumberFormatter.scaleDouble(
                        NumberFormatter.multiplyDouble(goods.currentPrice, goods.count)
                    )
                } else {
                    // With a ms sheet, up to msLimitedQty units cost msPromotionPrice and the rest
                    // cost price. For example, promo price 8, limit 3, list price 10 and count 5
                    // give 8*3 + 10*2 = 44.
                    if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
                        if (goods.count <= goods.msLimitedQty) {
                            total += NumberFormatter.scaleDouble(
                                NumberFormatter.multiplyDouble(goods.msPromotionPrice, goods.count)
                            )
                        } else {
                            total += NumberFormatter.scaleDouble(
                                goods.msPromotionPrice * goods.msLimitedQty +
                                        goods.price * (goods.count - goods.msLimitedQty)
                            )
                        }
                    } else if (StringUtils.isBlank(goods.sdPromotionSheetNo) &&
                        StringUtils.isBlank(goods.fsPromotionSheetNo)) {
                        // With none of the ms, sd or fs sheet numbers set, the line is plain list
                        // price times count.
                        total += NumberFormatter.scaleDouble(
                            NumberFormatter.multiplyDouble(goods.price, goods.count)
                        )
                    } else {
                        // An sd or fs sheet uses promotionPrice up to limitedQty. For example,
                        // promo 5, limit 3, price 6 and count 4 give 15 + 6 = 21.
                        if (goods.count <= goods.limitedQty) {
                            total += NumberFormatter.scaleDouble(
                                NumberFormatter.multiplyDouble(goods.promotionPrice, goods.count)
                            )
                        } else {
                            total += NumberFormatter.scaleDouble(
                                goods.promotionPrice * goods.limitedQty +
                                        goods.price * (goods.count - goods.limitedQty)
                            )
                        }
                    }
                }
            }
            
        }
        // The sum is rounded again because the rounded line amounts can still carry floating-point
        // error when added together.
        val finalTotal = NumberFormatter.scaleDouble(total)
        
        // tv_sku shows how many distinct lines are selected, while tv_count below shows their
        // summed quantity.
        var selectedCount = 0
        for (g in group.goodsList) {
            if (g.isSelected) selectedCount++
        }
        helper.setText(R.id.tv_sku, selectedCount.toString())
        
        var countSum = 0.0
        for (g in group.goodsList) {
            countSum += if (g.isSelected) g.count else 0.0
        }
        // toInt truncates the quantity sum, so measured quantities of 2.5 and 1 display as 3, not
        // 3.5.
        helper.setText(R.id.tv_count, countSum.toInt().toString())
        
        helper.setText(R.id.tv_money, finalTotal.toString())
        
        // The replenish button starts hidden and is shown only for type "0" when
        // presenter.normalStatus is "0", or for type "1" when coldStatus is "0". The time-window
        // check below can hide it again.
        helper.setVisibility(R.id.tv_toReplenish, View.GONE)
        
        val groupType = group.goodsType
        if (groupType == "0") {
            if (fragment.presenter.normalStatus == "0") {
                helper.setVisibility(R.id.tv_toReplenish, View.VISIBLE)
            }
        } else if (groupType == "1") {
            if (fragment.presenter.coldStatus == "0") {
                helper.setVisibility(R.id.tv_toReplenish, View.VISIBLE)
            }
        }

        val ivSelect = helper.get(R.id.iv_select) as ImageView
        // all returns true for an empty list, so a group with no goods would show as fully
        // checked.
        val isGroupAllSelected = groups[groupPosition].goodsList.all { it.isSelected }
        if (isGroupAllSelected) {
            helper.setImageResource(R.id.iv_select, R.mipmap.check_on)
            ivSelect.setColorFilter(selectedColor)
        } else {
            helper.setImageResource(R.id.iv_select, R.mipmap.check_off)
            ivSelect.setColorFilter(unselectedColor)
        }

        try {
            helper.setVisibility(R.id.ll_orderTime, View.GONE)
            val settings = AppState.commonSetting
            // Equal start and end times mean no ordering window is enforced, and the buttons keep
            // the visibility set above.
            if (settings.orderStartTime != settings.orderEndTime) {
                val nowStr = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.getTimePattern())
                // The times are compared as integers after the colons are stripped. With a window
                // of 08:30 to 22:00, the bounds are 830 and 2200, and a current time formatted as
                // 23:15 becomes 2315, which is outside the window. A value that is not numeric
                // makes parseInt throw, which the catch below logs.
                val nowInt = Integer.parseInt(nowStr.replace(":", ""))
                val startInt = Integer.parseInt(settings.orderStartTime.replace(":", ""))
                val endInt = Integer.parseInt(settings.orderEndTime.replace(":", ""))
                
                // Outside the ordering window: hide the order buttons and show the allowed time range
                if (nowInt > endInt || nowInt < startInt) {
                    helper.setVisibility(R.id.tv_toReplenish, View.GONE)
                    helper.setVisibility(R.id.tv_toPay, View.GONE)
                    helper.setVisibility(R.id.ll_orderTime, View.VISIBLE)
                    helper.setText(R.id.tv_orderStartTime, settings.orderStartTime)
                    helper.setText(R.id.tv_orderEndTime, settings.orderEndTime)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.info("判断下单时间错误")
        }

        (helper.get(R.id.ll_select) as LinearLayout).setOnClickListener {
            // The group checkbox toggles as a whole: if every item is selected, all become
            // deselected, and otherwise all become selected, even the ones that were already
            // selected.
            val isAllSelectedNow = groups[groupPosition].goodsList.all { g -> g.isSelected }
            val newSelected = !isAllSelectedNow
            
            for (g in groups[groupPosition].goodsList) {
                g.isSelected = newSelected
            }
            
            if (newSelected) {
                helper.setImageResource(R.id.iv_select, R.mipmap.check_on)
                ivSelect.setColorFilter(selectedColor)
                // Selecting deletes each item's CartSelect row, matched on itemNo, sourceNo and
                // sourceType. Deselecting saves a new row per item, so the table records
                // deselected items only.
                for (g in group.goodsList) {
                    LitePal.deleteAll(
                        CartSelect::class.java,
                        "itemNo = ? and sourceNo = ? and sourceType = ?",
                        g.itemNo, g.sourceNo, g.sourceType
                    )
                }
            } else {
                helper.setImageResource(R.id.iv_select, R.mipmap.check_off)
                ivSelect.setColorFilter(unselectedColor)
                for (g in group.goodsList) {
                    val cartItem = CartSelect()
                    cartItem.setValues(g)
                    cartItem.save()
                }
            }
            // The whole group is rebound so each item checkbox, the header promotions and the
            // footer totals pick up the new selection.
            notifyGroupChanged(groupPosition)
        }

        (helper.get(R.id.tv_toReplenish) as TextView).setOnClickListener {
            // Replenish passes z = true. goToPay then skips the startMoney check and the
            // recent-goods additions. finalTotal is the value computed at this bind, not at click
            // time.
            goToPay(group, finalTotal, true)
        }
        
        (helper.get(R.id.tv_toPay) as TextView).setOnClickListener {
            goToPay(group, finalTotal, false)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(
        helper: GoodsViewHolder,
        groupPosition: Int,
        childPosition: Int
    ) {
        // Rows are located by groupPosition and childPosition at bind time. The listeners set
        // below capture these positions and this goods instance.
        val group = groups[groupPosition]
        val goods = group.goodsList[childPosition]
        
        val llSelect = helper.get(R.id.ll_select) as LinearLayout
        helper.setVisibility(R.id.ll_select, View.VISIBLE)
        
        val ivSelect = helper.get(R.id.iv_select) as ImageView
        if (goods.isSelected) {
            helper.setImageResource(R.id.iv_select, R.mipmap.check_on)
            ivSelect.setColorFilter(selectedColor)
        } else {
            helper.setImageResource(R.id.iv_select, R.mipmap.check_off)
            ivSelect.setColorFilter(unselectedColor)
        }
        
        // The serial number is 1-based and follows the item's position in the group's goodsList.
        helper.setText(R.id.tv_serialNo, (childPosition + 1).toString())
        helper.setText(R.id.tv_itemName, goods.appNote + goods.itemName)
        helper.setText(R.id.tv_unit, "/" + goods.unit)
        helper.setText(R.id.tv_itemSize, goods.itemSize)
        helper.setText(R.id.tv_price, goods.price.toString())
        
        val ivPic = helper.get(R.id.iv_pic) as ImageView
        GoodsItemBinder.loadGoodsPicture(fragment.hostActivity, ivPic, goods)
        
        val tvReturnGoods = helper.get(R.id.tv_enReturnGoods) as TextView
        GoodsItemBinder.hideReturnTag(tvReturnGoods, goods)
        
        val tvProhibit = helper.get(R.id.tv_isProhibit) as TextView
        GoodsItemBinder.bindProhibitTag(tvProhibit, goods)

        val tvStockType = helper.get(R.id.tv_stockType) as TextView
        GoodsItemBinder.bindStockType(fragment.hostActivity, tvStockType, goods)

        val llProductionDate = helper.get(R.id.ll_productionDate) as LinearLayout
        val tvProductionDate = helper.get(R.id.tv_productionDate) as TextView
        GoodsItemBinder.bindProductionDate(goods, llProductionDate, tvProductionDate)

        val tvStockQty = helper.get(R.id.tv_stockQty) as TextView
        GoodsItemBinder.bindStockQty(goods, tvStockQty)

        val tvPrice = helper.get(R.id.tv_price) as TextView
        val tvOldPrice = helper.get(R.id.tv_oldPrice) as TextView
        // Setting flags replaces any earlier paint flags with anti-aliasing plus strike-through,
        // which marks tv_oldPrice as a crossed-out former price.
        tvOldPrice.paint.flags = Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG
        tvOldPrice.visibility = View.GONE
        // tv_orgiPrice and tv_orgiUnit label the over-limit part of the quantity, which is charged
        // at the list price.
        helper.setText(R.id.tv_orgiPrice, goods.price.toString())
        helper.setText(R.id.tv_orgiUnit, "/" + goods.unit)
        helper.setVisibility(R.id.tv_imgTopRight, View.GONE)
        
        // Bundled goods (isBind "1") show bdPsPrice as the struck old price, add a top-right tag
        // and hide the promotion block. They skip the PromotionHelper price update and open
        // BDGoodsDetailAct from the picture.
        if (goods.isBind == "1") {
            tvOldPrice.text = "¥${goods.bdPsPrice}"
            tvOldPrice.visibility = View.VISIBLE
            helper.setVisibility(R.id.tv_imgTopRight, View.VISIBLE)
            helper.setText(R.id.tv_imgTopRight, "组合促销")
            helper.setVisibility(R.id.ll_promotion, View.GONE)
        } else {
            PromotionHelper.bindPromotionVisibility(helper, goods)
            PromotionHelper.updatePrice(goods, tvPrice, tvOldPrice, true)
        }
        
        val tvCount = helper.get(R.id.tv_count) as TextView
        val tvOrgiCount = helper.get(R.id.tv_orgiCount) as TextView

        // Listeners are reassigned on every bind, so a recycled view always acts on the goods and
        // positions of its latest bind.
        llSelect.setOnClickListener {
            onItemCheckClick(goods, helper, ivSelect, groupPosition, it)
        }
        
        ivPic.setOnClickListener {
            // The goods travel as a Serializable inside a Bundle, which is put into the intent
            // under the extra key "bundle".
            val bundle = Bundle().apply { putSerializable("goods", goods) }
            if (goods.isBind == "1") {
                val intent = Intent(fragment.hostActivity, BDGoodsDetailAct::class.java)
                intent.putExtra("bundle", bundle)
                fragment.hostActivity.startActivity(intent)
            } else {
                val intent = Intent(fragment.hostActivity, GoodsDetailAct::class.java)
                intent.putExtra("bundle", bundle)
                fragment.hostActivity.startActivity(intent)
            }
        }

        // Quantity beyond the promotion limit is shown separately at the original price
        val showOrig = !StringUtils.isBlank(goods.msPromotionSheetNo) && goods.msLimitedQty > 0 &&
                goods.count > goods.msLimitedQty ||
                !StringUtils.isBlank(goods.sdPromotionSheetNo) && goods.limitedQty > 0 &&
                goods.count > goods.limitedQty ||
                !StringUtils.isBlank(goods.fsPromotionSheetNo) && goods.limitedQty > 0 &&
                goods.count > goods.limitedQty

        // The over-limit layout hides the normal plus/minus (INVISIBLE keeps their space) and
        // shows the ll_orgi row. For example, with msLimitedQty 3 and count 5, tv_count shows 3
        // and tv_orgiCount shows 2.
        if (showOrig) {
            helper.setVisibility(R.id.iv_minus, View.INVISIBLE)
            helper.setVisibility(R.id.iv_plus, View.INVISIBLE)
            helper.setVisibility(R.id.ll_orgi, View.VISIBLE)

            // An ms sheet takes priority. Only without one is limitedQty, shared by the sd and fs
            // sheets, used as the limit.
            val limit = if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
                goods.msLimitedQty
            } else {
                goods.limitedQty.toDouble()
            }
            
            // measureFlag "1" goods show the decimal count. All others are truncated to a whole
            // number, so 3.0 shows as 3.
            tvCount.text = if (goods.measureFlag == "1") {
                limit.toString()
            } else {
                limit.toInt().toString()
            }

            tvOrgiCount.text = if (goods.measureFlag == "1") {
                (goods.count - limit).toString()
            } else {
                (goods.count - limit).toInt().toString()
            }
        } else {
            helper.setVisibility(R.id.iv_minus, View.VISIBLE)
            helper.setVisibility(R.id.iv_plus, View.VISIBLE)
            helper.setVisibility(R.id.ll_orgi, View.GONE)

            tvCount.text = if (goods.measureFlag == "1") {
                goods.count.toString()
            } else {
                goods.count.toInt().toString()
            }
        }
        
        (helper.get(R.id.iv_plus) as ImageView).setOnClickListener {
            // The plus button goes through onPlusClick, and the other quantity controls repeat the
            // same steps inline.
            onPlusClick(goods, helper, groupPosition, childPosition, it)
        }
        
        (helper.get(R.id.iv_minus) as ImageView).setOnClickListener {
            // The price and count are captured before GoodsUtil changes goods, so
            // refreshGoodsState can compare old and new values afterwards.
            val oldPrice = PromotionHelper.calcPrice(goods)
            val oldCount = goods.count
            
            // The left operand goods.count is read before reduceCount runs. The refresh happens
            // only when the returned count differs from the count before the call.
            if (goods.count != GoodsUtil.reduceCount(goods)) {
                refreshGoodsState(
                    goods, helper, oldPrice,
                    oldCount, groupPosition, childPosition
                )
            }
        }
        
        // The popup gets a prompt, 2 for measureFlag "1" goods and 1 otherwise, and the current
        // count formatted the same way as tv_count.
        tvCount.setOnClickListener {
            InputPopup(fragment.hostActivity, object : InputPopup.IInput {
                override fun onInput(inputValue: String, position: Int) {
                    val oldPrice = PromotionHelper.calcPrice(goods)
                    val oldCount = goods.count
                    // The typed text is converted to a Double by scaleString before applyQuantity
                    // receives it.
                    val inputCount = NumberFormatter.scaleString(inputValue)
                    
                    if (goods.count != GoodsUtil.applyQuantity(goods, inputCount)) {
                        refreshGoodsState(
                            goods, helper, oldPrice,
                            oldCount, groupPosition, childPosition
                        )
                    }
                }
            }).show(
                "请输入购买数量",
                if (goods.measureFlag == "1") 2 else 1,
                if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
            )
        }

        // The over-limit plus and minus change the same goods.count as the normal buttons. They
        // only appear while the count is above the promotion limit.
        val ivOrgiPlus = helper.get(R.id.iv_orgiPlus) as ImageView
        ivOrgiPlus.setOnClickListener {
            val oldPrice = PromotionHelper.calcPrice(goods)
            val oldCount = goods.count
            
            if (goods.count != GoodsUtil.increaseCount(goods)) {
                refreshGoodsState(
                    goods, helper, oldPrice, 
                    oldCount, groupPosition, childPosition
                )
            }
        }

        (helper.get(R.id.iv_orgiMinus) as ImageView).setOnClickListener {
            val oldPrice = PromotionHelper.calcPrice(goods)
            val oldCount = goods.count
            
            if (goods.count != GoodsUtil.reduceCount(goods)) {
                refreshGoodsState(
                    goods, helper, oldPrice, 
                    oldCount, groupPosition, childPosition
                )
            }
        }

        // Tapping the over-limit count opens the same input popup as tv_count and sets the total
        // quantity, not just the over-limit part.
        tvOrgiCount.setOnClickListener {
            InputPopup(fragment.hostActivity, object : InputPopup.IInput {
                override fun onInput(inputValue: String, position: Int) {
                    val oldPrice = PromotionHelper.calcPrice(goods)
                    val oldCount = goods.count
                    val inputCount = NumberFormatter.scaleString(inputValue)
                    
                    if (goods.count != GoodsUtil.applyQuantity(goods, inputCount)) {
                        refreshGoodsState(
                            goods, helper, oldPrice,
                            oldCount, groupPosition, childPosition
                        )
                    }
                }
            }).show(
                "请输入购买数量",
                if (goods.measureFlag == "1") 2 else 1,
                if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
            )
        }

        (helper.get(R.id.tv_delete) as TextView).setOnClickListener {
            // The quantity is set to zero through GoodsUtil before the presenter deletes the line,
            // and the goods object is then removed from the group's list.
            GoodsUtil.applyQuantity(goods, 0.0)
            fragment.presenter.deleteCartGoods(goods)
            group.goodsList.remove(goods)
            fragment.adapter!!.groups[groupPosition].goodsList.remove(goods)
            // The child is removed first. When the group is left empty, the group is removed and
            // the whole list is refreshed, because later groups shift position and their bound
            // listeners hold old positions.
            notifyChildRemoved(groupPosition, childPosition)
            
            if (CollectionUtils.isListEmpty(group.goodsList)) {
                groups.removeAt(groupPosition)
                notifyGroupRemoved(groupPosition)
                notifyDataSetChanged()
                (fragment.findViewById<View>(R.id.btn_orderCount) as Button).text = "共${groups.size}单"
            } else {
                notifyGroupChanged(groupPosition)
            }
            
            // hideBottomNav is called after every delete, and the empty-state view is shown once
            // the fragment adapter has no groups left.
            fragment.hideBottomNav()
            
            if (CollectionUtils.isListEmpty(fragment.adapter!!.groups)) {
                fragment.showEmpty()
            }
        }
    }

    override fun getEmptyView(parent: ViewGroup): View? {
        // This layout is what the adapter inflates for its empty view.
        return LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false)
    }

    /**
     * Toggles one item and keeps the reverse CartSelect mapping used by the group checkbox: a
     * selected item has no row, and a deselected item has a saved row.
     */
    private fun onItemCheckClick(
        goods: Goods, helper: GoodsViewHolder,
        icon: ImageView, groupPosition: Int, view: View
    ) {
        goods.isSelected = !goods.isSelected
        
        if (goods.isSelected) {
            helper.setImageResource(R.id.iv_select, R.mipmap.check_on)
            icon.setColorFilter(selectedColor)
            LitePal.deleteAll(
                CartSelect::class.java,
                "itemNo = ? and sourceNo = ? and sourceType = ?",
                goods.itemNo, goods.sourceNo, goods.sourceType
            )
        } else {
            helper.setImageResource(R.id.iv_select, R.mipmap.check_off)
            icon.setColorFilter(unselectedColor)
            val cartItem = CartSelect()
            cartItem.setValues(goods)
            cartItem.save()
        }
        
        // The group and footer are both rebound so the totals, the select-all icon and the
        // promotion progress reflect the change.
        notifyGroupChanged(groupPosition)
        notifyFooterChanged(groupPosition)
    }

    private fun onPlusClick(
        goods: Goods, helper: GoodsViewHolder,
        groupPosition: Int, childPosition: Int, view: View
    ) {
        // The same capture-then-compare steps as the minus button: refreshGoodsState runs only
        // when increaseCount returns a count different from the one read before the call.
        val oldPrice = PromotionHelper.calcPrice(goods)
        val oldCount = goods.count
        
        if (goods.count != GoodsUtil.increaseCount(goods)) {
            refreshGoodsState(
                goods, helper, oldPrice, oldCount,
                groupPosition, childPosition
            )
        }
    }

    /**
     * Builds one GoodsPromotionGroup for each distinct non-blank sheet number of each promotion
     * field, in the fixed order sz, asz, bf, abf, bg, mj, amj, mq. One goods item can appear in
     * several groups. sourceType and sourceNo come from the first item, and an empty list makes
     * first() throw NoSuchElementException.
     */
    fun buildPromotionGroups(goodsList: List<Goods>): List<GoodsPromotionGroup> {
        val result = mutableListOf<GoodsPromotionGroup>()
        val sourceType = goodsList.first().sourceType
        val sourceNo = goodsList.first().sourceNo
        
        // groupBy keeps first-seen key order, so within one promotion field the groups follow the
        // order of goodsList. Items with a blank key are grouped too, but that group is dropped.
        for ((key, list) in goodsList.groupBy { o -> o.szPromotionSheetNo }) {
            if (!StringUtils.isBlank(key)) {
                GoodsPromotionGroup().apply {
                    promotionSheetNo = key
                    this.sourceType = sourceType
                    this.sourceNo = sourceNo
                    // The grouped lists hold the same Goods instances as the cart. Selection and
                    // count changes are therefore visible when the promotion row totals them.
                    this.goodsList = list as MutableList<Goods>
                }.let { result.add(it) }
            }
        }
        
        for ((key, list) in goodsList.groupBy { o -> o.aszPromotionSheetNo }) {
            if (!StringUtils.isBlank(key)) {
                GoodsPromotionGroup().apply {
                    promotionSheetNo = key
                    this.sourceType = sourceType
                    this.sourceNo = sourceNo
                    this.goodsList = list as MutableList<Goods>
                }.let { result.add(it) }
            }
        }
        
        for ((key, list) in goodsList.groupBy { o -> o.bfPromotionSheetNo }) {
            if (!StringUtils.isBlank(key)) {
                GoodsPromotionGroup().apply {
                    promotionSheetNo = key
                    this.sourceType = sourceType
                    this.sourceNo = sourceNo
                    this.goodsList = list as MutableList<Goods>
                }.let { result.add(it) }
            }
        }
        
        for ((key, list) in goodsList.groupBy { o -> o.abfPromotionSheetNo }) {
            if (!StringUtils.isBlank(key)) {
                GoodsPromotionGroup().apply {
                    promotionSheetNo = key
                    this.sourceType = sourceType
                    this.sourceNo = sourceNo
                    this.goodsList = list as MutableList<Goods>
                }.let { result.add(it) }
            }
        }
        
        for ((key, list) in goodsList.groupBy { o -> o.bgPromotionSheetNo }) {
            if (!StringUtils.isBlank(key)) {
                GoodsPromotionGroup().apply {
                    promotionSheetNo = key
                    this.sourceType = sourceType
                    this.sourceNo = sourceNo
                    this.goodsList = list as MutableList<Goods>
                }.let { result.add(it) }
            }
        }
        
        for ((key, list) in goodsList.groupBy { o -> o.mjPromotionSheetNo }) {
            if (!StringUtils.isBlank(key)) {
                GoodsPromotionGroup().apply {
                    promotionSheetNo = key
                    this.sourceType = sourceType
                    this.sourceNo = sourceNo
                    this.goodsList = list as MutableList<Goods>
                }.let { result.add(it) }
            }
        }
        
        for ((key, list) in goodsList.groupBy { o -> o.amjPromotionSheetNo }) {
            if (!StringUtils.isBlank(key)) {
                GoodsPromotionGroup().apply {
                    promotionSheetNo = key
                    this.sourceType = sourceType
                    this.sourceNo = sourceNo
                    this.goodsList = list as MutableList<Goods>
                }.let { result.add(it) }
            }
        }
        
        val containsMj = result.any { it.promotionSheetNo.contains("MJ") }
        if (!containsMj) {
            for ((key, list) in goodsList.groupBy { o -> o.amjPromotionSheetNo }) {
                if (!StringUtils.isBlank(key)) {
                    GoodsPromotionGroup().apply {
                        promotionSheetNo = key
                        this.sourceType = sourceType
                        this.sourceNo = sourceNo
                        this.goodsList = list as MutableList<Goods>
                    }.let { result.add(it) }
                }
            }
        }
        
        for ((key, list) in goodsList.groupBy { o -> o.mqPromotionSheetNo }) {
            if (!StringUtils.isBlank(key)) {
                GoodsPromotionGroup().apply {
                    promotionSheetNo = key
                    this.sourceType = sourceType
                    this.sourceNo = sourceNo
                    this.goodsList = list as MutableList<Goods>
                }.let { result.add(it) }
            }
        }
        
        return result
    }

    /**
     * The promotion kind is found by substring in the sheet number, checked in the order SZ, BF,
     * BG, MJ, MQ, and the first match wins. sourceType "1" reads per-supplier data from
     * PromotionCache2 keyed by sourceNo, while other types read the shared PromotionCache.
     */
    fun bindPromotionList(helper: BaseViewHolder, group: GoodsPromotionGroup) {
        val promotionSheetNo = group.promotionSheetNo
        val sourceNo = group.sourceNo
        val sourceType = group.sourceType
        val promotionList = mutableListOf<PromotionGoods>()
        
        if (promotionSheetNo.contains("SZ")) {
            var tempList: List<PromotionGoods>? = null
            if (sourceType == "1") {
                val promotionMap = PromotionCache2.getRszGoods()
                val szList = promotionMap.get(sourceNo)
                if (szList != null) {
                    tempList = szList.filter { promotionSheetNo == it.sheetNo }
                }
            } else {
                val szGoods = PromotionCache.szGoods
                tempList = szGoods.filter { promotionSheetNo == it.sheetNo }
            }
            
            if (!CollectionUtils.isListEmpty(tempList)) {
                promotionList.addAll(tempList!!)
                if (promotionList.size > 1) {
                    // Amount-based kinds are sorted by reachVal ascending. bindPromotionTail's
                    // tier scan depends on this ascending order to find the tier reached.
                    promotionList.sortBy { it.reachVal }
                }
            }
        } else if (promotionSheetNo.contains("BF")) {
            var tempList: List<PromotionGoods>? = null
            if (sourceType == "1") {
                val promotionMap = PromotionCache2.getBfGoods()
                val bfList = promotionMap.get(sourceNo)
                if (bfList != null) {
                    tempList = bfList.filter { promotionSheetNo == it.sheetNo }
                }
            } else {
                val bfGoods = PromotionCache.bfGoods
                tempList = bfGoods.filter { promotionSheetNo == it.sheetNo }
            }
            
            if (!CollectionUtils.isListEmpty(tempList)) {
                promotionList.addAll(tempList!!)
                if (promotionList.size > 1) {
                    promotionList.sortBy { it.reachVal }
                }
            }
        } else if (promotionSheetNo.contains("BG")) {
            // BG tiers come from maps, and only entries whose sheetNo matches are kept. A missing
            // supplier map leaves promotionList empty, and the row is then left unbound.
            if (sourceType == "1") {
                val promotionMap = PromotionCache2.getBgGoodsMap()
                val bgMap = promotionMap.get(sourceNo)
                if (bgMap != null) {
                    for ((_, promotion) in bgMap) {
                        if (promotionSheetNo == promotion.sheetNo) {
                            promotionList.add(promotion)
                        }
                    }
                }
            } else {
                val promotionById = PromotionCache.promotionGoodsById
                for ((_, promotion) in promotionById) {
                    if (promotionSheetNo == promotion.sheetNo) {
                        promotionList.add(promotion)
                    }
                }
            }
            
            if (promotionList.size > 1) {
                // Quantity-based kinds (BG, MQ) are sorted by buyQty ascending for the count-based
                // tier scan.
                promotionList.sortBy { it.buyQty }
            }
        } else if (promotionSheetNo.contains("MJ")) {
            var tempList: List<PromotionGoods>? = null
            if (sourceType == "1") {
                val promotionMap = PromotionCache2.getRmjGoods()
                val mjList = promotionMap.get(sourceNo)
                if (mjList != null) {
                    tempList = mjList.filter { promotionSheetNo == it.sheetNo }
                }
            } else {
                val mjGoods = PromotionCache.mjGoods
                tempList = mjGoods.filter { promotionSheetNo == it.sheetNo }
            }
            
            if (!CollectionUtils.isListEmpty(tempList)) {
                promotionList.addAll(tempList!!)
                if (promotionList.size > 1) {
                    promotionList.sortBy { it.reachVal }
                }
            }
        } else if (promotionSheetNo.contains("MQ")) {
            if (sourceType == "1") {
                val promotionMap = PromotionCache2.getMjGoodsMap()
                val mjMap = promotionMap.get(sourceNo)
                if (mjMap != null) {
                    for ((_, promotion) in mjMap) {
                        if (promotionSheetNo == promotion.sheetNo) {
                            promotionList.add(promotion)
                        }
                    }
                }
            } else {
                val promotionById = PromotionCache.mqGoodsById
                for ((_, promotion) in promotionById) {
                    if (promotionSheetNo == promotion.sheetNo) {
                        promotionList.add(promotion)
                    }
                }
            }
            
            if (promotionList.size > 1) {
                promotionList.sortBy { it.buyQty }
            }
        }

        // A sheet number matching none of the five codes reaches here with an empty list, and
        // bindPromotionTail then returns without binding anything.
        bindPromotionTail(
            helper, group, promotionList, sourceNo, sourceType, promotionSheetNo
        )
    }

    private fun bindPromotionTail(
        helper: BaseViewHolder,
        group: GoodsPromotionGroup,
        promotionList: MutableList<PromotionGoods>,
        sourceNo: String,
        sourceType: String,
        promotionSheetNo: String
    ) {
        // Progress counts selected goods only. totalPrice uses the list price g.price, not
        // promotional prices, which fits the original-price wording of the messages below.
        var totalCount = 0.0
        for (g in group.goodsList) {
            totalCount += if (g.isSelected) g.count else 0.0
        }
        
        var totalPrice = 0.0
        for (g in group.goodsList) {
            totalPrice += if (g.isSelected) {
                NumberFormatter.multiplyDouble(g.count, g.price)
            } else {
                0.0
            }
        }
        
        var nextPromotion2: PromotionGoods? = null
        // An empty promotionList leaves the row unbound. Otherwise its first entry is the
        // fallback tier when no tier has been reached yet.
        var promotionChose = promotionList.firstOrNull() ?: return
        
        // The scan looks for the tier with reachVal at or below the total and the next tier above
        // it. With tiers 100, 200 and 300 and a total of 250, tier 200 is chosen and the message
        // gives 300 - 250 = 50 more to the next tier.
        if (promotionSheetNo.contains("SZ") || 
            promotionSheetNo.contains("BF") || 
            promotionSheetNo.contains("MJ")) {
            
            // Pick the highest level already reached and remember the next one
            if (promotionList.size > 1) {
                for (size in promotionList.indices) {
                    val current = promotionList[size]
                    val next = if (size + 1 < promotionList.size) {
                        promotionList[size + 1]
                    } else {
                        null
                    }
                    
                    // Because of the ascending sort, at most one index meets this condition. When
                    // the total is below the first tier, none does, so promotionChose stays the
                    // first tier and nextPromotion2 stays null.
                    if (current.reachVal <= totalPrice &&
                        (next == null || next.reachVal > totalPrice)) {
                        promotionChose = current
                        nextPromotion2 = next
                    }
                }
            }
            
            // A null next tier means either the top tier is reached or no tier is. The reachVal
            // comparison decides which message is shown. For example, a single tier at 100 with a
            // total of 60 asks for 40 more.
            if (nextPromotion2 == null) {
                val diff = NumberFormatter.formatDouble(promotionChose.reachVal - totalPrice)
                if (promotionChose.reachVal <= totalPrice) {
                    helper.setText(R.id.tv_nextLevel, "已满足当前条件")
                } else {
                    helper.setText(R.id.tv_nextLevel, "原价合计再买${diff}元满足当前条件")
                }
            } else {
                helper.setText(
                    R.id.tv_nextLevel, 
                    "已满足当前条件，原价合计再买${
                        NumberFormatter.formatDouble(nextPromotion2.reachVal - totalPrice)
                    }元可享受${nextPromotion2.explain}"
                )
            }
        } else if (promotionSheetNo.contains("BG") || promotionSheetNo.contains("MQ")) {
            if (promotionList.size > 1) {
                for (size in promotionList.indices) {
                    val current = promotionList[size]
                    val next = if (size + 1 < promotionList.size) {
                        promotionList[size + 1]
                    } else {
                        null
                    }
                    
                    // Same scan as above but on selected quantity. With buyQty tiers 2 and 5 and a
                    // count of 3, tier 2 is chosen and the message asks for 2 more units.
                    if (current.buyQty <= totalCount && 
                        (next == null || next.buyQty > totalCount)) {
                        promotionChose = current
                        nextPromotion2 = next
                    }
                }
            }
            
            if (nextPromotion2 == null) {
                val diff = promotionChose.buyQty - totalCount
                if (promotionChose.buyQty <= totalCount) {
                    helper.setText(R.id.tv_nextLevel, "已满足当前条件")
                } else {
                    // diff.toInt() truncates, so a remaining 1.5 units displays as 1.
                    helper.setText(R.id.tv_nextLevel, "再买${diff.toInt()}个满足当前条件")
                }
            } else {
                val diff = nextPromotion2.buyQty - totalCount
                helper.setText(
                    R.id.tv_nextLevel, 
                    "已满足当前条件，再买${diff.toInt()}个可享受${nextPromotion2.explain}"
                )
            }
        }

        // filterType gives the label for the promotion's scope. "1", "2" and "3" have their own
        // labels, and "0" or any other value falls to the whole-store label.
        val promotionName = when (promotionChose.filterType) {
            "1" -> "类别"
            "2" -> "品牌"
            "3" -> "商品"
            else -> "全场"
        }

        when {
            // These checks use the same order as bindPromotionList, so the label matches the kind
            // that was used to fetch the tiers. MJ and MQ share the same label.
            promotionSheetNo.contains("SZ") -> {
                helper.setText(R.id.tv_promotionName, "${promotionName}首赠")
            }
            promotionSheetNo.contains("BF") -> {
                helper.setText(R.id.tv_promotionName, "${promotionName}满赠")
            }
            promotionSheetNo.contains("BG") -> {
                helper.setText(R.id.tv_promotionName, "${promotionName}买赠")
            }
            promotionSheetNo.contains("MJ") -> {
                helper.setText(R.id.tv_promotionName, "${promotionName}满减")
            }
            promotionSheetNo.contains("MQ") -> {
                helper.setText(R.id.tv_promotionName, "${promotionName}满减")
            }
        }
        
        helper.setText(R.id.tv_promotionExplain, promotionChose.explain)
        // The end date is shown through DateUtils.getBeforeDot rather than in its raw form.
        helper.setText(R.id.tv_endDate, DateUtils.getBeforeDot(promotionChose.endDate))
        
        // Whole-store promotions (filterType "0") open the supplier page for supplier groups and
        // post "to_goods" otherwise. Scoped promotions open GoodsPoolAct with the chosen tier,
        // sourceType and sourceNo.
        helper.getView<TextView>(R.id.tv_poolGoods).setOnClickListener {
            val prmotionChose2: PromotionGoods = promotionChose
            if (prmotionChose2.filterType == "0") {
                if (sourceType == "1") {
                    val bundle = Bundle().apply {
                        putString("supplierNo", sourceNo)
                    }
                    fragment.openActivity(SupplierAct::class.java, bundle)
                } else {
                    EventBus.getDefault().post("to_goods")
                }
            } else {
                val bundle = Bundle().apply {
                    putSerializable("promotionGoods", prmotionChose2 as Serializable)
                    putString("sourceType", sourceType)
                    putString("sourceNo", sourceNo)
                }
                fragment.openActivity(GoodsPoolAct::class.java, bundle)
            }
        }
    }

    /**
     * Redraws a goods row right after its quantity changes, using the same over-limit rule and
     * limit choice as onBindChildViewHolder. It then asks for the whole group to be rebound so
     * totals and promotion progress update.
     */
    fun refreshGoodsState(
        goods: Goods, helper: GoodsViewHolder,
        oldPrice: Double, oldCount: Double, 
        groupPosition: Int, childPosition: Int
    ) {
        val showOrig = !StringUtils.isBlank(goods.msPromotionSheetNo) && goods.msLimitedQty > 0 &&
                goods.count > goods.msLimitedQty ||
                !StringUtils.isBlank(goods.sdPromotionSheetNo) && goods.limitedQty > 0 &&
                goods.count > goods.limitedQty ||
                !StringUtils.isBlank(goods.fsPromotionSheetNo) && goods.limitedQty > 0 &&
                goods.count > goods.limitedQty

        if (showOrig) {
            val limit = if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
                goods.msLimitedQty
            } else {
                goods.limitedQty.toDouble()
            }
            
            helper.setText(
                R.id.tv_count,
                if (goods.measureFlag == "1") limit.toString() else limit.toInt().toString()
            )
            
            helper.setText(
                R.id.tv_orgiCount,
                if (goods.measureFlag == "1") {
                    (goods.count - limit).toString()
                } else {
                    (goods.count - limit).toInt().toString()
                }
            )
            
            // The notice appears only when the count went up and the over-limit part equals
            // exactly one supplySpec step, which is the first step past the limit. With limit 3
            // and supplySpec 1, going from 3 to 4 triggers it, and going from 4 to 5 does not.
            if (goods.count > oldCount && goods.count - limit == goods.supplySpec.toDouble()) {
                ToastUtil.show("超过限购数量按原价购买")
            }
            
            helper.setVisibility(R.id.iv_minus, View.INVISIBLE)
            helper.setVisibility(R.id.iv_plus, View.INVISIBLE)
            helper.setVisibility(R.id.ll_orgi, View.VISIBLE)
        } else {
            helper.setText(
                R.id.tv_count, 
                if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString()
            )
            helper.setVisibility(R.id.iv_minus, View.VISIBLE)
            helper.setVisibility(R.id.iv_plus, View.VISIBLE)
            helper.setVisibility(R.id.ll_orgi, View.GONE)
        }
        
        // A changed count or unit price can change promotion progress and line totals, so the
        // whole group is rebound in both cases.
        if (oldPrice != PromotionHelper.calcPrice(goods)) {
            notifyGroupChanged(groupPosition)
        } else {
            notifyGroupChanged(groupPosition)
            notifyFooterChanged(groupPosition)
        }
        
        // hideBottomNav runs after every quantity change, whether or not the row switched layouts.
        fragment.hideBottomNav()
    }

    /**
     * z marks a replenish order. It bypasses the minimum amount, skips adding recent goods and
     * sends couldReplenishment "0".
     */
    fun goToPay(group: GoodsGroup, total: Double, z: Boolean) {
        val selectedGoods = group.goodsList.count { it.isSelected }
        if (selectedGoods == 0) {
            ToastUtil.show("请选商品")
            return
        }
        
        // A normal order needs the selected total to reach startMoney. Otherwise the else branch
        // reports the shortfall, so startMoney 200 with a total of 150 reports 50.
        if (total >= group.startMoney || z) {
            val jsonItems = JSONArray()
            var conditionStr = StringBuffer()
            
            for (g in group.goodsList) {
                // Every selected line with a positive count adds its itemNo to the comma list, but
                // only lines with isChange set also add a JSON item.
                if (g.isSelected && g.count > 0) {
                    conditionStr.append(g.itemNo + ",")
                    
                    if (g.isChange) {
                        try {
                            val json = JSONObject().apply {
                                put("itemNo", g.itemNo)
                                put("realQty", g.count)
                                put("sourceNo", g.sourceNo)
                                put("origPrice", g.origPrice)
                                
                                // validPrice is the calcPrice result. When that equals the list
                                // price, the list price itself is sent.
                                g.currentPrice = PromotionHelper.calcPrice(g)
                                if (g.currentPrice != g.price.toDouble()) {
                                    put("validPrice", g.currentPrice)
                                } else {
                                    put("validPrice", g.price.toDouble())
                                }
                                
                                put("sourceType", g.sourceType)
                                put("specType", g.specType)
                                put("createDate", g.createDate)
                                // The branch number is taken from the current session's
                                // AppState.admin, not from the goods.
                                put("branchNo", AppState.admin.branchNo)
                                put("parentItemNo", g.parentItemNo)
                            }
                            jsonItems.put(json)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            
            val conditionStr3 = StringBuffer()
            // Normal orders of type "0" or "1" also include recent goods from
            // AppState.recentGoods. Type "0" takes those with stockType "0", and type "1" takes
            // all others.
            if ((group.goodsType == "0" || group.goodsType == "1") && !z) {
                val history = AppState.recentGoods
                val tempList = if (group.goodsType == "0") {
                    history.filter { g ->
                        g.stockType == "0"
                    }
                } else {
                    history.filter { g ->
                        g.stockType != "0"
                    }
                }
                
                for (g in tempList) {
                    // Only recent goods whose expiry time, parsed from expireDate, is now or later
                    // are added. They go into both itemNos and recommendNos and are always priced
                    // at their list price.
                    val expireMillis = DateUtils.parseMillis(
                        g.expireDate, 
                        DateUtils.getMillisPattern()
                    )
                    
                    if (expireMillis >= System.currentTimeMillis()) {
                        conditionStr.append(g.itemNo + ",")
                        conditionStr3.append(g.itemNo + ",")
                        
                        try {
                            val json = JSONObject().apply {
                                put("itemNo", g.itemNo)
                                put("realQty", g.count)
                                put("sourceNo", g.sourceNo)
                                put("origPrice", g.origPrice)
                                put("validPrice", g.price.toDouble())
                                put("sourceType", g.sourceType)
                                put("specType", g.specType)
                                put("createDate", g.createDate)
                                put("branchNo", AppState.admin.branchNo)
                                put("parentItemNo", g.parentItemNo)
                            }
                            jsonItems.put(json)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            
            val bundle = Bundle().apply {
                putString("items", jsonItems.toString())
                
                // Drops the trailing comma, so "A,B," becomes "A,B". This needs at least one
                // itemNo to have been appended, because an empty string would make substring(0,
                // -1) throw.
                val basketStr = conditionStr.toString()
                conditionStr = StringBuffer(
                    basketStr.substring(0, conditionStr.toString().length - 1)
                )
                putString("itemNos", conditionStr.toString())
                
                // recommendNos is an empty string when no recent goods were added, with the
                // trailing comma trimmed the same way otherwise.
                val recommendNos = if (conditionStr3.isNotEmpty()) {
                    conditionStr3.toString().substring(0, conditionStr3.toString().length - 1)
                } else {
                    ""
                }
                putString("recommendNos", recommendNos)
                
                putString("stockType", group.goodsType)
                // The order's sourceNo is taken from the group's first goods item, on the basis
                // that all items in a group share it.
                putString("sourceNo", group.goodsList[0].sourceNo)
                putString("couldReplenishment", if (z) "0" else "1")
                
                // Only type "0" and "1" groups pass a replenishSheet, each taken from the
                // presenter's sheet number for that type.
                if ("0" == group.goodsType) {
                    putString("replenishSheet", fragment.presenter.normalSheetNo)
                } else if ("1" == group.goodsType) {
                    putString("replenishSheet", fragment.presenter.coldSheetNo)
                }
            }
            
            fragment.openActivity(PayAct::class.java, bundle)
        } else {
            val diff = group.startMoney - total
            ToastUtil.show("您本次购物还差${NumberFormatter.formatDouble(diff)}元满足起送")
        }
    }
}
