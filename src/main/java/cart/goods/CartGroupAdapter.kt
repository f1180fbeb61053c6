/*
 * Binds a two-level list of cart goods for the search screen. Each GoodsGroup becomes a header
 * showing its source, type icon and colour, and its starting amount, and each Goods in its
 * goodsList becomes a child row with picture, tags, price and quantity controls. Plus, minus and
 * typed quantities change the count through GoodsUtil and then go through updateCountView, which
 * refreshes the activity's cart summary and may redraw the group and show a price tip. Multi-unit
 * and multi-spec rows instead fetch related goods over the network and show them in a SelectPopup
 * that redraws the group when closed. The unit strip can swap a row's goods entry in groupList
 * through loadItemByNo.
 */
package cart.goods

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import grouped.ExpandableAdapter
import viewholder.GoodsViewHolder
import adapter.QuickAdapter
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.compare.compareNullable
import app.dialog.ConfirmDialog
import app.dialog.ISelectFinish
import org.greenrobot.eventbus.EventBus
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionHelper
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import compat.ResourceUtils
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.dialog.SelectPopup
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.mvp.goods.search_goods.SearchGoodsAct
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import org.json.JSONObject
import ui.RecyclerLayouts

/**
 * groupList is the single source for counts and binding. Its goodsList must allow in-place
 * replacement, because loadItemByNo writes into it. Listeners capture groupPosition and
 * childPosition at bind time, so changing the list's shape without a rebind leaves those positions
 * stale.
 */
