/*
 * Binds the cart screen's list of supplier groups. Each group gets a header with its type icon and
 * delivery minimums, one child row, and a footer with the selected count, quantity and money, a
 * select-all control and two checkout buttons. The child row hosts a nested RecyclerView whose
 * CartGroupAdapter receives the group's goods, split into promotion sections by splitByPromotion.
 * The select-all handler changes the shared Goods objects in groups in place, mirrors the change
 * in the LitePal CartSelect table, and then asks the base adapter to rebind. Both footer buttons
 * call checkout, which runs the address, selection and minimum-order checks, builds the item JSON
 * and comma lists, and opens PayAct.
 */
package cart2

import grouped.ExpandableAdapter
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
import app.common.CollectionUtils.isListEmpty
import app.common.DateUtils
import app.common.Logger
import app.common.NumberFormatter
import app.common.NumberFormatter.scaleDouble
import app.common.NumberFormatter.scaleString
import app.common.StringUtils.isBlank
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.session.AppState
import app.session.StatusChecker
import viewholder.GoodsViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.GoodsPromotionGroup
import com.bradavia.bbl.mvp.about_login.modify_address.ModifyAddressAct
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import com.bradavia.bbl.mvp.settlement.pay.PayAct
import toast.ToastUtil
import org.greenrobot.eventbus.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

/**
 * Holds the host fragment, which supplies the activity, the context and openActivity, and the
 * mutable group list that every bind reads by position. The footer's select-all handler changes
 * the Goods inside that list in place.
 */
class CartGroupAdapter2(private var fragment1: CartNewAllFragment, private var groups: MutableList<GoodsGroup>) : ExpandableAdapter(fragment1.getHostActivity()) {
    /**
     * Tint colors for the select-all check icon, filled once in init from theme attributes.
     */
    private var selectedColor = 0
    private var unselectedColor = 0

    init {
        var outValue = TypedValue()
        // resolveAttribute with resolveRefs set to true leaves the referenced color resource id in
        // outValue.resourceId, and getColor turns that id into a color int.
        fragment1.getHostActivity().theme.resolveAttribute(R.attr.baseTheme, outValue, true)
        selectedColor = ContextCompat.getColor(fragment1.getHostActivity(), outValue.resourceId)
        outValue = TypedValue()
        fragment1.getHostActivity().theme.resolveAttribute(R.attr.gray_bf, outValue, true)
        unselectedColor = ContextCompat.getColor(fragment1.getHostActivity(), outValue.resourceId)
    }

