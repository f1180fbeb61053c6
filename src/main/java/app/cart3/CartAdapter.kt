/*
 * Shows a grouped cart list: each GoodsGroup in groupList gets a header, one row per Goods and a
 * footer. Headers hold a nested promotion list, built by buildPromotionGroups and filled by
 * bindPromotionGroup. Footers total the selected goods and call checkoutGroup, which checks
 * minimum amounts and then opens PayAct. Row clicks change selection or quantity, then notify the
 * header and footer so totals and promotion progress are worked out again. Unselected goods are
 * stored as CartSelect rows through LitePal, and those rows are deleted when the goods are
 * selected again.
 */
package app.cart3

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import androidx.core.content.ContextCompat
import org.greenrobot.eventbus.EventBus
import toast.ToastUtil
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
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import app.session.AppState
import ui.RecyclerLayouts
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.Logger
import app.common.NumberFormatter
import app.common.StringUtils
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

/**
 * groupList is the live data the adapter reads and changes. Deleting a row removes goods and empty
 * groups from it in place. The fragment supplies the host activity, the presenter flags and sheet
 * numbers, and navigation through openActivity.
 */
class CartAdapter(var fragment: CartAllFragment, var groupList: MutableList<GoodsGroup>) : GroupedRecyclerViewAdapter(fragment.getHostActivity()) {
    /**
     * Tint for a checked select icon. It is resolved once in init and read by the companion toggle
     * as well as by the bind methods.
     */
    var selectedColor: Int
    /**
     * Tint for an unchecked select icon, resolved from the gray_bf theme attribute.
     */
    var unselectedColor: Int

    /**
     * resolveAttribute with resolveRefs set to true leaves the color resource id in
     * typedValue.resourceId, which getColor then turns into a color int. The host activity must
     * exist when the adapter is built, because the !! calls throw otherwise.
     */
    init {
        val typedValue = TypedValue()
        fragment.getHostActivity()!!.getTheme().resolveAttribute(R.attr.baseTheme, typedValue, true)
        selectedColor = ContextCompat.getColor(fragment.getHostActivity(), typedValue.resourceId)

        val typedValue2 = TypedValue()
        fragment.getHostActivity()!!.getTheme().resolveAttribute(R.attr.gray_bf, typedValue2, true)
        unselectedColor = ContextCompat.getColor(fragment.getHostActivity(), typedValue2.resourceId)
    }

    /**
     * Makes one GoodsPromotionGroup for each distinct non-blank sheet number. It checks the sheet
     * fields in a fixed order: sz, asz, bf, abf, bg, mj, amj (only if no sheet found so far
     * contains "MJ"), then mq. A goods item with several sheet fields shows up in several groups.
     * For example, A(sz=S1, mj=M1), B(sz=S1) and C(mj=M2) give [S1:{A,B}, M1:{A}, M2:{C}]. An
     * empty goodsList throws, because first() throws NoSuchElementException.
     */
    fun buildPromotionGroups(goodsList: List<Goods>): List<GoodsPromotionGroup> {
        val list = ArrayList<GoodsPromotionGroup>()
        // Every group gets the source of the first goods item, so the list is expected to come
        // from a single GoodsGroup that shares one source.
        val sourceType: String = goodsList.first().sourceType
        val sourceNo: String = goodsList.first().sourceNo

        // LinkedHashMap keeps the order in which keys first appear, so groups are listed in the
        // order their first goods item appears. Goods with no sheet gather under a null or blank
        // key, and that key is then skipped.
        val m1: java.util.LinkedHashMap<String?, MutableList<Goods>> = java.util.LinkedHashMap<String?, MutableList<Goods>>()
        for (g1: Goods in goodsList) {
            m1.getOrPut(g1.szPromotionSheetNo, { java.util.ArrayList<Goods>() }).add(g1)
        }
        for ((key: String?, value: MutableList<Goods>) in m1) {
            // Goods with a blank sheet field make no group. They are still counted under any other
            // sheet field that is set.
            if (StringUtils.isBlank(key).not()) {
                val goodsPromotionGroup: GoodsPromotionGroup = GoodsPromotionGroup()
                goodsPromotionGroup.promotionSheetNo = key!!
                goodsPromotionGroup.sourceType = sourceType
                goodsPromotionGroup.sourceNo = sourceNo
                goodsPromotionGroup.goodsList = value
                list.add(goodsPromotionGroup)
            }
        }

        // Grouped apart from the sz pass, so a sheet number found in both the sz and asz fields
        // makes two separate groups that hold the same sheet number.
        val m2: java.util.LinkedHashMap<String?, MutableList<Goods>> = java.util.LinkedHashMap<String?, MutableList<Goods>>()
        for (g2: Goods in goodsList) {
            m2.getOrPut(g2.aszPromotionSheetNo, { java.util.ArrayList<Goods>() }).add(g2)
        }
        for ((key: String?, value: MutableList<Goods>) in m2) {
            if (StringUtils.isBlank(key).not()) {
                val goodsPromotionGroup: GoodsPromotionGroup = GoodsPromotionGroup()
                goodsPromotionGroup.promotionSheetNo = key!!
                goodsPromotionGroup.sourceType = sourceType
                goodsPromotionGroup.sourceNo = sourceNo
                goodsPromotionGroup.goodsList = value
                list.add(goodsPromotionGroup)
            }
        }

        val m3: java.util.LinkedHashMap<String?, MutableList<Goods>> = java.util.LinkedHashMap<String?, MutableList<Goods>>()
        for (g3: Goods in goodsList) {
            m3.getOrPut(g3.bfPromotionSheetNo, { java.util.ArrayList<Goods>() }).add(g3)
        }
        for ((key: String?, value: MutableList<Goods>) in m3) {
            if (StringUtils.isBlank(key).not()) {
                val goodsPromotionGroup: GoodsPromotionGroup = GoodsPromotionGroup()
                goodsPromotionGroup.promotionSheetNo = key!!
                goodsPromotionGroup.sourceType = sourceType
                goodsPromotionGroup.sourceNo = sourceNo
                goodsPromotionGroup.goodsList = value
                list.add(goodsPromotionGroup)
            }
        }

        val m4: java.util.LinkedHashMap<String?, MutableList<Goods>> = java.util.LinkedHashMap<String?, MutableList<Goods>>()
        for (g4: Goods in goodsList) {
            m4.getOrPut(g4.abfPromotionSheetNo, { java.util.ArrayList<Goods>() }).add(g4)
        }
        for ((key: String?, value: MutableList<Goods>) in m4) {
            if (StringUtils.isBlank(key).not()) {
                val goodsPromotionGroup: GoodsPromotionGroup = GoodsPromotionGroup()
                goodsPromotionGroup.promotionSheetNo = key!!
                goodsPromotionGroup.sourceType = sourceType
                goodsPromotionGroup.sourceNo = sourceNo
                goodsPromotionGroup.goodsList = value
                list.add(goodsPromotionGroup)
            }
        }

        val m5: java.util.LinkedHashMap<String?, MutableList<Goods>> = java.util.LinkedHashMap<String?, MutableList<Goods>>()
        for (g5: Goods in goodsList) {
            m5.getOrPut(g5.bgPromotionSheetNo, { java.util.ArrayList<Goods>() }).add(g5)
        }
        for ((key: String?, value: MutableList<Goods>) in m5) {
            if (StringUtils.isBlank(key).not()) {
                val goodsPromotionGroup: GoodsPromotionGroup = GoodsPromotionGroup()
                goodsPromotionGroup.promotionSheetNo = key!!
                goodsPromotionGroup.sourceType = sourceType
                goodsPromotionGroup.sourceNo = sourceNo
                goodsPromotionGroup.goodsList = value
                list.add(goodsPromotionGroup)
            }
        }

        val m6: java.util.LinkedHashMap<String?, MutableList<Goods>> = java.util.LinkedHashMap<String?, MutableList<Goods>>()
        for (g6: Goods in goodsList) {
            m6.getOrPut(g6.mjPromotionSheetNo, { java.util.ArrayList<Goods>() }).add(g6)
        }
        for ((key: String?, value: MutableList<Goods>) in m6) {
            if (StringUtils.isBlank(key).not()) {
                val goodsPromotionGroup: GoodsPromotionGroup = GoodsPromotionGroup()
                goodsPromotionGroup.promotionSheetNo = key!!
                goodsPromotionGroup.sourceType = sourceType
                goodsPromotionGroup.sourceNo = sourceNo
                goodsPromotionGroup.goodsList = value
                list.add(goodsPromotionGroup)
            }
        }

        // Only group by the amj sheet when no MJ group exists yet
        var f1: Boolean = false
        // Searches every sheet number collected so far, whatever field it came from, so a matching
        // number from any earlier pass also stops the amj grouping.
        for (g: GoodsPromotionGroup in list) {
            if (g.promotionSheetNo.contains("MJ")) {
                f1 = true
                break
            }
        }
        if (!f1) {
            val m7: java.util.LinkedHashMap<String?, MutableList<Goods>> = java.util.LinkedHashMap<String?, MutableList<Goods>>()
            for (g7: Goods in goodsList) {
                m7.getOrPut(g7.amjPromotionSheetNo, { java.util.ArrayList<Goods>() }).add(g7)
            }
            for ((key: String?, value: MutableList<Goods>) in m7) {
                if (StringUtils.isBlank(key).not()) {
                    val goodsPromotionGroup: GoodsPromotionGroup = GoodsPromotionGroup()
                    goodsPromotionGroup.promotionSheetNo = key!!
                    goodsPromotionGroup.sourceType = sourceType
                    goodsPromotionGroup.sourceNo = sourceNo
                    goodsPromotionGroup.goodsList = value
                    list.add(goodsPromotionGroup)
                }
            }
        }

        // The mq pass always runs, whatever the amj check decided, and its groups come last.
        val m8: java.util.LinkedHashMap<String?, MutableList<Goods>> = java.util.LinkedHashMap<String?, MutableList<Goods>>()
        for (g8: Goods in goodsList) {
            m8.getOrPut(g8.mqPromotionSheetNo, { java.util.ArrayList<Goods>() }).add(g8)
        }
        for ((key: String?, value: MutableList<Goods>) in m8) {
            if (StringUtils.isBlank(key).not()) {
                val goodsPromotionGroup: GoodsPromotionGroup = GoodsPromotionGroup()
                goodsPromotionGroup.promotionSheetNo = key!!
                goodsPromotionGroup.sourceType = sourceType
                goodsPromotionGroup.sourceNo = sourceNo
                goodsPromotionGroup.goodsList = value
                list.add(goodsPromotionGroup)
            }
        }
        return list
    }