class CartGroupAdapter(
    val activity: SearchGoodsAct,
    var groupList: List<GoodsGroup>
) : ExpandableAdapter(activity) {
    private var themeColor: Int
    private var grayColor: Int

    /**
     * Both colours are resolved once, at construction, from the activity theme. A theme change
     * after the adapter exists is not picked up.
     */
    init {
        val typedValue = TypedValue()
        // resolveRefs is true, so resourceId names the colour resource the attribute points at.
        // That is the ID that ResourceUtils.getColor needs.
        activity.theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        themeColor = ResourceUtils.getColor(activity, typedValue.resourceId)
        val typedValueGray = TypedValue()
        activity.theme.resolveAttribute(R.attr.gray_bf, typedValueGray, true)
        grayColor = ResourceUtils.getColor(activity, typedValueGray.resourceId)
    }

    override fun getEmptyView(parent: ViewGroup): View {
        return LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false)
    }

    override fun getGroupCount(): Int {
        return groupList.size
    }

    /**
     * groupPosition must be a valid index into groupList. A group with an empty goodsList yields
     * zero child rows.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return groupList[groupPosition].goodsList.size
    }

    /**
     * Returns 0 for every group, so all children share one view type and one layout.
     */
    fun getChildType(groupPosition: Int): Int {
        return 0
    }

    /**
     * viewType is ignored, so every header uses the same layout.
     */
    override fun getHeaderLayout(viewType: Int): Int {
        return R.layout.item_cart_group_header
    }

    /**
     * Like the header, every child row inflates the same horizontal goods layout, whatever
     * viewType is.
     */
    override fun getChildLayout(viewType: Int): Int {
        return R.layout.item_goods_horizontal
    }

    /**
     * Fixed answer: no group is pinned, whatever the position.
     */
    fun isGroupPinned(groupPosition: Int): Boolean {
        return false
    }

    /**
     * Fixed answer: every group can be expanded.
     */
    fun isGroupExpandable(groupPosition: Int): Boolean {
        return true
    }

    /**
     * Rows are recycled, so each branch below sets every visibility and listener it touches. The
     * three click handlers share one routing order: sub-item lookup, then parent lookup, then a
     * direct count change. Each closes over this bind's item and positions.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(holder: GoodsViewHolder, groupPosition: Int, childPosition: Int) {
        val item = groupList[groupPosition].goodsList[childPosition]
        // Runs before item.count is read. The visibility choice and the tv_count text therefore
        // use whatever count this call leaves on the item.
        GoodsUtil.instance.refreshCount(item)
        // A positive count shows the minus button and the count. Zero or below hides both and
        // shows the minimum-order label instead.
        if (item.count > 0) {
            holder.setVisibility(R.id.iv_minus, View.VISIBLE)
            holder.setVisibility(R.id.tv_count, View.VISIBLE)
            holder.setVisibility(R.id.tv_minSupplyQty, View.GONE)
        } else {
            holder.setVisibility(R.id.iv_minus, View.GONE)
            holder.setVisibility(R.id.tv_count, View.GONE)
            holder.setVisibility(R.id.tv_minSupplyQty, View.VISIBLE)
        }
        // appNote is prefixed to the name with no separator, so any spacing has to come from
        // appNote itself.
        holder.setText(R.id.tv_itemName, item.appNote + item.itemName)
        holder.setText(R.id.tv_itemSize, item.itemSize)
        holder.setText(R.id.tv_unit, "/" + item.unit)
        holder.setText(R.id.tv_price, item.price.toString())
        // toInt() truncates, so a minSupplyQty of 2.5 is shown as 2.
        holder.setText(R.id.tv_minSupplyQty, "起订" + item.minSupplyQty.toInt())

        val iv_pic = holder.getView<View>(R.id.iv_pic) as ImageView
        GoodsItemBinder.loadGoodsPicture(activity, iv_pic, item)

        val tv_enReturnGoods = holder.getView<View>(R.id.tv_enReturnGoods) as TextView
        GoodsItemBinder.hideReturnTag(tv_enReturnGoods, item)
        val tv_isProhibit = holder.getView<View>(R.id.tv_isProhibit) as TextView
        GoodsItemBinder.bindProhibitTag(tv_isProhibit, item)
        val tv_stockType = holder.getView<View>(R.id.tv_stockType) as TextView
        GoodsItemBinder.bindStockType(activity, tv_stockType, item)
        val ll_productionDate = holder.getView<View>(R.id.ll_productionDate) as LinearLayout
        val tv_productionDate = holder.getView<View>(R.id.tv_productionDate) as TextView
        GoodsItemBinder.bindProductionDate(item, ll_productionDate, tv_productionDate)
        val tv_stockQty = holder.getView<View>(R.id.tv_stockQty) as TextView
        GoodsItemBinder.bindStockQty(item, tv_stockQty)

        // A blank expiredDisplay hides the tag. The near-expiry text is tested first, so a value
        // containing both keywords gets the first label and colour. A value containing neither
        // keyword also hides the tag.
        if (StringUtils.isBlank(item.expiredDisplay)) {
            holder.setVisibility(R.id.tvExpiredDisplay, View.GONE)
        } else {
            holder.setVisibility(R.id.tvExpiredDisplay, View.VISIBLE)
            if (item.expiredDisplay.contains("临期")) {
                holder.setText(R.id.tvExpiredDisplay, "临期商品")
                holder.setColor(
                    R.id.tvExpiredDisplay, ResourceUtils.getColor(
                        activity, R.color.theme3
                    )
                )
            } else {
                if (item.expiredDisplay.contains("保鲜")) {
                    holder.setText(R.id.tvExpiredDisplay, "日期过半")
                    holder.setColor(
                        R.id.tvExpiredDisplay, ResourceUtils.getColor(
                            activity, R.color.theme5
                        )
                    )
                } else {
                    holder.setVisibility(R.id.tvExpiredDisplay, View.GONE)
                }
            }
        }
        // The label text is set unconditionally and only its visibility varies. Example: fillState
        // "0", stockQty 3 and minSupplyQty 5 still show the restocking label and hide the count
        // controls, because stock cannot cover one minimum order.
        holder.setText(R.id.tv_state, "补货中")
        if (item.fillState == "1" || item.stockQty < item.minSupplyQty) {
            holder.setVisibility(R.id.tv_state, View.VISIBLE)
            holder.setVisibility(R.id.ll_changeCount, View.GONE)
        } else {
            holder.setVisibility(R.id.tv_state, View.GONE)
            holder.setVisibility(R.id.ll_changeCount, View.VISIBLE)
        }

        val tv_price = holder.getView<View>(R.id.tv_price) as TextView
        val tv_oldPrice = holder.getView<View>(R.id.tv_oldPrice) as TextView
        val rcv_moreUnit = holder.getView<View>(R.id.rcv_moreUnit) as RecyclerView
        // The old-price line, the unit strip and the corner tag are reset to GONE on each bind,
        // before the branches below. Otherwise a recycled row would keep a previous item's extras.
        tv_oldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        tv_oldPrice.visibility = View.GONE
        rcv_moreUnit.visibility = View.GONE
        holder.setVisibility(R.id.tv_imgTopRight, View.GONE)
        // specType "2" is checked before isBind "1", so a multi-spec bundle gets the multi-spec
        // tag. Neither of these branches calls PromotionHelper, so tv_price keeps the plain price
        // set above.
        if (item.specType == "2") {
            holder.setVisibility(R.id.tv_imgTopRight, View.VISIBLE)
            holder.setText(R.id.tv_imgTopRight, "多规格")
            holder.setVisibility(R.id.ll_promotion, View.GONE)
        } else if (item.isBind == "1") {
            tv_oldPrice.text = "¥" + item.bdPsPrice
            tv_oldPrice.visibility = View.VISIBLE
            holder.setVisibility(R.id.tv_imgTopRight, View.VISIBLE)
            holder.setText(R.id.tv_imgTopRight, "组合促销")
            holder.setVisibility(R.id.ll_promotion, View.GONE)
        } else {
            // With config "1" or "2" and a non-empty subItemNos, the row is tagged as multi-unit
            // and the strip is shown. Only config "2" attaches the strip's adapter. Under config
            // "1", the taps below open the sub-item popup instead.
            if (("1" == AppState.instance.commonSetting.itemDisplayConfig || "2" == AppState.instance.commonSetting.itemDisplayConfig) &&
                item.hasList && !CollectionUtils.instance.isListEmpty(item.subItemNos)
            ) {
                holder.setVisibility(R.id.tv_imgTopRight, View.VISIBLE)
                holder.setText(R.id.tv_imgTopRight, "多单位")
                holder.setVisibility(R.id.rcv_moreUnit, View.VISIBLE)
                if ("2" == AppState.instance.commonSetting.itemDisplayConfig) {
                    RecyclerLayouts.setHorizontalBase(activity, rcv_moreUnit)
                    rcv_moreUnit.adapter = createMoreUnitAdapter(activity, groupPosition, childPosition)
                }
            }
            // Runs after the plain price was written, so the promotion helper can overwrite
            // tv_price and fill tv_oldPrice for promoted goods.
            PromotionHelper.bindPromotionVisibility(holder, item)
            PromotionHelper.bindPrice(item, tv_price, tv_oldPrice)
        }

        // measureFlag "1" keeps decimals. Otherwise the count is truncated, so a count of 1.5 is
        // shown as 1.5 with the flag and as 1 without it.
        val tv_count = holder.getView<View>(R.id.tv_count) as TextView
        tv_count.text =
            if (item.measureFlag == "1") (item.count).toString() else item.count.toInt()
                .toString()

        // The Goods object travels serialized under "goods", inside a Bundle stored as the
        // "bundle" extra. Bundle-bound goods open the bundle detail screen; everything else opens
        // the normal goods detail.
        iv_pic.setOnClickListener { view: View? ->
            val b = Bundle()
            b.putSerializable("goods", item)
            if (item.isBind == "1") {
                val intent = Intent(activity, BDGoodsDetailAct::class.java)
                intent.putExtra("bundle", b)
                activity.startActivity(intent)
            } else {
                val intent = Intent(activity, GoodsDetailAct::class.java)
                intent.putExtra("bundle", b)
                activity.startActivity(intent)
            }
        }

        (holder.getView<View>(R.id.iv_plus) as ImageView).setOnClickListener { view: View? ->
            if ("1" == AppState.instance.commonSetting.itemDisplayConfig && item.hasList &&
                !CollectionUtils.instance.isListEmpty(
                    item.subItemNos
                )
            ) {
                // Under config "1", a multi-unit row never changes its own count here. The tap
                // opens the popup of its sub-items instead.
                loadSubItems(item, groupPosition)
            } else if (item.specType == "2") {
                loadParentItems(item, groupPosition)
            } else {
                // The price is taken before the count changes, so updateCountView can detect a
                // move between price tiers.
                val oldPrice = PromotionHelper.calcPrice(item)
                // The left operand is read before increaseCount runs. The comparison is therefore
                // between the count before the call and the value returned. When they are equal,
                // for example at a limit, nothing is redrawn and no animation plays.
                if (item.count != GoodsUtil.instance.increaseCount(item)) {
                    updateCountView(item, groupPosition, childPosition, holder, oldPrice)
                    activity.startFlyToCartAnimation(iv_pic)
                }
            }
        }

        val iv_minus = holder.getView<View>(R.id.iv_minus) as ImageView
        iv_minus.setOnClickListener { view: View? ->
            if ("1" == AppState.instance.commonSetting.itemDisplayConfig && item.hasList && !CollectionUtils.instance.isListEmpty(
                    item.subItemNos
                )
            ) {
                loadSubItems(item, groupPosition)
            } else if (item.specType == "2") {
                loadParentItems(item, groupPosition)
            } else {
                val oldPrice = PromotionHelper.calcPrice(item)
                // Same before-and-after comparison as the plus button, but a successful decrease
                // triggers no fly-to-cart animation.
                if (item.count != GoodsUtil.instance.reduceCount(item)) {
                    updateCountView(item, groupPosition, childPosition, holder, oldPrice)
                }
            }
        }

        tv_count.setOnClickListener { view: View? ->
            if ("1" == AppState.instance.commonSetting.itemDisplayConfig && item.hasList && !CollectionUtils.instance.isListEmpty(
                    item.subItemNos
                )
            ) {
                loadSubItems(item, groupPosition)
            } else if (item.specType == "2") {
                loadParentItems(item, groupPosition)
            } else {
                // The popup's second argument is 2 for decimal goods and 1 otherwise. The third
                // pre-fills the current count in the same format as tv_count.
                InputPopup(activity, object : InputPopup.IInput {
                    override fun onInput(value: String, msType: Int) {
                        // oldPrice is captured when the user confirms, not when the popup opens.
                        // Any change made between those moments counts as the starting price.
                        val oldPrice = PromotionHelper.calcPrice(item)
                        // The typed text is parsed with scaleString, and applyQuantity's result is
                        // compared with the count read just before that call.
                        val newCount = NumberFormatter.scaleString(value)
                        if (item.count != GoodsUtil.instance.applyQuantity(item, newCount)) {
                            updateCountView(item, groupPosition, childPosition, holder, oldPrice)
                        }
                    }
                }).show(
                    "请输入购买数量",
                    if (item.measureFlag == "1") 2 else 1,
                    if (item.measureFlag == "1") (item.count).toString() else item.count.toInt()
                        .toString()
                )
            }
        }
    }

    override fun onBindHeaderViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        val item = groupList[groupPosition]
        holder.setText(R.id.tv_souceName, item.sourceName)
        // goodsType "0" and "1" get their own icon and line colour. Every other value, including
        // "2", falls through to the third style.
        if (item.goodsType == "0") {
            holder.setImage(R.id.iv_groupType, R.mipmap.cart_normal)
            holder.setColor(
                R.id.v_line, ResourceUtils.getColor(
                    activity, R.color.normal
                )
            )
        } else if (item.goodsType == "1") {
            holder.setImage(R.id.iv_groupType, R.mipmap.cart_refrigeration)
            holder.setColor(
                R.id.v_line, ResourceUtils.getColor(
                    activity, R.color.coldStorage
                )
            )
        } else {
            holder.setImage(R.id.iv_groupType, R.mipmap.cart_rection)
            holder.setColor(
                R.id.v_line, ResourceUtils.getColor(
                    activity, R.color.fresh
                )
            )
        }

        holder.setText(
            R.id.tv_startMoney, NumberFormatter.formatDouble(item.startMoney)
        )
        val tv_addGoods = holder.getView<View>(R.id.tv_addGoods) as TextView
        // Supplier groups (goodsType "2") open that supplier's screen keyed by sourceNo. Any other
        // type posts the "to_goods" string event on EventBus and then finishes this activity.
        tv_addGoods.setOnClickListener { view: View? ->
            if (item.goodsType == "2") {
                val bundle = Bundle()
                bundle.putString("title", "入驻商")
                bundle.putString("supplierNo", item.sourceNo)
                activity.openActivity(SupplierAct::class.java, bundle)
            } else {
                EventBus.getDefault().post("to_goods")
                activity.finish()
            }
        }
    }

    /**
     * Groups have no footer content, so nothing is bound.
     */
    override fun onBindFooterViewHolder(holder: GoodsViewHolder, groupPosition: Int) {}

    /**
     * Fetches the sub-items of a multi-unit row and lets the user pick from them in a popup. The
     * popup's close callback redraws the whole group, so counts changed inside it become visible
     * in this list.
     */
    fun loadSubItems(item: Goods, groupPosition: Int) {
        val items = ArrayList<Goods>()
        // Each number is followed by a comma, so the sub-items A and B produce "A,B," with a
        // trailing separator.
        val buffer = StringBuffer()
        for (subItem in item.subItemNos) {
            buffer.append(subItem.itemNo)
            buffer.append(",")
        }
        val supplierUrls = SupplierUrls.instance
        val params = supplierUrls.getCommonParams()
        params.put("searchItemNos", buffer.toString())
        params.put("pageIndex", "1")
        // One page of up to 2000 results is requested, and no further pages are fetched.
        params.put("pageSize", "2000")
        ApiClient.request(
            activity, supplierUrls.itemSearchUrl(), params,
            object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showMessage(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // data is serialized back to JSON and re-read as a JSONObject, because
                        // only its itemData array is needed. A missing key or bad element throws
                        // into the catch, keeping the goods parsed so far.
                        val jsonObject =
                            JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val array = jsonObject.getJSONArray("itemData")
                        for (i in 0 until array.length()) {
                            val bean = ApiClient.gson.fromJson(
                                array.getJSONObject(i).toString(), Goods::class.java
                            )
                            // A goods entry is dropped if its status is "0", if shopStewardDisplay
                            // is "0", or if pubStatus is anything other than "0".
                            if ("0" == bean.status ||
                                "0" == bean.shopStewardDisplay || "0" != bean.pubStatus
                            ) {
                                continue
                            }
                            // Fetched goods are tagged with the logged-in branch as source and
                            // with sourceType "0" before initGoods runs.
                            bean.sourceNo = AppState.instance.admin.dbBranchNo
                            bean.sourceType = "0"
                            GoodsUtil.instance.initGoods(bean)
                            items.add(bean)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Reached even after a parse exception. Zero kept goods show the "no sub-items
                    // found" message instead of an empty popup.
                    if (CollectionUtils.instance.isListEmpty(items)) {
                        ToastUtil.showMessage("未找到子商品")
                    } else {
                        // Sorts ascending by numeric serialNo. Example: serials "2", blank and "1"
                        // end up ordered "1", "2", blank.
                        if (items.size > 1) {
                            items.sortWith(object : Comparator<Goods> {
                                override fun compare(o1: Goods, o2: Goods): Int {
                                    // 无序号的商品排在最后
                                    val serialNo1 = if (StringUtils.isBlank(
                                            o1.serialNo
                                        )
                                    ) Double.MAX_VALUE else NumberFormatter.scaleString(
                                        o1.serialNo
                                    )
                                    val serialNo2 = if (StringUtils.isBlank(
                                            o2.serialNo
                                        )
                                    ) Double.MAX_VALUE else NumberFormatter.scaleString(
                                        o2.serialNo
                                    )
                                    return compareNullable(serialNo1, serialNo2)
                                }
                            })
                        }
                        // Promotions are applied after sorting and before the list reaches the
                        // popup adapter, so the popup rows show promoted prices.
                        PromotionApplier.applyAllPromotionsToList(items)
                        val adapter: QuickAdapter<Goods, BaseViewHolder> =
                            GoodsAdapter.createGoodsAdapter(activity, 1)
                        adapter.setList(items)
                        SelectPopup<Goods>(activity, object : ISelectFinish {
                            override fun onSelectFinish() {
                                notifyGroupChanged(groupPosition)
                            }
                        }).show3(item.itemName, adapter, true)
                    }
                }
            })
    }

    /**
     * Does the same lookup, filtering, sorting and popup as loadSubItems. The only difference is
     * the query: it asks for goods whose parentItemNo is this row's itemNo, which lists the specs
     * of a multi-spec row.
     */
    fun loadParentItems(item: Goods, groupPosition: Int) {
        val items = ArrayList<Goods>()
        val supplierUrls = SupplierUrls.instance
        val params = supplierUrls.getCommonParams()
        params.put("parentItemNo", item.itemNo)
        params.put("pageIndex", "1")
        params.put("pageSize", "2000")
        ApiClient.request(
            activity, supplierUrls.itemSearchUrl(), params,
            object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showMessage(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val jsonObject =
                            JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val array = jsonObject.getJSONArray("itemData")
                        for (i in 0 until array.length()) {
                            val bean = ApiClient.gson.fromJson(
                                array.getJSONObject(i).toString(), Goods::class.java
                            )
                            if ("0" == bean.status ||
                                "0" == bean.shopStewardDisplay || "0" != bean.pubStatus
                            ) {
                                continue
                            }
                            bean.sourceNo = AppState.instance.admin.dbBranchNo
                            bean.sourceType = "0"
                            GoodsUtil.instance.initGoods(bean)
                            items.add(bean)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Shows the same "no sub-items found" message as loadSubItems when filtering
                    // or parsing leaves nothing.
                    if (CollectionUtils.instance.isListEmpty(items)) {
                        ToastUtil.showMessage("未找到子商品")
                    } else {
                        if (items.size > 1) {
                            items.sortWith(object : Comparator<Goods> {
                                override fun compare(o1: Goods, o2: Goods): Int {
                                    // 无序号的商品排在最后
                                    val serialNo1 = if (StringUtils.isBlank(
                                            o1.serialNo
                                        )
                                    ) Double.MAX_VALUE else NumberFormatter.scaleString(
                                        o1.serialNo
                                    )
                                    val serialNo2 = if (StringUtils.isBlank(
                                            o2.serialNo
                                        )
                                    ) Double.MAX_VALUE else NumberFormatter.scaleString(
                                        o2.serialNo
                                    )
                                    return compareNullable(serialNo1, serialNo2)
                                }
                            })
                        }
                        PromotionApplier.applyAllPromotionsToList(items)
                        val adapter: QuickAdapter<Goods, BaseViewHolder> =
                            GoodsAdapter.createGoodsAdapter(activity, 1)
                        adapter.setList(items)
                        SelectPopup<Goods>(activity, object : ISelectFinish {
                            override fun onSelectFinish() {
                                // Closing the spec popup redraws the whole group, so counts chosen
                                // inside it show up in this list.
                                notifyGroupChanged(groupPosition)
                            }
                        }).show3(item.itemName, adapter, true)
                    }
                }
            })
    }

    /**
     * Builds the unit strip from the row's subItemNos. item is read once, when the adapter is
     * created, so later strip taps compare against that captured goods entry.
     */
    fun createMoreUnitAdapter(
        activity: RxAppCompatActivity,
        groupPosition: Int,
        childPosition: Int
    ): QuickAdapter<Goods, BaseViewHolder> {
        val item = groupList[groupPosition].goodsList[childPosition]
        val unitList = item.subItemNos
        return object : QuickAdapter<Goods, BaseViewHolder>(
            R.layout.item_goods_moreunit, unitList
        ) {
            override fun convert(helper: BaseViewHolder, data: Goods) {
                helper.setText(R.id.tvUint, data.unit)
                // The unit matching the row's current unit gets the theme background, and every
                // other unit gets the gray one.
                if (data.unit == item.unit) {
                    helper.setBackgroundResource(
                        R.id.tvUint, R.drawable.bg_theme_round_20
                    )
                } else {
                    helper.setBackgroundResource(
                        R.id.tvUint, R.drawable.bg_gray_round_20
                    )
                }
                val tvUnit = helper.getView<TextView>(R.id.tvUint)
                // Tapping the already-selected unit does nothing. Any other unit replaces the row
                // with that unit's goods entry.
                tvUnit.setOnClickListener { v: View? ->
                    if (data.unit != item.unit) {
                        loadItemByNo(activity, data.itemNo, item, groupPosition, childPosition)
                    }
                }
            }
        }
    }

    /**
     * Replaces the goods entry at the given positions with the fetched entry for itemNo. If
     * nothing passes the filter, or parsing fails, the row stays as it was and no message is
     * shown.
     */
    fun loadItemByNo(
        activity: RxAppCompatActivity,
        itemNo: String,
        oldItem: Goods,
        groupPosition: Int,
        childPosition: Int
    ) {
        val supplierUrls = SupplierUrls.instance
        val params = supplierUrls.getCommonParams()
        params.put("searchItemNos", itemNo)
        params.put("pageIndex", "1")
        params.put("pageSize", "2000")
        ApiClient.request(activity, supplierUrls.itemSearchUrl(), params,
            object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showMessage(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val jsonObject =
                            JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val array = jsonObject.getJSONArray("itemData")
                        for (i in 0 until array.length()) {
                            val bean = ApiClient.gson.fromJson(
                                array.getJSONObject(i).toString(), Goods::class.java
                            )
                            if ("0" == bean.status ||
                                "0" == bean.shopStewardDisplay || "0" != bean.pubStatus
                            ) {
                                continue
                            }
                            bean.sourceNo = AppState.instance.admin.dbBranchNo
                            bean.sourceType = "0"
                            // The fetched goods inherit subItemNos and hasList from the row being
                            // replaced. This keeps the new row multi-unit, so the unit strip is
                            // still shown for it.
                            bean.subItemNos = oldItem.subItemNos
                            bean.hasList = oldItem.hasList
                            GoodsUtil.instance.initGoods(bean)
                            // Promotions are applied before the entry goes into groupList, so the
                            // rebind from notifyChildChanged shows promoted prices.
                            PromotionApplier.applyAllPromotions(bean)
                            // Written in place at the captured positions and followed by a
                            // single-row refresh. The surrounding rows are not rebound.
                            groupList[groupPosition].goodsList[childPosition] = bean
                            notifyChildChanged(groupPosition, childPosition)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })
    }

    /**
     * Updates one row after its count changed, without a full rebind. oldPrice must be the price
     * from before the change; comparing it with the recomputed price decides whether the group is
     * redrawn and a tip shown.
     */
    fun updateCountView(
        item: Goods,
        groupPosition: Int,
        childPosition: Int,
        holder: GoodsViewHolder,
        oldPrice: Double
    ) {
        // Refreshes the activity's cart summary first, so it reflects the new count before any
        // dialog appears.
        activity.refreshCartSummary()

        val isDecimal = item.measureFlag == "1"
        holder.setText(
            R.id.tv_count,
            if (isDecimal) item.count.toString() else item.count.toInt().toString()
        )

        if (item.count > 0) {
            holder.setVisibility(R.id.iv_minus, View.VISIBLE)
            holder.setVisibility(R.id.tv_count, View.VISIBLE)
            holder.setVisibility(R.id.tv_minSupplyQty, View.GONE)
        } else {
            holder.setVisibility(R.id.iv_minus, View.GONE)
            holder.setVisibility(R.id.tv_count, View.GONE)
            holder.setVisibility(R.id.tv_minSupplyQty, View.VISIBLE)
        }

        val newPrice = PromotionHelper.calcPrice(item)
        // Exact double comparison. Any price change rebinds the whole group, because one row's
        // tier can change the group's display.
        if (oldPrice != newPrice) {
            notifyGroupChanged(groupPosition)
            var priceTip = ""
            // Leaving the flash-sale price is silent only when the new price is the special price
            // and the flash limit exceeds the special limit. Example: old 5.0 equals
            // msPromotionPrice and new 6.0 equals the plain price, which shows the flash-sale
            // limit tip.
            if (oldPrice == item.msPromotionPrice) {
                if (newPrice == item.promotionPrice && item.msLimitedQty > item.limitedQty) {
                    priceTip = ""
                } else {
                    priceTip =
                        "购买数量超过了秒杀限购数量" + item.msLimitedQty.toInt() + ",超过数量不再享受秒杀特价"
                }
            } else if (oldPrice == item.promotionPrice) {
                // Mirrors the flash-sale case: leaving the special price is silent only when
                // moving to the flash-sale price while limitedQty is greater than msLimitedQty.
                // Otherwise the tip quotes limitedQty, truncated to an integer.
                if (newPrice == item.msPromotionPrice && item.limitedQty > item.msLimitedQty) {
                    priceTip = ""
                } else {
                    priceTip =
                        "购买数量超过了特价限购数量" + item.limitedQty.toInt() + ",超过数量不再享受特价"
                }
            } else {
                // When the old price matched neither promotion price, priceTip stays blank on
                // either side of this check.
                if (newPrice == item.price) {

                } else {

                }
            }
            // A dialog appears only for a non-blank tip, so a silent tier change shows nothing.
            if (!StringUtils.isBlank(priceTip)) {
                ConfirmDialog(activity).showDownRightSimple(priceTip, "我知道了")
            }
        }
    }
}