    /**
     * Splits one supplier group's goods into the promotion sections shown by the nested adapter.
     * Goods are bucketed by currentPromotionNo in first-seen order. A key containing SZ, BF, BG,
     * MJ or MQ becomes its own section, carrying that number plus the sourceType and sourceNo of
     * the first goods. Every other key is pooled into one trailing section with no promotion
     * number. Example: keys MJ01, ZK02, MJ01 and empty give an MJ01 section with two goods, then a
     * tail with the empty-key goods ahead of ZK02.
     */
    fun splitByPromotion(goodsList: List<Goods>): MutableList<GoodsPromotionGroup> {
        val newGoodsGroupList = mutableListOf<GoodsPromotionGroup>()
        val newGoodsList = mutableListOf<Goods>()
        // first() throws NoSuchElementException on an empty list, so callers must pass at least
        // one goods; onBindChildViewHolder checks for this before it calls here.
        val sourceType = goodsList.first().sourceType
        val sourceNo = goodsList.first().sourceNo
        val groupedGoods = goodsList.groupBy { it.currentPromotionNo }
        // 遍历分组后的商品列表，输出结果
        val iterator = groupedGoods.entries.iterator()
        while (iterator.hasNext()) {
            val (promotionNo, goodsGroupList) = iterator.next()
            // The when takes the first code that matches, so a key containing two codes lands in
            // the earlier branch. All five branches build the section the same way.
            when {
                promotionNo.contains("SZ") -> {
                    val group = GoodsPromotionGroup().apply {
                        this.promotionSheetNo = promotionNo
                        this.sourceType = sourceType
                        this.sourceNo = sourceNo
                        this.goodsList = goodsGroupList as MutableList<Goods>
                    }
                    newGoodsGroupList.add(group)
                }
                promotionNo.contains("BF") -> {
                    val group = GoodsPromotionGroup().apply {
                        this.promotionSheetNo = promotionNo
                        this.sourceType = sourceType
                        this.sourceNo = sourceNo
                        this.goodsList = goodsGroupList as MutableList<Goods>
                    }
                    newGoodsGroupList.add(group)
                }
                promotionNo.contains("BG") -> {
                    val group = GoodsPromotionGroup().apply {
                        this.promotionSheetNo = promotionNo
                        this.sourceType = sourceType
                        this.sourceNo = sourceNo
                        this.goodsList = goodsGroupList as MutableList<Goods>
                    }
                    newGoodsGroupList.add(group)
                }
                promotionNo.contains("MJ") -> {
                    val group = GoodsPromotionGroup().apply {
                        this.promotionSheetNo = promotionNo
                        this.sourceType = sourceType
                        this.sourceNo = sourceNo
                        this.goodsList = goodsGroupList as MutableList<Goods>
                    }
                    newGoodsGroupList.add(group)
                }
                promotionNo.contains("MQ") -> {
                    val group = GoodsPromotionGroup().apply {
                        this.promotionSheetNo = promotionNo
                        this.sourceType = sourceType
                        this.sourceNo = sourceNo
                        this.goodsList = goodsGroupList as MutableList<Goods>
                    }
                    newGoodsGroupList.add(group)
                }
                else -> {
                    // 其他类型的商品
                    newGoodsList.addAll(goodsGroupList)
                }
            }
        }
        // The pooled section is added only when it has goods, and it always comes after every
        // promotion section, whatever order the goods arrived in.
        if (!isListEmpty(newGoodsList)) {
            if (newGoodsList.size > 1) {
                // compareBy orders the strings lexically, so goods with an empty promotion number
                // come ahead of any numbered ones.
                newGoodsList.sortWith(compareBy { it.currentPromotionNo })
            }
            val group = GoodsPromotionGroup().apply {
                this.goodsList = newGoodsList
            }
            newGoodsGroupList.add(group)
        }

        return newGoodsGroupList
    }

    /**
     * Replaces the backing list without notifying the adapter, so the new groups show only after a
     * rebind.
     */
    fun setGroups(groups: MutableList<GoodsGroup>) {
        this.groups = groups
    }