    /**
     * One section per GoodsGroup. The count drops when the delete handler removes an emptied
     * group.
     */
    override fun getGroupCount(): Int {
        return groupList.size
    }

    /**
     * Read from the group's current goodsList, which the delete handler shortens in place.
     */
    override fun getChildrenCount(groupPos: Int): Int {
        return groupList.get(groupPos).goodsList.size
    }

    /**
     * The header, footer and row layouts are the same for every group. Each group always gets both
     * a header and a footer around its goods rows.
     */
    override fun getHeaderLayout(groupPos: Int): Int {
        return R.layout.item_all_cart_group_header
    }

    override fun getFooterLayout(groupPos: Int): Int {
        return R.layout.item_cart_group_footer
    }

    override fun getChildLayout(groupPos: Int): Int {
        return R.layout.item_goods_cart
    }

    override fun hasHeader(groupPos: Int): Boolean {
        return true
    }

    override fun hasFooter(groupPos: Int): Boolean {
        return true
    }

    /**
     * Inflated against parent for layout parameters but not attached; the adapter library decides
     * when it is shown.
     */
    override fun getEmptyView(parent: ViewGroup): View {
        return LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false)
    }

    /**
     * Picks the group's icon, color bar and threshold display by goodsType. "4" and any value
     * other than "0" or "1" (null included) show the group's own startMoney. "0" and "1" show the
     * normal and refrigeration thresholds from AppState.commonSetting. All three visibility flags
     * are set on every branch because recycled header views keep their old state.
     */
    override fun onBindHeaderViewHolder(holder: com.donkingliang.groupedadapter.holder.BaseViewHolder, groutPos: Int) {
        val goodsGroup: GoodsGroup = groupList.get(groutPos)
        holder.setText(R.id.tv_souceName, goodsGroup.sourceName)
        when (goodsGroup.goodsType) {
            "4" -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_presale)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment.getHostActivity(), R.color.yellow))
                holder.setVisible(R.id.ll_normalMoney, View.GONE)
                holder.setVisible(R.id.ll_coldMoney, View.GONE)
                holder.setVisible(R.id.ll_startMoney, View.VISIBLE)
                holder.setText(R.id.tv_startMoney, NumberFormatter.formatDouble(goodsGroup.startMoney))
            }

            "0", "1" -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_normal)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment.getHostActivity(), R.color.normal))
                holder.setVisible(R.id.ll_normalMoney, View.VISIBLE)
                holder.setVisible(R.id.ll_coldMoney, View.VISIBLE)
                holder.setVisible(R.id.ll_startMoney, View.GONE)
                // The setting strings are parsed with scaleString, formatted with formatDouble,
                // then passed through formatString before they are displayed.
                val normal: Double = NumberFormatter.scaleString(AppState.commonSetting.normal)
                val normalStr: String = NumberFormatter.formatDouble(normal)
                val cold: Double = NumberFormatter.scaleString(AppState.commonSetting.refrigeration)
                val coldStr: String = NumberFormatter.formatDouble(cold)

                holder.setText(R.id.tv_normalMoney, NumberFormatter.formatString(normalStr))
                holder.setText(R.id.tv_coldMoney, NumberFormatter.formatString(coldStr))
            }

            else -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_rection)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment.getHostActivity(), R.color.fresh))
                holder.setVisible(R.id.ll_normalMoney, View.GONE)
                holder.setVisible(R.id.ll_coldMoney, View.GONE)
                holder.setVisible(R.id.ll_startMoney, View.VISIBLE)
                holder.setText(R.id.tv_startMoney, NumberFormatter.formatDouble(goodsGroup.startMoney))
            }
        }

        // Suppliers (goodsType "2") open SupplierAct with the group's sourceNo. Every other type
        // posts the "to_goods" string on the default EventBus for whatever subscriber handles it.
        val tvAddGoods = holder.get<View>(R.id.tv_addGoods) as TextView
        tvAddGoods.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (goodsGroup.goodsType == "2") {
                    val bundle: Bundle = Bundle()
                    bundle.putString("title", "入驻商")
                    bundle.putString("supplierNo", goodsGroup.sourceNo)
                    fragment.openActivity(SupplierAct::class.java, bundle)
                } else {
                    EventBus.getDefault().post("to_goods")
                }
            }
        })

        // A new promotion adapter is made on every header bind. This means notifyHeaderChanged,
        // called after selection or quantity changes, rebuilds the promotion groups and their
        // progress text from the current goods.
        val rcvPromotion = holder.get<View>(R.id.rcvPromotion) as RecyclerView
        RecyclerLayouts.setBaseVertical(fragment.requireActivity(), rcvPromotion)
        // Each promotion row is bound by bindPromotionGroup, which needs the sheet's tier list to
        // be non-empty.
        var promotionAdapter: BaseQuickAdapter<GoodsPromotionGroup, BaseViewHolder>? = object : BaseQuickAdapter<GoodsPromotionGroup, BaseViewHolder>(R.layout.item_cart_group_promotion, ArrayList<GoodsPromotionGroup>()) {
            override fun convert(helper: BaseViewHolder, item: GoodsPromotionGroup) {
                this@CartAdapter.bindPromotionGroup(helper, item)
            }
        }

        rcvPromotion.setAdapter(promotionAdapter)
        // buildPromotionGroups throws on an empty goodsList. The delete handler removes a group
        // once its list becomes empty.
        promotionAdapter!!.setList(buildPromotionGroups(goodsGroup.goodsList))
    }

    /**
     * Adds up the selected goods, shows the select-all state and the order-time window, and wires
     * the replenish and pay buttons, both of which use the total worked out here.
     */
    override fun onBindFooterViewHolder(holder: com.donkingliang.groupedadapter.holder.BaseViewHolder, groupPos: Int) {
        val goodsGroup: GoodsGroup = groupList.get(groupPos)
        // The divider under the footer is hidden only for the last group.
        if (groupPos == groupList.size - 1) {
            holder.setVisible(R.id.v_line, View.GONE)
        } else {
            holder.setVisible(R.id.v_line, View.VISIBLE)
        }

        // Each selected line is priced by the first matching rule. If calcPrice differs from
        // price, use currentPrice × count. Otherwise, with an ms sheet, up to msLimitedQty units
        // cost msPromotionPrice and the rest cost price. With neither an sd nor an fs sheet, use
        // price × count. Otherwise apply the limitedQty split at promotionPrice. Example: price
        // 10, promotionPrice 8, limitedQty 3, count 5 with an sd sheet gives 8×3 + 10×2 = 44.
        // Unselected lines add 0.
        var money = 0.0
        for (goods: Goods in goodsGroup.goodsList) {
            var goodsMoney = 0.0
            if (goods.isSelected) {
                //  检查商品价格是否有所变化
                goods.currentPrice = PromotionHelper.calcPrice(goods)
                if (goods.currentPrice != goods.price) {
                    goodsMoney = NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.currentPrice, goods.count))
                } else if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
                    if (goods.count <= goods.msLimitedQty) {
                        goodsMoney = NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.msPromotionPrice, goods.count))
                    } else {
                        goodsMoney = NumberFormatter.scaleDouble(goods.msPromotionPrice * goods.msLimitedQty + goods.price * (goods.count - goods.msLimitedQty))
                    }
                } else if (StringUtils.isBlank(goods.sdPromotionSheetNo) && StringUtils.isBlank(goods.fsPromotionSheetNo)) {
                    goodsMoney = NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.price, goods.count))
                } else {
                    if (goods.count <= goods.limitedQty) {
                        goodsMoney = NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.promotionPrice, goods.count))
                    } else {
                        goodsMoney = NumberFormatter.scaleDouble(goods.promotionPrice * goods.limitedQty + goods.price * (goods.count - goods.limitedQty))
                    }
                }
            }
            money += goodsMoney
        }
        val totalMoney: Double = NumberFormatter.scaleDouble(money)

        // SKU is the number of selected lines. The quantity below adds up selected counts and
        // drops the fraction only for display, so 1.5 + 2 shows as "3".
        var sku = 0
        for (goods: Goods? in goodsGroup.goodsList) {
            if (goods!!.isSelected) {
                sku++
            }
        }
        holder.setText(R.id.tv_sku, sku.toString())

        var count = 0.0
        for (goods: Goods? in goodsGroup.goodsList) {
            count += if (goods!!.isSelected) {
                goods.count
            } else {
                0.0
            }
        }
        holder.setText(R.id.tv_count, count.toInt().toString())
        // Double.toString is used here, so a total of 44 shows as "44.0".
        holder.setText(R.id.tv_money, totalMoney.toString())

        // Reset to hidden first because footers are recycled. It is shown again only for type "0"
        // when presenter.normalFlag is "0", or for type "1" when coldFlag is "0".
        holder.setVisible(R.id.tv_toReplenish, View.GONE)
        val goodsType: String? = goodsGroup.goodsType
        when (goodsType) {
            "0" -> {
                if (fragment.presenter.normalFlag == "0") {
                    holder.setVisible(R.id.tv_toReplenish, View.VISIBLE)
                }
            }

            "1" -> {
                if (fragment.presenter.coldFlag == "0") {
                    holder.setVisible(R.id.tv_toReplenish, View.VISIBLE)
                }
            }
        }

        val ivSelect = holder.get<View>(R.id.iv_select) as ImageView
        // all returns true for an empty list, so a group with no goods would show as fully
        // selected.
        val isSelectAll: Boolean = groupList.get(groupPos).goodsList.all { it -> it.isSelected }
        if (isSelectAll) {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
            ivSelect.setColorFilter(this.selectedColor)
        } else {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
            ivSelect.setColorFilter(this.unselectedColor)
        }

        // Times are compared as integers once the colons are removed, so "08:30" becomes 830 and
        // "22:00" becomes 2200. The current time is formatted with DateUtils.getTimePattern and
        // handled the same way. Outside the window, the replenish and pay buttons are hidden and
        // the window is shown. Equal start and end times turn the check off. Parse errors are
        // caught and logged, and the window row stays hidden.
        try {
            holder.setVisible(R.id.ll_orderTime, View.GONE)
            if (AppState.commonSetting.orderStartTime != AppState.commonSetting.orderEndTime) {
                val startTimeStr: String? = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.getTimePattern())!!.replace(":", "")
                val currentTime: Int = (startTimeStr)!!.toInt()

                val orderStartStr: String? = AppState.commonSetting.orderStartTime!!.replace(":", "")
                val orderStartTime: Int = orderStartStr!!.toInt()

                val orderEndStr: String? = AppState.commonSetting.orderEndTime!!.replace(":", "")
                val orderEndTime: Int = orderEndStr!!.toInt()
                if (currentTime > orderEndTime || currentTime < orderStartTime) {
                    holder.setVisible(R.id.tv_toReplenish, View.GONE)
                    holder.setVisible(R.id.tv_toPay, View.GONE)
                    holder.setVisible(R.id.ll_orderTime, View.VISIBLE)
                    holder.setText(R.id.tv_orderStartTime, AppState.commonSetting.orderStartTime)
                    holder.setText(R.id.tv_orderEndTime, AppState.commonSetting.orderEndTime)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.info("判断下单时间错误")
        }

        // Reads the select-all state again when clicked rather than using the value from bind
        // time. Selecting all deletes the matching CartSelect rows. Unselecting all saves one new
        // CartSelect per goods item, so the table holds the unselected goods. notifyGroupChanged
        // then rebinds the header, the rows and this footer, so totals and promotion progress
        // update.
        val llSelectAll = holder.get<View>(R.id.ll_select) as LinearLayout
        llSelectAll.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val isSelectAll: Boolean = groupList.get(groupPos).goodsList.all { it -> it.isSelected }
                for (goods: Goods? in groupList.get(groupPos).goodsList) {
                    goods!!.isSelected = !isSelectAll
                }
                if (!isSelectAll) {
                    holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                    ivSelect.setColorFilter(this@CartAdapter.selectedColor)
                    for (g: Goods? in goodsGroup.goodsList) {
                        LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", g!!.itemNo, g.sourceNo, g.sourceType)
                    }
                } else {
                    holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                    ivSelect.setColorFilter(this@CartAdapter.unselectedColor)
                    for (g: Goods? in goodsGroup.goodsList) {
                        val cartSelect: CartSelect? = CartSelect()
                        cartSelect!!.setValues(g!!)
                        cartSelect.save()
                    }
                }
                notifyGroupChanged(groupPos)
            }
        })

        // Passes the total from bind time with replenishment set to true, which skips the
        // per-temperature minimum checks and the recent-goods additions in checkoutGroup.
        val tvToReplenish = holder.get<View>(R.id.tv_toReplenish) as TextView
        tvToReplenish.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@CartAdapter.checkoutGroup(goodsGroup, totalMoney, true)
            }
        })

        // Same total, but replenishment is false, so the normal and cold threshold checks apply to
        // goods types "0" and "1".
        val tvToPay = holder.get<View>(R.id.tv_toPay) as TextView
        tvToPay.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@CartAdapter.checkoutGroup(goodsGroup, totalMoney, false)
            }
        })
    }

    /**
     * Binds one cart line: selection icon, labels, picture, promotion price display and the split
     * between the limited quantity and the excess. It also wires every row click, and all of them
     * capture groupPos and goodsPos from bind time.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(holder: com.donkingliang.groupedadapter.holder.BaseViewHolder, groupPos: Int, goodsPos: Int) {
        val group: GoodsGroup = groupList.get(groupPos)
        val goods: Goods = group.goodsList.get(goodsPos)

        val llSelect = holder.get<View>(R.id.ll_select) as LinearLayout
        val ivSelect = holder.get<View>(R.id.iv_select) as ImageView
        if (goods.isSelected) {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
            ivSelect.setColorFilter(this.selectedColor)
        } else {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
            ivSelect.setColorFilter(this.unselectedColor)
        }


        // The serial number is 1-based within the group and is renumbered when notifyGroupChanged
        // rebinds the rows.
        holder.setText(R.id.tv_serialNo, (goodsPos + 1).toString())
        // appNote is joined directly in front of the item name with no separator.
        holder.setText(R.id.tv_itemName, goods.appNote + goods.itemName)
        holder.setText(R.id.tv_unit, "/" + goods.unit)
        holder.setText(R.id.tv_itemSize, goods.itemSize)
        holder.setText(R.id.tv_price, goods.price.toString())

        val ivPic = holder.get<View>(R.id.iv_pic) as ImageView
        GoodsItemBinder.loadGoodsPicture(fragment.getHostActivity(), ivPic, goods)


        val tvEnReturnGoods = holder.get<View>(R.id.tv_enReturnGoods) as TextView
        GoodsItemBinder.hideReturnTag(tvEnReturnGoods, goods)

        val tvIsProhibit = holder.get<View>(R.id.tv_isProhibit) as TextView
        GoodsItemBinder.bindProhibitTag(tvIsProhibit, goods)

        val tvStockType = holder.get<View>(R.id.tv_stockType) as TextView
        GoodsItemBinder.bindStockType(fragment.getHostActivity(), tvStockType, goods)

        val llProductionDate = holder.get<View>(R.id.ll_productionDate) as LinearLayout
        val tvProductionDate = holder.get<View>(R.id.tv_productionDate) as TextView
        GoodsItemBinder.bindProductionDate(goods, llProductionDate, tvProductionDate)

        val tvStockQty = holder.get<View>(R.id.tv_stockQty) as TextView
        GoodsItemBinder.bindStockQty(goods, tvStockQty)

        // tv_price was just set to the plain price. PromotionHelper.updatePrice may then write
        // over it for goods that are not bound. The struck-through old price and the top-right tag
        // are hidden on every bind so recycled rows start clean.
        val tvProductPrice = holder.get<View>(R.id.tv_price) as TextView
        val tvOldPrice = holder.get<View>(R.id.tv_oldPrice) as TextView
        tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
        tvOldPrice.setVisibility(View.GONE)
        holder.setVisible(R.id.tv_imgTopRight, View.GONE)

        holder.setText(R.id.tv_orgiPrice, goods.price.toString())
        holder.setText(R.id.tv_orgiUnit, "/" + goods.unit)
        // Bound goods (isBind "1") show bdPsPrice as the struck-through price with a fixed tag and
        // no promotion block, and skip PromotionHelper completely.
        if (goods.isBind == "1") {
            tvOldPrice.setText("¥" + goods.bdPsPrice)
            tvOldPrice.setVisibility(View.VISIBLE)
            holder.setVisible(R.id.tv_imgTopRight, View.VISIBLE)
            holder.setText(R.id.tv_imgTopRight, "组合促销")
            holder.setVisible(R.id.ll_promotion, View.GONE)
        } else {
            PromotionHelper.bindPromotionVisibility(viewholder.GoodsViewHolder(holder.itemView), goods)
            PromotionHelper.updatePrice(goods, tvProductPrice, tvOldPrice, true)
        }


        val tvCount = holder.get<View>(R.id.tv_count) as TextView
        val tvOrgiCount = holder.get<View>(R.id.tv_orgiCount) as TextView

        // The selection click is handed to ItemSelectListener with the goods item, holder, icon,
        // this adapter and the group position.
        llSelect.setOnClickListener(ItemSelectListener(goods, holder, ivSelect, this, groupPos))

        // The goods item is serialized into a Bundle, which is stored under the "bundle" extra.
        // Bound goods open BDGoodsDetailAct and all others open GoodsDetailAct.
        ivPic.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val bundle: Bundle? = Bundle()
                bundle!!.putSerializable("goods", goods)
                if (goods.isBind == "1") {
                    val bdGoodsIntent: Intent? = Intent(fragment.getHostActivity(), BDGoodsDetailAct::class.java)
                    bdGoodsIntent!!.putExtra("bundle", bundle)
                    fragment.getHostActivity()!!.startActivity(bdGoodsIntent)
                } else {
                    val goodsIntent: Intent? = Intent(fragment.getHostActivity(), GoodsDetailAct::class.java)
                    goodsIntent!!.putExtra("bundle", bundle)
                    fragment.getHostActivity()!!.startActivity(goodsIntent)
                }
            }
        })


        // When an ms, sd or fs sheet has a positive limit and the count is over it, plus and minus
        // are hidden and the ll_orgi row shows the excess. The limit is msLimitedQty whenever an
        // ms sheet is set, and limitedQty otherwise. Example: msLimitedQty 3 and count 5 show "3"
        // and "2"; with measureFlag "1" they show "3.0" and "2.0".
        if ((StringUtils.isBlank(goods.msPromotionSheetNo).not() && (goods.msLimitedQty > 0) && (goods.count > goods.msLimitedQty))
            || (StringUtils.isBlank(goods.sdPromotionSheetNo).not() && (goods.limitedQty > 0) && (goods.count > goods.limitedQty))
            || (StringUtils.isBlank(goods.fsPromotionSheetNo).not() && (goods.limitedQty > 0) && (goods.count > goods.limitedQty))
        ) {
            holder.setVisible(R.id.iv_minus, View.INVISIBLE)
            holder.setVisible(R.id.iv_plus, View.INVISIBLE)
            holder.setVisible(R.id.ll_orgi, View.VISIBLE)
            val limit: Double = if (StringUtils.isBlank(goods.msPromotionSheetNo).not()) goods.msLimitedQty else goods.limitedQty
            tvCount.setText(if (goods.measureFlag == "1") limit.toString() else limit.toInt().toString())
            tvOrgiCount.setText(if (goods.measureFlag == "1") (goods.count - limit).toString() else (goods.count - limit).toInt().toString())
        } else {
            holder.setVisible(R.id.iv_minus, View.VISIBLE)
            holder.setVisible(R.id.iv_plus, View.VISIBLE)
            holder.setVisible(R.id.ll_orgi, View.GONE)
            tvCount.setText(if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString())
        }

        // The price and count are captured before the change so refreshItemState can compare
        // against them. Kotlin evaluates goods.count before calling increaseCount, so the refresh
        // runs only when the returned count differs from the count before the call.
        val ivPlus = holder.get<View>(R.id.iv_plus) as ImageView
        ivPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val currentPrice: Double = PromotionHelper.calcPrice(goods)
                val oldCount: Double = goods.count
                if (goods.count != GoodsUtil.increaseCount(goods)) {
                    refreshItemState(goods, holder, currentPrice, oldCount, groupPos, goodsPos)
                }
            }
        })

        // Same pattern as plus, using reduceCount. No refresh happens when the count returned is
        // the same as before.
        val ivMinus = holder.get<View>(R.id.iv_minus) as ImageView
        ivMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val currentPrice: Double = PromotionHelper.calcPrice(goods)
                val oldCount: Double = goods.count
                if (goods.count != GoodsUtil.reduceCount(goods)) {
                    refreshItemState(goods, holder, currentPrice, oldCount, groupPos, goodsPos)
                }
            }
        })

        // Opens InputPopup with mode 2 and the count shown with decimals for measureFlag "1", and
        // mode 1 and a whole number otherwise. The text entered is parsed with scaleString and
        // applied through GoodsUtil.applyQuantity.
        tvCount.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val tvCountInputPopup: InputPopup? = InputPopup(fragment.getHostActivity(), object : InputPopup.IInput {
                    override fun onInput(content: String, from: Int) {
                        val currentPrice: Double = PromotionHelper.calcPrice(goods)
                        val oldCount: Double = goods.count
                        val quantity: Double = NumberFormatter.scaleString(content)
                        if (goods.count != GoodsUtil.applyQuantity(goods, quantity)) {
                            refreshItemState(goods, holder, currentPrice, oldCount, groupPos, goodsPos)
                        }
                    }
                })
                tvCountInputPopup!!.show("请输入购买数量", if (goods.measureFlag == "1") 2 else 1, if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString())
            }
        })

        // The plus and minus on the excess row change the same total count as the main controls,
        // so the excess shown in tv_orgiCount follows.
        val ivGiftPlus = holder.get<View>(R.id.iv_orgiPlus) as ImageView
        ivGiftPlus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val currentPrice: Double = PromotionHelper.calcPrice(goods)
                val oldCount: Double = goods.count
                if (goods.count != GoodsUtil.increaseCount(goods)) {
                    refreshItemState(goods, holder, currentPrice, oldCount, groupPos, goodsPos)
                }
            }
        })

        val ivGiftMinus = holder.get<View>(R.id.iv_orgiMinus) as ImageView
        ivGiftMinus.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val currentPrice: Double = PromotionHelper.calcPrice(goods)
                val oldCount: Double = goods.count
                if (goods.count != GoodsUtil.reduceCount(goods)) {
                    refreshItemState(goods, holder, currentPrice, oldCount, groupPos, goodsPos)
                }
            }
        })

        // The popup on the excess count also sets the total quantity, not only the excess part.
        tvOrgiCount.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val tvCountInputPopup: InputPopup? = InputPopup(fragment.getHostActivity(), object : InputPopup.IInput {
                    override fun onInput(content: String, from: Int) {
                        val currentPrice: Double = PromotionHelper.calcPrice(goods)
                        val oldCount: Double = goods.count
                        val quantity: Double = NumberFormatter.scaleString(content)
                        if (goods.count != GoodsUtil.applyQuantity(goods, quantity)) {
                            refreshItemState(goods, holder, currentPrice, oldCount, groupPos, goodsPos)
                        }
                    }
                })
                tvCountInputPopup!!.show("请输入购买数量", if (goods.measureFlag == "1") 2 else 1, if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString())
            }
        })

        // Sets the quantity to 0 and asks the presenter to delete the line on the server side. It
        // then removes the goods item from the group and again through fragment.adapter. When that
        // adapter is this one, both calls hit the same list and the second finds nothing to
        // remove.
        val tvDelete = holder.get<View>(R.id.tv_delete) as TextView
        tvDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                GoodsUtil.applyQuantity(goods, 0.0)
                fragment.presenter.deleteCartGoods(goods)

                group.goodsList.remove(goods)
                fragment.adapter!!.groupList.get(groupPos).goodsList.remove(goods)
                notifyChildRemoved(groupPos, goodsPos)
                // An emptied group is removed and the order-count button is rewritten from the new
                // number of groups. Otherwise the whole group rebinds so serial numbers and totals
                // update.
                if (CollectionUtils.isListEmpty(group.goodsList)) {
                    groupList.removeAt(groupPos)
                    notifyGroupRemoved(groupPos)
                    notifyDataChanged()

                    val orderCount: Button? = fragment.requireView().findViewById<Button?>(R.id.btn_orderCount)
                    orderCount!!.setText("共" + groupList.size + "单")
                } else {
                    notifyGroupChanged(groupPos)
                }
                // The host is told after every delete. The empty state is shown once no groups
                // remain.
                fragment.notifyMainAct()
                if (CollectionUtils.isListEmpty(fragment.adapter!!.groupList)) {
                    fragment.showEmpty()
                }
            }
        })
    }

    companion object {
        /**
         * Unwraps the nullable arguments with !!, so any null goods, holder or adapter throws
         * here, then hands off to toggleItemSelected.
         */
        fun toggleItemSelectedFromHolder(goods: Goods?, holder: com.donkingliang.groupedadapter.holder.BaseViewHolder?, ivSelect: ImageView?, adapter: CartAdapter?, groupPos: Int, llSelect: View?) {
            Companion.toggleItemSelected(goods!!, holder!!, ivSelect, adapter!!, groupPos, llSelect)
        }

        /**
         * Flips the goods item's selection and keeps the store in step: selecting deletes every
         * CartSelect row with the same itemNo, sourceNo and sourceType, and unselecting saves a
         * new one. The row's icon is updated directly. Only the header and footer are notified,
         * which refreshes the promotion progress and the totals.
         */
        fun toggleItemSelected(goods: Goods, holder: com.donkingliang.groupedadapter.holder.BaseViewHolder, ivSelect: ImageView?, adapter: CartAdapter, groupPos: Int, llSelect: View?) {
            goods.isSelected = !goods.isSelected
            if (goods.isSelected) {
                holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                ivSelect!!.setColorFilter(adapter.selectedColor)

                LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", goods.itemNo, goods.sourceNo, goods.sourceType)
            } else {
                holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                ivSelect!!.setColorFilter(adapter.unselectedColor)

                val cartSelect: CartSelect = CartSelect()
                cartSelect.setValues(goods)
                cartSelect.save()
            }
            adapter.notifyHeaderChanged(groupPos)
            adapter.notifyFooterChanged(groupPos)
        }
    }

    /**
     * Rebuilt after a quantity change with the same limit and excess display that binding uses. A
     * toast appears on an increase whose excess equals supplySpec, that is, the first step past
     * the limit. Example: limit 3, supplySpec 1: going 3→4 shows it, 4→5 does not. If the price
     * now differs from oldPrice, the whole group rebinds so every row's price updates; otherwise
     * only the header and footer refresh.
     */
    fun refreshItemState(goods: Goods, holder: com.donkingliang.groupedadapter.holder.BaseViewHolder, oldPrice: Double, oldCount: Double, groupPos: Int, goodsPos: Int) {
        if ((StringUtils.isBlank(goods.msPromotionSheetNo).not() && (goods.msLimitedQty > 0) && (goods.count > goods.msLimitedQty))
            || (StringUtils.isBlank(goods.sdPromotionSheetNo).not() && (goods.limitedQty > 0) && (goods.count > goods.limitedQty))
            || (StringUtils.isBlank(goods.fsPromotionSheetNo).not() && (goods.limitedQty > 0) && (goods.count > goods.limitedQty))
        ) {
            holder.setVisible(R.id.iv_minus, View.INVISIBLE)
            holder.setVisible(R.id.iv_plus, View.INVISIBLE)
            holder.setVisible(R.id.ll_orgi, View.VISIBLE)
            val limit: Double = if (StringUtils.isBlank(goods.msPromotionSheetNo).not()) goods.msLimitedQty else goods.limitedQty
            holder.setText(R.id.tv_count, if (goods.measureFlag == "1") limit.toString() else limit.toInt().toString())
            holder.setText(R.id.tv_orgiCount, if (goods.measureFlag == "1") (goods.count - limit).toString() else (goods.count - limit).toInt().toString())
            if (goods.count > oldCount && goods.count - limit == goods.supplySpec) {
                ToastUtil.showShort("超过限购数量按原价购买")
            }
        } else {
            holder.setVisible(R.id.iv_minus, View.VISIBLE)
            holder.setVisible(R.id.iv_plus, View.VISIBLE)
            holder.setVisible(R.id.ll_orgi, View.GONE)
            holder.setText(R.id.tv_count, if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString())
        }

        if (oldPrice != PromotionHelper.calcPrice(goods)) {
            notifyGroupChanged(groupPos)
        } else {
            notifyHeaderChanged(groupPos)
            notifyFooterChanged(groupPos)
        }
        fragment.notifyMainAct()
    }

    /**
     * Fills one promotion row. The tiers for the sheet come from PromotionCache2's per-source maps
     * when sourceType is "1", and from PromotionCache's global collections otherwise. They are
     * sorted ascending by reachVal for SZ, BF and MJ, or by buyQty for BG and MQ. The sheet type
     * is found by substring in the order SZ, BF, BG, MJ, MQ, and the first match wins.
     */
    fun bindPromotionGroup(helper: BaseViewHolder, group: GoodsPromotionGroup) {
        val sheetNo: String = group.promotionSheetNo
        val sourceNo: String = group.sourceNo
        val sourceType: String = group.sourceType

        val promotionGoodsList: ArrayList<PromotionGoods> = ArrayList<PromotionGoods>()
        if (sheetNo.contains("SZ")) {
            var szPromotionGoodsList: List<PromotionGoods>? = null
            if (sourceType == "1") {
                val rszGoodsMap = PromotionCache2.getRszGoods()
                // get(sourceNo) returns null for a source with no cached tiers, and the safe call
                // then leaves the list null.
                szPromotionGoodsList = rszGoodsMap!!.get(sourceNo)?.filter { it -> it.sheetNo == sheetNo }
            } else {
                val szGoodsList = PromotionCache.szGoods
                szPromotionGoodsList = szGoodsList!!.filter { it -> it.sheetNo == sheetNo }
            }
            if (!CollectionUtils.isListEmpty(szPromotionGoodsList)) {
                promotionGoodsList.addAll(szPromotionGoodsList!!)
                if (promotionGoodsList.size > 1) {
                    promotionGoodsList.sortWith(ReachValComparator())
                }
            }
        } else if (sheetNo.contains("BF")) {
            var bfPromotionGoodsList: List<PromotionGoods>? = null
            if (sourceType == "1") {
                val rbfGoodsMap = PromotionCache2.getBfGoods()
                bfPromotionGoodsList = rbfGoodsMap!!.get(sourceNo)?.filter { p -> p.sheetNo == sheetNo }
            } else {
                val bfGoodsList = PromotionCache.bfGoods
                bfPromotionGoodsList = bfGoodsList!!.filter { p -> p.sheetNo == sheetNo }
            }
            if (!CollectionUtils.isListEmpty(bfPromotionGoodsList)) {
                promotionGoodsList.addAll(bfPromotionGoodsList!!)
                if (promotionGoodsList.size > 1) {
                    promotionGoodsList.sortWith(ReachValSortComparator())
                }
            }
        } else if (sheetNo.contains("BG")) {
            if (sourceType == "1") {
                val rbgGoodsMap = PromotionCache2.getBgGoodsMap()
                val bgPromotionGoodsMap = rbgGoodsMap!!.get(sourceNo)

                if (bgPromotionGoodsMap != null) {
                    for ((key: String?, value: PromotionGoods?) in bgPromotionGoodsMap) {
                        if (sheetNo == value!!.sheetNo) {
                            promotionGoodsList.add(value)
                        }
                    }
                }
            } else {
                // For BG sheets outside sourceType "1", every entry of the global
                // promotionGoodsById map is scanned and the ones whose sheetNo matches are kept.
                for ((key: String?, value: PromotionGoods?) in PromotionCache.promotionGoodsById) {
                    if (sheetNo == value!!.sheetNo) {
                        promotionGoodsList.add(value)
                    }
                }
            }
            if (promotionGoodsList.size > 1) {
                promotionGoodsList.sortWith(BuyQtyComparator())
            }
        } else if (sheetNo.contains("MJ")) {
            var rmjPromotionGoodsList: List<PromotionGoods>? = null
            if (sourceType == "1") {
                val rmjGoodsMap = PromotionCache2.getRmjGoods()
                rmjPromotionGoodsList = rmjGoodsMap!!.get(sourceNo)?.filter { p -> p.sheetNo == sheetNo }
            } else {
                val mjPromotionGoodsList = PromotionCache.mjGoods
                rmjPromotionGoodsList = mjPromotionGoodsList!!.filter { p -> p.sheetNo == sheetNo }
            }
            if (!CollectionUtils.isListEmpty(rmjPromotionGoodsList)) {
                promotionGoodsList.addAll(rmjPromotionGoodsList!!)
                if (promotionGoodsList.size > 1) {
                    promotionGoodsList.sortWith(ReachValRankComparator())
                }
            }
        } else if (sheetNo.contains("MQ")) {
            if (sourceType == "1") {
                val rmjGoodsMap = PromotionCache2.getMjGoodsMap()
                val mjPromotionGoodsMap = rmjGoodsMap!!.get(sourceNo)

                if (mjPromotionGoodsMap != null) {
                    for ((key: String?, value: PromotionGoods?) in mjPromotionGoodsMap) {
                        if (sheetNo == value!!.sheetNo) {
                            promotionGoodsList.add(value)
                        }
                    }
                }
            } else {
                for ((key: String?, value: PromotionGoods?) in PromotionCache.mqGoodsById) {
                    if (sheetNo == value!!.sheetNo) {
                        promotionGoodsList.add(value)
                    }
                }
            }
            if (promotionGoodsList.size > 1) {
                promotionGoodsList.sortWith(BuyQtyRankComparator())
            }
        }

        // The quantity target counts only selected goods in this promotion group, adding their
        // counts.
        var buyCount = 0.0
        for (g: Goods? in group.goodsList) {
            buyCount += if (g!!.isSelected) {
                g.count
            } else {
                0.0
            }
        }

        // Uses the same per-line pricing as the footer, but only over this promotion group's
        // goods, so it is the amount measured against the reachVal tiers.
        var money = 0.0
        for (goods: Goods? in group.goodsList) {
            val goodsMoney = if (goods!!.isSelected) {
                goods.currentPrice = PromotionHelper.calcPrice(goods)
                if (goods.currentPrice != goods.price) {
                    NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.currentPrice, goods.count))
                } else if (!StringUtils.isBlank(goods.msPromotionSheetNo)) {
                    if (goods.count <= goods.msLimitedQty) {
                        NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.msPromotionPrice, goods.count))
                    } else {
                        NumberFormatter.scaleDouble(goods.msPromotionPrice * goods.msLimitedQty + goods.price * (goods.count - goods.msLimitedQty))
                    }
                } else if (StringUtils.isBlank(goods.sdPromotionSheetNo) && StringUtils.isBlank(goods.fsPromotionSheetNo)) {
                    NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.price, goods.count))
                } else if (goods.count <= goods.limitedQty) {
                    NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.promotionPrice, goods.count))
                } else {
                    NumberFormatter.scaleDouble(goods.promotionPrice * goods.limitedQty + goods.price * (goods.count - goods.limitedQty))
                }
            } else {
                0.0
            }
            money += goodsMoney
        }
        val totalMoney: Double = NumberFormatter.scaleDouble(money)

        // After sorting, this is the lowest tier. It is kept when no tier has been reached.
        // first() throws if no tiers were found for the sheet.
        var promotionGoods: PromotionGoods = promotionGoodsList.first()
        // Finds the highest tier whose reachVal is at or below the total, and the tier after it.
        // Tiers 100, 200 and 300 with a total of 150 pick 100 and show 50 more to reach the 200
        // tier's explain. A total of 50 matches none, so the 100 tier stays with no next tier and
        // the row shows 50 still needed. A total of 350 picks 300 with nothing next, so the row
        // shows "met". A single tier skips the loop.
        if (sheetNo.contains("SZ") || sheetNo.contains("BF") || sheetNo.contains("MJ")) {
            var nextPromotionGoods: PromotionGoods? = null
            if (promotionGoodsList.size > 1) {
                for (i in 0..<promotionGoodsList.size) {
                    val current: PromotionGoods = promotionGoodsList.get(i)
                    val next: PromotionGoods? = if (i + 1 < promotionGoodsList.size) promotionGoodsList.get(i + 1) else null

                    if (current.reachVal <= totalMoney && (next == null || next.reachVal > totalMoney)) {
                        promotionGoods = current
                        nextPromotionGoods = next
                    }
                }
            }

            if (nextPromotionGoods == null) {
                val reachMoneyStr: String = NumberFormatter.formatDouble(promotionGoods.reachVal - totalMoney)
                if (promotionGoods.reachVal <= totalMoney) {
                    helper.setText(R.id.tv_nextLevel, "已满足当前条件")
                } else {
                    helper.setText(R.id.tv_nextLevel, "合计再买" + reachMoneyStr + "元满足当前条件")
                }
            } else {
                helper.setText(R.id.tv_nextLevel, "已满足当前条件，原价合计再买" + NumberFormatter.formatDouble(nextPromotionGoods.reachVal - totalMoney) + "元可享受" + nextPromotionGoods.explain)
            }
        } else {
            // The same tier search by buyQty against buyCount. The remaining quantity is cut to a
            // whole number, so buyQty 5 with buyCount 3.5 shows 1.
            if (sheetNo.contains("BG") || sheetNo.contains("MQ")) {
                var nextPromotionGoods: PromotionGoods? = null
                if (promotionGoodsList.size > 1) {
                    for (i in 0..<promotionGoodsList.size) {
                        val current: PromotionGoods = promotionGoodsList.get(i)
                        val next: PromotionGoods? = if (i + 1 < promotionGoodsList.size) promotionGoodsList.get(i + 1) else null

                        if (current.buyQty <= buyCount && (next == null || next.buyQty > buyCount)) {
                            promotionGoods = current
                            nextPromotionGoods = next
                        }
                    }
                }

                if (nextPromotionGoods == null) {
                    if (promotionGoods.buyQty <= buyCount) {
                        helper.setText(R.id.tv_nextLevel, "已满足当前条件")
                    } else {
                        helper.setText(R.id.tv_nextLevel, "再买" + (promotionGoods.buyQty - buyCount).toInt() + "个满足当前条件")
                    }
                } else {
                    helper.setText(R.id.tv_nextLevel, "已满足当前条件，再买" + (nextPromotionGoods.buyQty - buyCount).toInt() + "个可享受" + nextPromotionGoods.explain)
                }
            }
        }

        // filterType "1", "2" and "3" choose a category, brand or goods label. Any other value,
        // "0" included, keeps the default. filterType!! throws if the chosen tier has none.
        var filterStr: String = "全场"
        val filterType: String = promotionGoods.filterType!!
        when (filterType) {
            "1" -> filterStr = "类别"
            "2" -> filterStr = "品牌"
            "3" -> filterStr = "商品"
        }

        // Each sheet type gets its own suffix, except MJ and MQ, which share one. A sheet matching
        // none of the five keeps the layout's text.
        if (sheetNo.contains("SZ")) {
            helper.setText(R.id.tv_promotionName, filterStr + "首赠")
        } else if (sheetNo.contains("BF")) {
            helper.setText(R.id.tv_promotionName, filterStr + "满赠")
        } else if (sheetNo.contains("BG")) {
            helper.setText(R.id.tv_promotionName, filterStr + "买赠")
        } else if (sheetNo.contains("MJ")) {
            helper.setText(R.id.tv_promotionName, filterStr + "满减")
        } else if (sheetNo.contains("MQ")) {
            helper.setText(R.id.tv_promotionName, filterStr + "满减")
        }
        helper.setText(R.id.tv_promotionExplain, promotionGoods.explain)
        helper.setText(R.id.tv_endDate, DateUtils.getBeforeDot(promotionGoods.endDate))

        // The lambda reads the tier chosen above. filterType "0" leads to SupplierAct for
        // sourceType "1" or posts "to_goods". Any other filter opens GoodsPoolAct with the
        // serialized tier, sourceType and sourceNo.
        val tvPoolGoods: TextView = helper.getView(R.id.tv_poolGoods) as TextView
        tvPoolGoods.setOnClickListener(View.OnClickListener {
            if (promotionGoods.filterType == "0") {
                if (sourceType == "1") {
                    val bundle: Bundle? = Bundle()
                    bundle!!.putString("supplierNo", sourceNo)
                    fragment.openActivity(SupplierAct::class.java, bundle)
                } else {
                    EventBus.getDefault().post("to_goods")
                }
            } else {
                val bundle: Bundle? = Bundle()
                bundle!!.putSerializable("promotionGoods", promotionGoods)
                bundle.putString("sourceType", sourceType)
                bundle.putString("sourceNo", sourceNo)
                fragment.openActivity(GoodsPoolAct::class.java, bundle)
            }
        })
    }

    /**
     * Checks run in order and each failure shows a toast and returns: at least one goods item
     * selected, the supplier start amount, then the per-temperature minimums. The selected lines,
     * plus recent goods that have not expired, are then packed into a Bundle for PayAct. money is
     * the footer's total captured when it was bound.
     */
    fun checkoutGroup(group: GoodsGroup, money: Double, replenishment: Boolean) {
        // Becomes true as soon as any goods item is selected; it does not need all of them to be
        // selected.
        var selectAll = false
        for (selectGoods: Goods in group.goodsList) {
            if (selectGoods.isSelected) {
                selectAll = true
                break
            }
        }
        if (!selectAll) {
            ToastUtil.showShort("请选商品")
            return
        }

        // For goodsType "2", the total must reach the group's startMoney. Example: startMoney 100
        // and total 80 show a shortfall of 20.
        if (group.goodsType == "2") {
            if (money < group.startMoney) {
                ToastUtil.showShort("您本次购物还差" + NumberFormatter.formatDouble(group.startMoney - money) + "元满足起送")
                return
            }
        }

        var normalGoodsList: List<Goods>? = null
        var normalStartMoney = 0.0
        // For types "0" and "1" outside replenishment, selected lines with a positive count are
        // split by stockType "0" and every other stockType. Each subset that is not empty must
        // reach its own setting: normal, or refrigeration. Lines are priced at calcPrice when it
        // differs from price, otherwise at price, times count, without the limit split the footer
        // uses.
        if (group.goodsType == "0" || group.goodsType == "1") {
            if (!replenishment) {
                normalGoodsList = group.goodsList.filter { it -> it.stockType == "0" && it.isSelected && it.count > 0 }
                if (!CollectionUtils.isListEmpty(normalGoodsList)) {
                    var nomarlGoodsMoney = 0.0
                    for (goods: Goods? in normalGoodsList) {
                        goods!!.currentPrice = PromotionHelper.calcPrice(goods)
                        val goodsMoney = if (goods.currentPrice != goods.price) {
                            NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.currentPrice, goods.count))
                        } else {
                            NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.price, goods.count))
                        }
                        nomarlGoodsMoney += goodsMoney
                    }
                    normalStartMoney = NumberFormatter.scaleDouble(nomarlGoodsMoney)
                    val _normalStartMoney: Double = NumberFormatter.scaleString(AppState.commonSetting.normal)
                    if (normalStartMoney < _normalStartMoney) {
                        ToastUtil.showShort("您本次购物常温商品还差" + NumberFormatter.formatDouble(_normalStartMoney - normalStartMoney) + "元满足起送")
                        return
                    }
                }

                val coldGoodsList: List<Goods> = group.goodsList.filter { it ->
                    if (it.stockType != "0" && it.isSelected && it.count > 0) {
                        return@filter true
                    }
                    return@filter false
                }

                var coldStartMoney = 0.0
                if (!CollectionUtils.isListEmpty(coldGoodsList)) {
                    var coldGoodsMoney = 0.0
                    for (goods: Goods? in coldGoodsList) {
                        goods!!.currentPrice = PromotionHelper.calcPrice(goods)
                        val goodsMoney = if (goods.currentPrice != goods.price) {
                            NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.currentPrice, goods.count))
                        } else {
                            NumberFormatter.scaleDouble(NumberFormatter.multiplyDouble(goods.price, goods.count))
                        }
                        coldGoodsMoney += goodsMoney
                    }
                    coldStartMoney = NumberFormatter.scaleDouble(coldGoodsMoney)
                    val _coldStartMoney: Double = NumberFormatter.scaleString(AppState.commonSetting.refrigeration)
                    if (coldStartMoney < _coldStartMoney) {
                        ToastUtil.showShort("您本次购物低温商品还差" + NumberFormatter.formatDouble(_coldStartMoney - coldStartMoney) + "元满足起送")
                        return
                    }
                }

                // With only non-"0" stock selected, their total must also reach the normal
                // threshold. Example: normal 50, refrigeration 30 and a cold total of 40 pass the
                // cold check but fail here, 10 short.
                if (CollectionUtils.isListEmpty(normalGoodsList) && !CollectionUtils.isListEmpty(coldGoodsList)) {
                    var _normalStartMoney: Double = 0.0
                    _normalStartMoney = NumberFormatter.scaleString(AppState.commonSetting.normal)
                    if (coldStartMoney < _normalStartMoney) {
                        ToastUtil.showShort("您本次购物还差" + NumberFormatter.formatDouble(_normalStartMoney - coldStartMoney) + "元满足起送")
                        return
                    }
                }
            }
        }

        // Every selected line with a positive count adds its itemNo to itemNos. Only lines whose
        // isChange is true also add a JSON item with the quantity, prices, source, spec, creation
        // date, the admin's branchNo and parentItemNo. validPrice is calcPrice when it differs
        // from price. A failed put is printed and the item is skipped.
        val itemIdArray: JSONArray? = JSONArray()
        val goodsSb: StringBuffer? = StringBuffer()
        for (g1: Goods? in group.goodsList) {
            if (g1!!.isSelected && g1.count > 0) {
                goodsSb!!.append(g1.itemNo + ",")
                if (g1.isChange) {
                    try {
                        val itemIdObject: JSONObject? = JSONObject()
                        itemIdObject!!.put("itemNo", g1.itemNo)
                        itemIdObject.put("realQty", g1.count)
                        itemIdObject.put("sourceNo", g1.sourceNo)
                        itemIdObject.put("origPrice", g1.origPrice)

                        g1.currentPrice = PromotionHelper.calcPrice(g1)
                        if (g1.currentPrice != g1.price) {
                            itemIdObject.put("validPrice", g1.currentPrice)
                        } else {
                            itemIdObject.put("validPrice", g1.price)
                        }

                        itemIdObject.put("sourceType", g1.sourceType)
                        itemIdObject.put("specType", g1.specType)
                        itemIdObject.put("createDate", g1.createDate)
                        itemIdObject.put("branchNo", AppState.admin.getBranchNo())
                        itemIdObject.put("parentItemNo", g1.parentItemNo)

                        itemIdArray!!.put(itemIdObject)
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            }
        }

        // Outside replenishment, recent goods from AppState with the group's stock type are added:
        // stockType "0" for type "0" groups, any other stockType for type "1" groups. Only those
        // whose expireDate is not yet past are kept, and they go into itemNos, recommendNos and
        // the items array at their plain price. recentGoods and the parsed date are unwrapped with
        // !!.
        val recommendSb: StringBuffer? = StringBuffer()
        if (group.goodsType == "0" || group.goodsType == "1") {
            if (!replenishment) {
                val recentGoodsList: MutableList<Goods>? = AppState.recentGoods

                var sameTypeGoodsList: ArrayList<Goods?>? = ArrayList<Goods?>()
                for (goods: Goods in recentGoodsList!!) {
                    val isTheType: Boolean = if (group.goodsType == "0") {
                        goods.stockType == "0"
                    } else {
                        goods.stockType != "0"
                    }

                    if (isTheType) {
                        sameTypeGoodsList!!.add(goods)
                    }
                }

                for (g: Goods? in sameTypeGoodsList!!) {
                    val endTime: Long = DateUtils.parseMillis(g!!.expireDate, DateUtils.getMillisPattern())!!
                    if (endTime >= System.currentTimeMillis()) {
                        goodsSb!!.append(g.itemNo + ",")
                        recommendSb!!.append(g.itemNo + ",")

                        try {
                            val itemIdObject: JSONObject? = JSONObject()
                            itemIdObject!!.put("itemNo", g.itemNo)
                            itemIdObject.put("realQty", g.count)
                            itemIdObject.put("sourceNo", g.sourceNo)
                            itemIdObject.put("origPrice", g.origPrice)
                            itemIdObject.put("validPrice", g.price)
                            itemIdObject.put("sourceType", g.sourceType)
                            itemIdObject.put("specType", g.specType)
                            itemIdObject.put("createDate", g.createDate)
                            itemIdObject.put("branchNo", AppState.admin.getBranchNo())
                            itemIdObject.put("parentItemNo", g.parentItemNo)

                            itemIdArray!!.put(itemIdObject)
                        } catch (e1: Exception) {
                            e1.printStackTrace()
                        }
                    }
                }
            }
        }

        val bundle: Bundle? = Bundle()
        bundle!!.putString("items", itemIdArray.toString())
        // Drops the trailing comma, so "A,B," becomes "A,B".
        bundle.putString("itemNos", goodsSb!!.toString().substring(0, goodsSb.toString().length - 1))
        // recommendNos is an empty string when no recent goods were added.
        bundle.putString("recommendNos", if (recommendSb!!.length > 0) recommendSb.toString().substring(0, recommendSb.toString().length - 1) else "")
        bundle.putString("stockType", group.goodsType)
        // sourceNo comes from the group's first goods item, whether or not it is selected.
        bundle.putString("sourceNo", group.goodsList.get(0)!!.sourceNo)
        // The flag is "0" for a replenishment checkout and "1" for a normal one.
        bundle.putString("couldReplenishment", if (replenishment) "0" else "1")
        // Replenishment sheet numbers come from the presenter, normalSheetNo for type "0" and
        // coldSheetNo for type "1". Other types send none.
        if ("0" == group.goodsType) {
            bundle.putString("replenishSheet", fragment.presenter.normalSheetNo)
        } else if ("1" == group.goodsType) {
            bundle.putString("replenishSheet", fragment.presenter.coldSheetNo)
        }

        fragment.openActivity(PayAct::class.java, bundle)
    }


    /**
     * Sorts BG and MQ tiers ascending by buyQty so the tier search can move from lower to higher
     * targets. The cast throws ClassCastException for anything that is not a PromotionGoods.
     */
    private class BuyQtyRankComparator : Comparator<Any?> {
        override fun compare(v1: Any?, v2: Any?): Int {
            return compareValues((v1 as PromotionGoods).buyQty, (v2 as PromotionGoods).buyQty)
        }
    }

    /**
     * Sorts MJ tiers ascending by reachVal so each tier's next entry is the next higher amount.
     */
    private class ReachValRankComparator : Comparator<Any?> {
        override fun compare(v1: Any?, v2: Any?): Int {
            return compareValues((v1 as PromotionGoods).reachVal, (v2 as PromotionGoods).reachVal)
        }
    }

    /**
     * Sorts BG tiers ascending by buyQty, with the same ordering as BuyQtyRankComparator.
     */
    private class BuyQtyComparator : Comparator<Any?> {
        override fun compare(v1: Any?, v2: Any?): Int {
            return compareValues((v1 as PromotionGoods).buyQty, (v2 as PromotionGoods).buyQty)
        }
    }

    /**
     * Sorts BF tiers ascending by reachVal so the lowest threshold comes first and is the default
     * tier.
     */
    private class ReachValSortComparator : Comparator<Any?> {
        override fun compare(v1: Any?, v2: Any?): Int {
            return compareValues((v1 as PromotionGoods).reachVal, (v2 as PromotionGoods).reachVal)
        }
    }

    /**
     * Sorts SZ tiers ascending by reachVal, with the same ordering as the other reachVal
     * comparators.
     */
    private class ReachValComparator : Comparator<Any?> {
        override fun compare(v1: Any?, v2: Any?): Int {
            return compareValues((v1 as PromotionGoods).reachVal, (v2 as PromotionGoods).reachVal)
        }
    }
}