    /**
     * Validates one supplier group and opens PayAct with its goods. totalMoney is the footer's
     * selected total and is used only in the goodsType 2 start-money check. fillShopping set to
     * true skips the normal and refrigerated minimums for types 0 and 1. Each failed check shows a
     * toast or dialog and returns before any payload is built.
     */
    public fun checkout(group: GoodsGroup, totalMoney: Double, fillShopping: Boolean) {
        // 如果无配送地址
        val admin = AppState.admin
        // The missing-address prompt is only shown when StatusChecker.isSpecialPaymentStatus() holds. It
        // fires only if both address and location are blank.
        if (StatusChecker.isSpecialPaymentStatus()) {
            if (isBlank(admin.address) && isBlank(admin.location)) {
                ConfirmDialog(fragment1.requireContext(), object : DismissCallback {
                    override fun onDismiss(index: Int) {
                        // Only index 1 opens the address editor; any other dismissal leaves the
                        // cart as it is.
                        if (index == 1) {
                            fragment1.openActivity(ModifyAddressAct::class.java)
                        }
                    }
                }).showDownRightSimple("您还没有设置收货信息", "去设置")
                return
            }
        }

        // 判断是否有商品
        if (!group.goodsList.any { it.isSelected && it.count > 0 }) {
            // Passing this check means at least one goods is selected with a positive count. That
            // keeps arrayString non-empty later, so trimming its last character never yields a
            // negative end index.
            ToastUtil.show("请选商品")
            return
        }

        // 是否达到入驻商起送额
        if (group.goodsType == "2") {
            // Example: startMoney 50 and totalMoney 42.5 stop here, and the toast shows a
            // shortfall of 7.5.
            if (totalMoney < group.startMoney) {
                ToastUtil.show("您本次购物还差${NumberFormatter.formatDouble(group.startMoney - totalMoney)}元满足起送")
                return
            }
        }
        /** 达到配送额度 */
        if ((group.goodsType == "0") || (group.goodsType == "1")) {
            // 是否跳过配送额度
            if (!fillShopping) {
                var normalTotalMoney = 0.0
                var refrigTotalMoney = 0.0
                //常温商品
                val normalGoodsList = group.goodsList.filter { it.stockType == "0" && it.isSelected && it.count > 0 }
                if (!isListEmpty(normalGoodsList)) {
                    // Promotion pricing here is all-or-nothing per goods. With FS, count 4,
                    // limitedQty 3, promotionPrice 8 and price 10, the line is 4 × 10 = 40; at
                    // count 3 it would be 3 × 8 = 24. Each line is rounded by scaleDouble and
                    // then the sum is rounded again.
                    normalTotalMoney = scaleDouble(normalGoodsList.sumByDouble { if (it.currentPromotionNo.contains("MS")) scaleDouble((if (it.count <= it.msLimitedQty) it.msPromotionPrice else it.price) * it.count) else if (it.currentPromotionNo.contains("FS")) scaleDouble((if (it.count <= it.limitedQty) it.promotionPrice else it.price) * it.count) else if (it.currentPromotionNo.contains("SD")) scaleDouble((if (it.count <= it.limitedQty) it.promotionPrice else it.price) * it.count) else if (it.currentPromotionNo.contains("ZK")) scaleDouble(it.promotionPrice * it.count) else scaleDouble(it.price * it.count) })
                    // scaleString turns the configured threshold text into a number, and the toast
                    // shows that threshold minus the total.
                    if (normalTotalMoney < scaleString(AppState.commonSetting.normal)) {
                        ToastUtil.show("您本次购物常温商品还差" + NumberFormatter.formatDouble(scaleString(AppState.commonSetting.normal) - normalTotalMoney) + "元满足起送")
                        return
                    }
                }
                //冷藏商品
                val refrigerationGoodsList = group.goodsList.filter { it.stockType != "0" && it.isSelected && it.count > 0 }
                if (!isListEmpty(refrigerationGoodsList)) {
                    // Applies the same per-line pricing as the normal list to the refrigerated
                    // goods.
                    refrigTotalMoney = scaleDouble(refrigerationGoodsList.sumByDouble { if (it.currentPromotionNo.contains("MS")) scaleDouble((if (it.count <= it.msLimitedQty) it.msPromotionPrice else it.price) * it.count) else if (it.currentPromotionNo.contains("FS")) scaleDouble((if (it.count <= it.limitedQty) it.promotionPrice else it.price) * it.count) else if (it.currentPromotionNo.contains("SD")) scaleDouble((if (it.count <= it.limitedQty) it.promotionPrice else it.price) * it.count) else if (it.currentPromotionNo.contains("ZK")) scaleDouble(it.promotionPrice * it.count) else scaleDouble(it.price * it.count) })
                    if (refrigTotalMoney < scaleString(AppState.commonSetting.refrigeration)) {
                        ToastUtil.show("您本次购物低温商品还差" + NumberFormatter.formatDouble(scaleString(AppState.commonSetting.refrigeration) - refrigTotalMoney) + "元满足起送")
                        return
                    }
                }
                //是否达到常温低温起送条件
                if (isListEmpty(normalGoodsList) && !isListEmpty(refrigerationGoodsList)) {
                    // When only refrigerated goods are selected, their total must also reach the
                    // normal threshold. This local totalMoney shadows the parameter. Example:
                    // normal 100, refrigeration 50 and cold goods worth 60 pass the cold check
                    // above but stop here, 40 short.
                    val totalMoney = scaleString(AppState.commonSetting.normal)
                    if (refrigTotalMoney < totalMoney) {
                        ToastUtil.show("您本次购物还差" + NumberFormatter.formatDouble(totalMoney - refrigTotalMoney) + "元满足起送")
                        return
                    }
                }
            }
        }
        // jsonArray collects full item objects, and arrayString collects the comma-joined item
        // numbers of every selected goods and every recent goods that is sent.
        val jsonArray = JSONArray()
        val arrayString = StringBuffer()

        val checkBox = group.goodsList
        for (g in checkBox) {
            if (g.isSelected && g.count > 0) {
                arrayString.append(g.itemNo + ",")
                // Only goods flagged isChange get a JSON object, while every selected goods with a
                // positive count goes into itemNos. So items can list fewer goods than itemNos.
                if (g.isChange) {
                    try {
                        val json = JSONObject()
                        json.put("itemNo", g.itemNo)
                        json.put("realQty", g.count)
                        json.put("sourceNo", g.sourceNo)
                        json.put("origPrice", g.origPrice)
                        // validPrice follows the same per-goods choice as the minimum checks. MS,
                        // FS and SD use their promotion price only while count is within the
                        // limit, ZK always uses promotionPrice, and everything else uses price.
                        json.put("validPrice", if (g.currentPromotionNo.contains("MS")) {
                            if (g.count <= g.msLimitedQty) {
                                g.msPromotionPrice
                            } else {
                                g.price
                            }
                        } else if (g.currentPromotionNo.contains("FS")) {
                            if (g.count <= g.limitedQty) {
                                g.promotionPrice
                            } else {
                                g.price
                            }
                        } else if (g.currentPromotionNo.contains("SD")) {
                            if (g.count <= g.limitedQty) {
                                g.promotionPrice
                            } else {
                                g.price
                            }
                        } else {
                            if (g.currentPromotionNo.contains("ZK")) {
                                g.promotionPrice
                            } else {
                                g.price
                            }
                        })
                        json.put("currentPromotionNo", g.currentPromotionNo)
                        json.put("sourceType", g.sourceType)
                        json.put("specType", g.specType)
                        json.put("createDate", g.createDate)
                        json.put("branchNo", AppState.admin.branchNo)
                        json.put("parentItemNo", g.parentItemNo)
                        jsonArray.put(json)
                    } catch (e: Exception) {
                        // A JSON failure drops only that goods' object; its item number is already
                        // in arrayString.
                        e.printStackTrace()
                    }
                }
            }
        }
        var recommendString = StringBuffer()
        // For normal and refrigerated groups, goods from AppState.recentGoods are appended too.
        // Type 0 takes entries with stockType 0, and type 1 takes all the others.
        if ((group.goodsType == "0") || (group.goodsType == "1")) {
            val wareHouse = AppState.recentGoods
            val payCarts = wareHouse.filter { if (group.goodsType == "0") it.stockType == "0" else it.stockType != "0" }
            for (g in payCarts) {
                // 判断是否过期的商品，过期的不传给后台
                if (DateUtils.parseMillis(g.expireDate, DateUtils.millisPattern) >= System.currentTimeMillis()) {
                    // An entry is sent only while its parsed expireDate is not earlier than now.
                    // It goes into both itemNos and recommendNos and always gets a JSON object
                    // priced at plain price.
                    arrayString.append(g.itemNo + ",")
                    recommendString.append(g.itemNo + ",")
                    try {
                        val json = JSONObject()
                        json.put("itemNo", g.itemNo)
                        json.put("realQty", g.count)
                        json.put("sourceNo", g.sourceNo)
                        json.put("origPrice", g.origPrice)
                        json.put("validPrice", g.price)
                        json.put("currentPromotionNo", g.currentPromotionNo)
                        json.put("sourceType", g.sourceType)
                        json.put("specType", g.specType)
                        json.put("createDate", g.createDate)
                        json.put("branchNo", AppState.admin.branchNo)
                        json.put("parentItemNo", g.parentItemNo)
                        jsonArray.put(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        val bundle = Bundle()
        bundle.putString("items", jsonArray.toString())
        // Drops the trailing comma, for example A1,B2, becomes A1,B2.
        bundle.putString("itemNos", arrayString.toString().substring(0, arrayString.toString().length - 1))
        var recommendStr = ""
        // recommendString may be empty, so it is trimmed only when it has content; otherwise an
        // empty string is sent.
        if (recommendString.isNotEmpty()) {
            recommendStr = recommendString.toString().substring(0, recommendString.toString().length - 1)
        }
        bundle.putString("recommendNos", recommendStr)
        bundle.putString("stockType", group.goodsType)
        // sourceNo comes from the first goods in the group, whether or not that goods is selected.
        bundle.putString("sourceNo", group.goodsList[0].sourceNo)
        fragment1.openActivity(PayAct::class.java, bundle)
    }

    fun getFragment(): CartNewAllFragment = fragment1
    fun getGroups(): MutableList<GoodsGroup> = groups
    // 布局部分
    override fun getChildLayout(groupPosition: Int): Int = R.layout.item_newcart_group_goods
    /**
     * Each group has a single child row, which lists all of the group's goods through a nested
     * RecyclerView instead of one row per goods.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return 1
    }
    override fun getFooterLayout(groupPosition: Int): Int = R.layout.item_cart_group_footer
    override fun getHeaderLayout(groupPosition: Int): Int = R.layout.item_all_cart_group_header
    override fun hasHeader(groupPosition: Int): Boolean {
        return true
    }
    override fun hasFooter(groupPosition: Int): Boolean {
        return true
    }
    override fun getEmptyView(parent: ViewGroup): View = LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false)

    // 数据部分
    override fun getGroupCount(): Int {
        return groups.size
    }
    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(holder: GoodsViewHolder, groupPosition: Int, childPosition: Int) {
        val list = groups[groupPosition].goodsList
        if (isListEmpty(list)) {
            return
        }
        // A new LinearLayoutManager and CartGroupAdapter are created on every bind, so the nested
        // list is rebuilt from splitByPromotion each time the group row rebinds.
        val newGoodsGroupList: MutableList<GoodsPromotionGroup> = splitByPromotion(list)
        (holder.getView(R.id.rcv_goods) as RecyclerView).apply {
            layoutManager = LinearLayoutManager(fragment1.getHostActivity())
            adapter = CartGroupAdapter(fragment1, newGoodsGroupList, groupPosition)
        }
    }
    /**
     * Fills the group footer: selected SKU count, total quantity, selected money, select-all
     * state, the order-time window and the two checkout buttons. The money computed here is
     * captured by the button listeners and passed to checkout.
     */
    override fun onBindFooterViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        val group = groups[groupPosition]
        // 最后一个隐藏分割线
        if (groupPosition == groups.size - 1) {
            holder.setVisibility(R.id.v_line, View.GONE)
        } else {
            holder.setVisibility(R.id.v_line, View.VISIBLE)
        }
        // 已选项目种类
        val skuCount = group.goodsList.count { it.isSelected }
        holder.setText(R.id.tv_sku, skuCount.toString())
        // 多选产品数量
        val totalCount = group.goodsList.sumByDouble { if (it.isSelected) it.count else 0.0 }
        // toInt truncates, so a fractional total count loses its decimals in this label.
        holder.setText(R.id.tv_count, totalCount.toInt().toString())
        // 已选金额
        val totalMoney = scaleDouble(group.goodsList.sumByDouble {
            if (it.isSelected) {
                if (it.currentPromotionNo.contains("MS")) {
                    if (it.count <= it.msLimitedQty) {
                        scaleDouble((it.msPromotionPrice) * it.count)
                    } else {
                        scaleDouble((it.msPromotionPrice) * (it.msLimitedQty) + (it.price) * (it.count - it.msLimitedQty))
                    }
                } else if (it.currentPromotionNo.contains("FS")) {
                    if (it.count <= it.limitedQty) {
                        scaleDouble((it.promotionPrice) * it.count)
                    } else {
                        scaleDouble((it.promotionPrice) * (it.limitedQty) + (it.price) * (it.count - it.limitedQty))
                    }
                } else if (it.currentPromotionNo.contains("SD")) {
                    if (it.count <= it.limitedQty) {
                        scaleDouble((it.promotionPrice) * it.count)
                    } else {
                        scaleDouble((it.promotionPrice) * it.limitedQty + (it.price) * (it.count - it.limitedQty))
                    }
                } else {
                    if (it.currentPromotionNo.contains("ZK")) {
                        scaleDouble((it.promotionPrice) * it.count)
                    } else {
                        scaleDouble((it.price) * it.count)
                    }
                }
            } else 0.0
        })
        holder.setText(R.id.tv_money, totalMoney.toString())
        // 全选按钮状态
        val iv = holder.getView(R.id.iv_select) as ImageView
        // all returns true for an empty goods list, so an empty group shows as fully selected.
        val isAllSelected = groups[groupPosition].goodsList.all { it.isSelected }
        if (isAllSelected) {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
            iv.setColorFilter(selectedColor)
        } else {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
            iv.setColorFilter(unselectedColor)
        }
        // 下单时间设置
        try {
            // The order-time row is hidden and the buttons shown first so a reused holder does not
            // keep a previous state.
            holder.setVisibility(R.id.ll_orderTime, View.GONE)
            holder.setVisibility(R.id.tv_toReplenish, View.VISIBLE)
            holder.setVisibility(R.id.tv_toPay, View.VISIBLE)
            // Equal start and end times mean there is no ordering window, so the buttons stay
            // shown.
            if (AppState.commonSetting.orderStartTime != AppState.commonSetting.orderEndTime) {
                //如果当前时间超出下单时间
                val now = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.timePattern)
                // Times become integers once the colons are removed, so 08:30 becomes 830 and
                // 17:45 becomes 1745. Numeric order then matches clock order within a single day.
                val currentTime = Integer.parseInt(now.replace(":", ""))
                val startTime = Integer.parseInt(AppState.commonSetting.orderStartTime.replace(":", ""))
                val endTime = Integer.parseInt(AppState.commonSetting.orderEndTime.replace(":", ""))
                // Outside the window both buttons are hidden, and the allowed times are shown in
                // their place.
                if (currentTime > endTime || currentTime < startTime) {
                    holder.setVisibility(R.id.tv_toReplenish, View.GONE)  // 补货
                    holder.setVisibility(R.id.tv_toPay, View.GONE)  // 结算
                    holder.setVisibility(R.id.ll_orderTime, View.VISIBLE)  //下单时间
                    // 设置时间
                    holder.setText(R.id.tv_orderStartTime, AppState.commonSetting.orderStartTime)
                    holder.setText(R.id.tv_orderEndTime, AppState.commonSetting.orderEndTime)
                }
            }
        } catch (e: Exception) {
            // A time that fails to parse leaves the buttons visible, as set above, and is only
            // logged.
            e.printStackTrace()
            Logger.info("判断下单时间错误")
        }


        // 全选的点击事件
        (holder.getView(R.id.ll_select) as LinearLayout).setOnClickListener {
            // 检测全选状态
            val isAllSelected = groups[groupPosition].goodsList.all { it.isSelected }
            // The selection state is read from the goods at click time, not from the value
            // computed at bind time. The whole group is inverted at once: if every goods was
            // selected, all become unselected; otherwise all become selected.
            for (goods in groups[groupPosition].goodsList) {
                goods.isSelected = !isAllSelected
            }
            if (!isAllSelected) {
                // 全选
                holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                iv.setColorFilter(selectedColor)
                // A CartSelect row is deleted when its goods becomes selected and saved when it
                // becomes unselected. Each row is matched on itemNo, sourceNo and sourceType.
                for (i in group.goodsList) {
                    LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", i.itemNo, i.sourceNo, i.sourceType)
                }
            } else {
                // 全不选
                holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                iv.setColorFilter(unselectedColor)
                for (i in group.goodsList) {
                    val selectGoods = CartSelect()
                    selectGoods.setValues(i)
                    selectGoods.save()
                }
            }
            // Rebinding the group and the footer rebuilds the nested goods rows and recomputes the
            // counts and money from the changed goods.
            notifyGroupChanged(groupPosition)
            notifyFooterChanged(groupPosition)
        }
        // 补货 结算
        (holder.getView(R.id.tv_toReplenish) as TextView).setOnClickListener {
            // The replenish button passes fillShopping as true, which skips the normal and
            // refrigerated minimums; the settle button passes false.
            checkout(group, totalMoney, true)
        }
        (holder.getView(R.id.tv_toPay) as TextView).setOnClickListener {
            checkout(group, totalMoney, false)
        }
    }


    /**
     * Shows the supplier name and a type-specific icon, divider color and minimum amounts. Type 0
     * and type 1 show the shared normal and refrigerated thresholds from commonSetting. Type 4 and
     * every other type show the group's own startMoney.
     */
    override fun onBindHeaderViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        //供应商Header
        val sourceMap = groups[groupPosition]
        holder.setText(R.id.tv_souceName, sourceMap.sourceName)
        when {
            sourceMap.goodsType == "4" -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_presale)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment1.getHostActivity(), R.color.yellow))
                holder.setVisibility(R.id.ll_normalMoney, View.GONE)
                holder.setVisibility(R.id.ll_coldMoney, View.GONE)
                holder.setVisibility(R.id.ll_startMoney, View.VISIBLE)
                // 设置起送金额
                holder.setText(R.id.tv_startMoney, NumberFormatter.formatDouble(sourceMap.startMoney))

            }
            sourceMap.goodsType == "0" || sourceMap.goodsType == "1" -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_normal)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment1.getHostActivity(), R.color.normal))
                holder.setVisibility(R.id.ll_normalMoney, View.VISIBLE)
                holder.setVisibility(R.id.ll_coldMoney, View.VISIBLE)
                holder.setVisibility(R.id.ll_startMoney, View.GONE)
                val normalMoney = NumberFormatter.scaleString(AppState.commonSetting.normal)
                val coldMoney = NumberFormatter.scaleString(AppState.commonSetting.refrigeration)
                holder.setText(R.id.tv_normalMoney, NumberFormatter.formatDouble(normalMoney))
                holder.setText(R.id.tv_coldMoney, NumberFormatter.formatDouble(coldMoney))
            }
            else -> {
                holder.setImageResource(R.id.iv_groupType, R.mipmap.cart_rection)
                holder.setBackgroundColor(R.id.v_line, ContextCompat.getColor(fragment1.getHostActivity(), R.color.fresh))
                holder.setVisibility(R.id.ll_normalMoney, View.GONE)
                holder.setVisibility(R.id.ll_coldMoney, View.GONE)
                holder.setVisibility(R.id.ll_startMoney, View.VISIBLE)
                holder.setText(R.id.tv_startMoney, NumberFormatter.formatDouble(sourceMap.startMoney))
            }
        }
        (holder.getView(R.id.tv_addGoods) as TextView).setOnClickListener {
            // 添加
            if (sourceMap.goodsType == "2") {
                // A type 2 group opens the supplier page for its sourceNo.
                val bn = Bundle()
                bn.putString("title", "入驻商")
                bn.putString("supplierNo", sourceMap.sourceNo)
                fragment1.openActivity(SupplierAct::class.java, bn)
            } else {
                // Every other type posts the plain string to_goods on the default EventBus, for
                // whichever subscriber handles it.
                EventBus.getDefault().post("to_goods")
            }
        }
    }
}
