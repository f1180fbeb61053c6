/*
 * Shows one cart section's goods in an expandable list, grouped by promotion sheet, with a header,
 * child rows and a footer for each group, and handles the actions on each row: select, change
 * quantity, switch promotion, delete and navigate. onBindChildViewHolder attaches the row
 * listeners, which call companion functions that take the adapter as an argument; these change the
 * Goods and then call updateItemView or the notify methods. groupList belongs to this adapter,
 * while fragment.adapter keeps a parallel list where this section sits at groupIndex, so a change
 * refreshes both adapters. The header uses the promotion caches to find the tier that the selected
 * goods reach.
 */
package cart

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
import androidx.core.content.ContextCompat
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsPromotionGroup
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.dialog.ChangeCartPromotionPopup
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_pool.GoodsPoolAct
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import grouped.ExpandableAdapter
import kotlin.jvm.internal.Ref
import org.greenrobot.eventbus.EventBus
import org.litepal.LitePal
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import toast.ToastUtil
import viewholder.GoodsViewHolder

/**
 * The groupList passed in is stored as the same list object, so deleteGoods' removals change the
 * caller's list too. groupIndex must point at this section in fragment.adapter's groupList,
 * because deletion and every parent refresh go through it.
 */
class CartAdapter(
    val fragment: CartFragment,
    private var groupList: MutableList<GoodsPromotionGroup>,
    val groupIndex: Int
) :
    ExpandableAdapter(
        fragment.hostActivity
    ) {
    /**
     * Tint for the select icon when the goods is selected, resolved once in init from the
     * baseTheme attribute.
     */
    private var themeColor: Int = 0
    /**
     * Tint for the select icon when the goods is not selected, resolved from the gray_bf
     * attribute.
     */
    private var grayColor: Int = 0

    /**
     * The handlers take the adapter as a parameter, so a listener only captures the row's data,
     * holder and positions from the bind that set it.
     */
    companion object {

        // Deselected goods are persisted as CartSelect records; selecting removes the record
        @JvmStatic
        private fun toggleSelect(
            data: Goods,
            holder: GoodsViewHolder,
            view: ImageView,
            adapter: CartAdapter,
            groupPosition: Int,
            v: View
        ) {
            // The flag is flipped first, so the icon, the tint and the stored CartSelect record
            // all follow the new state.
            data.isSelected = !data.isSelected
            if (data.isSelected) {
                holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
                view.setColorFilter(adapter.themeColor)
                // Records are matched on itemNo, sourceNo and sourceType together, so the same
                // item from two sources keeps separate selection records.
                LitePal.deleteAll(
                    CartSelect::class.java,
                    "itemNo = ? and sourceNo = ? and sourceType = ?",
                    data.itemNo,
                    data.sourceNo,
                    data.sourceType
                )
            } else {
                holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
                view.setColorFilter(adapter.grayColor)
                CartSelect().apply {
                    setValues(data)
                    save()
                }
            }
            // The header is redrawn because its buy totals count only selected goods, and the
            // section's group in the fragment's adapter is redrawn as well.
            adapter.notifyHeaderChanged(groupPosition)
            adapter.fragment.adapter!!.notifyGroupChanged(adapter.groupIndex)
        }

        /**
         * The whole Goods goes in as a Serializable under "goods", inside a Bundle under the extra
         * "bundle". Goods with isBind "1" open BDGoodsDetailAct and all other goods open
         * GoodsDetailAct.
         */
        private fun openGoodsDetail(
            data: Goods,
            adapter: CartAdapter,
            v: View
        ) {
            val bundle = Bundle()
            bundle.putSerializable("goods", data)
            if (data.isBind == "1") {
                val intent = Intent(adapter.fragment.hostActivity, BDGoodsDetailAct::class.java)
                intent.putExtra("bundle", bundle)
                adapter.fragment.hostActivity.startActivity(intent)
            } else {
                val intent = Intent(adapter.fragment.hostActivity, GoodsDetailAct::class.java)
                intent.putExtra("bundle", bundle)
                adapter.fragment.hostActivity.startActivity(intent)
            }
        }

        private fun showPromotionPicker(
            adapter: CartAdapter,
            data: Goods,
            view: View
        ) {
            // The popup reports the chosen promotion number; picking the promotion that is already
            // current changes nothing.
            val xwindow = ChangeCartPromotionPopup(adapter.fragment.hostActivity, object :
                ChangeCartPromotionPopup.SelectPromotionListener {
                override fun onPromotionSelected(promotionNo: String) {
                    if (data.currentPromotionNo != promotionNo) {
                        data.currentPromotionNo = promotionNo
                        // These calls refresh child 0 and the group at groupIndex in the
                        // fragment's adapter, not rows of this adapter.
                        adapter.fragment.adapter!!.notifyChildChanged(adapter.groupIndex, 0)
                        adapter.fragment.adapter!!.notifyGroupChanged(adapter.groupIndex)
                        // isChange is set before the goods is handed to saveChangedGoods.
                        data.isChange = true
                        GoodsUtil.saveChangedGoods(data)
                    }
                }
            })
            xwindow.show(data)
        }

        private fun increaseCount(
            data: Goods,
            adapter: CartAdapter,
            holder: GoodsViewHolder,
            groupPosition: Int,
            childPosition: Int,
            view: View
        ) {
            // Price and count are captured before the change, so updateItemView can tell whether
            // calcPrice moved and whether the count went up.
            val prevPrice = PromotionHelper.calcPrice(data)
            val prevCount = data.count
            // The left operand is read before increaseCount runs, so the count held before the
            // call is compared with the value the call returns; equal values mean no redraw.
            if (data.count != GoodsUtil.increaseCount(data)) {
                adapter.updateItemView(
                    data,
                    holder,
                    prevPrice,
                    prevCount,
                    groupPosition,
                    childPosition
                )
            }
        }


        /**
         * Same flow as increaseCount, but through GoodsUtil.reduceCount.
         */
        private fun decreaseCount(
            data: Goods,
            adapter: CartAdapter,
            holder: GoodsViewHolder,
            groupPosition: Int,
            childPosition: Int,
            view: View
        ) {
            val prevPrice = PromotionHelper.calcPrice(data)
            val prevCount = data.count
            if (data.count != GoodsUtil.reduceCount(data)) {
                adapter.updateItemView(
                    data,
                    holder,
                    prevPrice,
                    prevCount,
                    groupPosition,
                    childPosition
                )
            }
        }

        /**
         * Opens a numeric input popup for the main count and passes the parsed result through
         * applyQuantity.
         */
        private fun showQtyInput(
            adapter: CartAdapter,
            data: Goods,
            holder: GoodsViewHolder,
            groupPosition: Int,
            childPosition: Int,
            view: View
        ) {
            val xwindow = InputPopup(adapter.fragment.hostActivity, object : InputPopup.IInput {
                override fun onInput(input: String, inputType: Int) {
                    val prevPrice = PromotionHelper.calcPrice(data)
                    val prevCount = data.count
                    // The typed text is parsed as a double. updateItemView runs only when
                    // applyQuantity's result differs from the current count.
                    val inputCount = NumberFormatter.scaleString(input)
                    if (data.count != GoodsUtil.applyQuantity(data, inputCount)) {
                        adapter.updateItemView(
                            data,
                            holder,
                            prevPrice,
                            prevCount,
                            groupPosition,
                            childPosition
                        )
                    }
                }
            })
            // The popup receives a title, input mode 2 for goods with measureFlag "1" and 1
            // otherwise, and the current count as prefill. With measureFlag "1" the count keeps
            // its decimals (3.5 shows "3.5"); otherwise toInt truncates it (3.9 shows "3").
            xwindow.show(
                "请输入购买数量",
                if (data.measureFlag == "1") 2 else 1,
                if (data.measureFlag == "1") data.count.toString() else data.count.toInt().toString()
            )
        }

        /**
         * Bound to the plus button of the row's over-limit part. It changes the same total count
         * as increaseCount, so the over-limit quantity shown is always the count minus the limit.
         */
        private fun increaseOrgiCount(
            data: Goods,
            adapter: CartAdapter,
            holder: GoodsViewHolder,
            groupPosition: Int,
            childPosition: Int,
            view: View
        ) {
            val prevPrice = PromotionHelper.calcPrice(data)
            val prevCount = data.count
            if (data.count != GoodsUtil.increaseCount(data)) {
                adapter.updateItemView(
                    data,
                    holder,
                    prevPrice,
                    prevCount,
                    groupPosition,
                    childPosition
                )
            }
        }


        /**
         * Minus button of the over-limit part; it lowers the total count through reduceCount, and
         * the excess shrinks by the same step.
         */
        private fun decreaseOrgiCount(
            data: Goods,
            adapter: CartAdapter,
            holder: GoodsViewHolder,
            groupPosition: Int,
            childPosition: Int,
            view: View
        ) {
            val prevPrice = PromotionHelper.calcPrice(data)
            val prevCount = data.count
            if (data.count != GoodsUtil.reduceCount(data)) {
                adapter.updateItemView(
                    data,
                    holder,
                    prevPrice,
                    prevCount,
                    groupPosition,
                    childPosition
                )
            }
        }

        /**
         * Input popup for the over-limit part. The number typed is applied as the whole count
         * through applyQuantity, not as the excess alone.
         */
        private fun showOrgiQtyInput(
            adapter: CartAdapter,
            data: Goods,
            holder: GoodsViewHolder,
            groupPosition: Int,
            childPosition: Int,
            view: View
        ) {
            val xwindow = InputPopup(adapter.fragment.hostActivity, object : InputPopup.IInput {
                override fun onInput(input: String, inputType: Int) {
                    val prevPrice = PromotionHelper.calcPrice(data)
                    val prevCount = data.count
                    val inputCount = NumberFormatter.scaleString(input)
                    if (data.count != GoodsUtil.applyQuantity(data, inputCount)) {
                        adapter.updateItemView(
                            data,
                            holder,
                            prevPrice,
                            prevCount,
                            groupPosition,
                            childPosition
                        )
                    }
                }
            })
            xwindow.show(
                "请输入购买数量",
                if (data.measureFlag == "1") 2 else 1,
                if (data.measureFlag == "1") data.count.toString() else data.count.toInt().toString()
            )
        }

        /**
         * Removes a goods from the cart. The order of steps matters: each emptiness check runs
         * only after the removal, and the notifications follow the list changes they describe.
         */
        private fun deleteGoods(
            data: Goods,
            adapter: CartAdapter,
            groupPosition: Int,
            childPosition: Int,
            view: View
        ) {
            // The quantity is set to 0 through applyQuantity before the presenter receives the
            // delete request.
            GoodsUtil.applyQuantity(data, 0.0)
            adapter.fragment.presenter.deleteCartGoods(data)
            // The goods is removed from both lists: this adapter's promotion group and the section
            // at groupIndex in the fragment's adapter.
            adapter.groupList[groupPosition].goodsList.remove(data)
            adapter.fragment.adapter!!.groupList[adapter.groupIndex].goodsList.remove(data)
            adapter.notifyChildRemoved(groupPosition, childPosition)
            // An emptied promotion group is dropped here. Otherwise its remaining children are
            // redrawn, because rows after childPosition have moved up by one.
            if (CollectionUtils.isListEmpty(adapter.groupList[groupPosition].goodsList)) {
                adapter.groupList.removeAt(groupPosition)
                adapter.notifyGroupRemoved(groupPosition)
                adapter.notifyDataSetChanged()
            } else {
                adapter.notifyChildrenChanged(groupPosition)
            }
            // When the whole section is empty, it is removed from the fragment's adapter and
            // btn_orderCount is rewritten with the number of sections left; for example, 3
            // sections left puts 3 in the text.
            if (CollectionUtils.isListEmpty(adapter.fragment.adapter!!.groupList[adapter.groupIndex].goodsList)) {
                adapter.fragment.adapter!!.groupList.removeAt(adapter.groupIndex)
                adapter.fragment.adapter!!.notifyGroupRemoved(adapter.groupIndex)
                adapter.fragment.adapter!!.notifyDataSetChanged()
                adapter.fragment.requireView().findViewById<Button>(R.id.btn_orderCount).text =
                    "共" + adapter.fragment.adapter!!.groupList.size + "单"
            } else {
                adapter.fragment.adapter!!.notifyGroupChanged(adapter.groupIndex)
            }
            // With no sections left, the fragment switches to its empty state.
            if (CollectionUtils.isListEmpty(adapter.fragment.adapter!!.groupList)) {
                adapter.fragment.showEmpty()
            }
            adapter.fragment.updateMainBadge()
        }

        /**
         * With filterType "0", sourceType "1" opens SupplierAct with supplierNo and any other
         * source type posts "to_goods" on EventBus. Every other filterType opens GoodsPoolAct with
         * the tier, sourceType and sourceNo. The tier is read from the Ref at click time.
         */
        private fun openPoolGoods(
            promotionGoods: Ref.ObjectRef<PromotionGoods>,
            sourceType: String,
            sourceNo: String,
            adapter: CartAdapter,
            view: View
        ) {
            if (promotionGoods.element!!.filterType == "0") {
                if (sourceType == "1") {
                    val bundle = Bundle()
                    bundle.putString("supplierNo", sourceNo)
                    adapter.fragment.openActivity(SupplierAct::class.java, bundle)
                } else {
                    EventBus.getDefault().post("to_goods")
                }
            } else {
                val bundle = Bundle()
                bundle.putSerializable("promotionGoods", promotionGoods.element)
                bundle.putString("sourceType", sourceType)
                bundle.putString("sourceNo", sourceNo)
                adapter.fragment.openActivity(GoodsPoolAct::class.java, bundle)
            }

        }
    }

    /**
     * Each attribute resolves to a color resource id, which is then loaded as a color for the host
     * activity; the second lookup uses a fresh TypedValue.
     */
    init {
        var tv = TypedValue()
        fragment.hostActivity.theme.resolveAttribute(R.attr.baseTheme, tv, true)
        themeColor = ContextCompat.getColor(fragment.hostActivity, tv.resourceId)
        tv = TypedValue()
        fragment.hostActivity.theme.resolveAttribute(R.attr.gray_bf, tv, true)
        grayColor = ContextCompat.getColor(fragment.hostActivity, tv.resourceId)
    }

    override fun getGroupCount(): Int {
        return groupList.size
    }

    /**
     * Child rows come straight from each group's goodsList, so any change to that list needs a
     * matching notify call.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return groupList[groupPosition].goodsList.size
    }

    /**
     * layout_empty is inflated against parent for its layout params but not attached to it.
     */
    override fun getEmptyView(parent: ViewGroup): View {
        val view: View = LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent, false)
        return view

    }

    /**
     * Returns true for every group position.
     */
    fun isChildSelectable(groupPosition: Int): Boolean {
        return true
    }

    fun isGroupSelectable(groupPosition: Int): Boolean {
        return true
    }

    /**
     * Redraws a row after its count changed, without a full rebind. Only tv_count and tv_orgiCount
     * are written here; showing ll_orgi and hiding the plus and minus buttons is done in
     * onBindChildViewHolder.
     */
    fun updateItemView(
        item: Goods,
        holder: GoodsViewHolder,
        prevPrice: Double,
        prevCount: Double,
        groupPosition: Int,
        childPosition: Int
    ) {
        val currentPromotionNo = item.currentPromotionNo
        // The over-limit case applies when the current promotion number contains MS, SD or FS, the
        // matching limit is positive and the count is above it. Example: SD with limitedQty 5 and
        // count 7 shows 5 and 2. With limitedQty 0, tv_count shows all 7.
        if (currentPromotionNo.contains("MS") && item.msLimitedQty > 0 && item.count > item.msLimitedQty
            || item.currentPromotionNo.contains("SD") && item.limitedQty > 0 && item.count > item.limitedQty
            || item.currentPromotionNo.contains("FS") && item.limitedQty > 0 && item.count > item.limitedQty
        ) {
            // MS promotions use msLimitedQty; SD and FS share limitedQty.
            val limitedQty = if (item.currentPromotionNo.contains("MS")) {
                item.msLimitedQty
            } else {
                item.limitedQty
            }
            holder.setText(
                R.id.tv_count,
                if (item.measureFlag == "1") limitedQty.toString() else limitedQty.toInt().toString()
            )
            holder.setText(
                R.id.tv_orgiCount,
                if (item.measureFlag == "1") (item.count - limitedQty).toString() else (item.count - limitedQty).toInt()
                    .toString()
            )
            // The toast fires only on an increase that leaves the excess exactly equal to
            // supplySpec. For example, a limit of 5 and supplySpec 1, going from 5 to 6, gives an
            // excess of 1 and shows it.
            if (item.count > prevCount && item.count - limitedQty == item.supplySpec) {
                ToastUtil.show("超过限购数量按原价购买")
            }
        } else {
            holder.setText(
                R.id.tv_count,
                if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString()
            )
        }
        // If calcPrice differs from its value before the change, the row and the group's children
        // are redrawn. Otherwise only the header is redrawn, since its totals still depend on the
        // counts.
        if (prevPrice != PromotionHelper.calcPrice(item)) {
            notifyItemChanged(childPosition)
            notifyChildrenChanged(groupPosition)
        } else {
            notifyHeaderChanged(groupPosition)
        }
        // Every count change updates the main badge and redraws this section in the fragment's
        // adapter, whatever the price outcome.
        fragment.updateMainBadge()
        fragment.adapter!!.notifyGroupChanged(groupIndex)
    }

    /**
     * Binds one goods row and sets all of its listeners again on each bind, so each listener
     * captures this bind's data, holder and positions.
     */
    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(holder: GoodsViewHolder, groupPosition: Int, childPosition: Int) {
        val data = groupList[groupPosition].goodsList[childPosition] as Goods
        val ll_select = holder.get<LinearLayout>(R.id.ll_select)
        holder.setVisible(R.id.ll_select, View.VISIBLE)
        val iv_select = holder.get<ImageView>(R.id.iv_select)
        if (data.isSelected) {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_on)
            iv_select.setColorFilter(themeColor)
        } else {
            holder.setImageResource(R.id.iv_select, R.mipmap.check_off)
            iv_select.setColorFilter(grayColor)
        }
        // The shown name is appNote followed directly by itemName, with no separator.
        holder.setText(R.id.tv_itemName, data.appNote + data.itemName)
        holder.setText(R.id.tv_unit, "/" + data.unit)
        holder.setText(R.id.tv_itemSize, data.itemSize)
        holder.setText(R.id.tv_price, data.price.toString())
        val iv_pic = holder.get<ImageView>(R.id.iv_pic)
        GoodsItemBinder.loadGoodsPicture(fragment.hostActivity, iv_pic, data)
        val tv_enReturnGoods = holder.get<TextView>(R.id.tv_enReturnGoods)
        GoodsItemBinder.hideReturnTag(tv_enReturnGoods, data)
        val tagProhibited = holder.get<TextView>(R.id.tv_isProhibit)
        GoodsItemBinder.bindProhibitTag(tagProhibited, data)
        val tv_stock = holder.get<TextView>(R.id.tv_stockType)
        GoodsItemBinder.bindStockType(fragment.hostActivity, tv_stock, data)
        val llProductionDate = holder.get<LinearLayout>(R.id.ll_productionDate)
        val tvProductionDate = holder.get<TextView>(R.id.tv_productionDate)
        GoodsItemBinder.bindProductionDate(data, llProductionDate, tvProductionDate)
        val tv_stockQty = holder.get<TextView>(R.id.tv_stockQty)
        GoodsItemBinder.bindStockQty(data, tv_stockQty)
        val tv_price_current = holder.get<TextView>(R.id.tv_price)
        val tv_price_old = holder.get<TextView>(R.id.tv_oldPrice)
        // The old price is drawn struck through and hidden by default. It is shown again below for
        // goods with reward points or for bound goods.
        tv_price_old.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
        tv_price_old.visibility = View.GONE
        // A positive rewardPoint shows the old price and the tv_jf_bd tag; the bound-goods branch
        // below then overwrites the tag text.
        if (data.rewardPoint > 0) {
            tv_price_old.visibility = View.VISIBLE
            holder.setVisible(R.id.tv_jf_bd, View.VISIBLE)
            holder.setText(R.id.tv_jf_bd, "积分")
        }
        // Bound goods show bdPsPrice as the old price and hide both promotion views, so they offer
        // no promotion switch. PromotionHelper.bindPrice is not called for them.
        if (data.isBind == "1") {
            tv_price_old.text = "¥" + data.bdPsPrice
            tv_price_old.visibility = View.VISIBLE
            holder.setVisible(R.id.tv_jf_bd, View.VISIBLE)
            holder.setText(R.id.tv_jf_bd, "组合促销")
            holder.setVisible(R.id.tv_currentPromotion, View.GONE)
            holder.setVisible(R.id.tv_changePromotion, View.GONE)
        } else {
            if (data.isBind != "1") {
                // Visibility is set for both outcomes, so no tag state from an earlier bind of
                // this holder stays in place.
                holder.setVisible(R.id.tv_jf_bd, if (data.rewardPoint > 0) View.VISIBLE else View.GONE)
                val tv_currentPromotion = holder.get<TextView>(R.id.tv_currentPromotion)
                val tv_change = holder.get<TextView>(R.id.tv_changePromotion)
                PromotionHelper.bindPromotionLabel(data, tv_currentPromotion, tv_change)
                PromotionHelper.bindPrice(data, tv_price_current, tv_price_old)
            }
        }
        val tv_count = holder.get<TextView>(R.id.tv_count)
        val tv_orgiCount = holder.get<TextView>(R.id.tv_orgiCount)
        ll_select.setOnClickListener { view -> toggleSelect(data, holder, iv_select, this, groupPosition, view) }
        iv_pic.setOnClickListener{view ->openGoodsDetail(data,this,view) }
        holder.get<TextView>(R.id.tv_changePromotion).setOnClickListener{view ->showPromotionPicker(this,data,view) }
        // Same over-limit test as in updateItemView. When it holds, the row splits into a limited
        // part, with tv_count showing the limit, and ll_orgi, which has its own price, unit, count
        // and controls; the main plus and minus become invisible.
        if (data.currentPromotionNo.contains("MS") && data.msLimitedQty > 0 && data.count > data.msLimitedQty
            || data.currentPromotionNo.contains("SD") && data.limitedQty > 0 && data.count > data.limitedQty
            || data.currentPromotionNo.contains("FS") && data.limitedQty > 0 && data.count > data.limitedQty
        ) {
            holder.setVisible(R.id.iv_minus, View.INVISIBLE)
            holder.setVisible(R.id.iv_plus, View.INVISIBLE)
            holder.setVisible(R.id.ll_orgi, View.VISIBLE)
            holder.setText(R.id.tv_orgiPrice, data.price.toString())
            holder.setText(R.id.tv_orgiUnit, "/" + data.unit)
            val limitedQty = if (data.currentPromotionNo.contains("MS")) {
                data.msLimitedQty
            } else {
                data.limitedQty
            }
            tv_count.text =
                if (data.measureFlag == "1") limitedQty.toString() else limitedQty.toInt()
                    .toString()
            tv_orgiCount.text =
                if (data.measureFlag == "1") (data.count - limitedQty).toString() else (data.count - limitedQty).toInt()
                    .toString()
            // The over-limit listeners are set only in this branch, so ll_orgi's controls act only
            // while that part is shown.
            holder.get<ImageView>(R.id.iv_orgiPlus).setOnClickListener { view ->
                increaseOrgiCount(
                    data,
                    this,
                    holder,
                    groupPosition,
                    childPosition,
                    view
                )
            }
            holder.get<ImageView>(R.id.iv_orgiMinus).setOnClickListener{view ->decreaseOrgiCount(data,this,holder,groupPosition,childPosition,view) }
            tv_orgiCount.setOnClickListener { view -> showOrgiQtyInput(this, data, holder, groupPosition, childPosition, view) }
        } else {
            holder.setVisible(R.id.iv_minus, View.VISIBLE)
            holder.setVisible(R.id.iv_plus, View.VISIBLE)
            holder.setVisible(R.id.ll_orgi, View.GONE)
            tv_count.text =
                if (data.measureFlag == "1") data.count.toString() else data.count.toInt()
                    .toString()
        }
        // The main plus, minus and count listeners are set in both branches, including while those
        // buttons are invisible.
        holder.get<ImageView>(R.id.iv_plus).setOnClickListener{view ->increaseCount(data,this,holder,groupPosition,childPosition,view) }
        holder.get<ImageView>(R.id.iv_minus).setOnClickListener{view ->decreaseCount(data,this,holder,groupPosition,childPosition,view) }
        tv_count.setOnClickListener {view ->showQtyInput(this, data, holder, groupPosition, childPosition, view) }
        holder.get<TextView>(R.id.tv_delete)
            .setOnClickListener{view ->deleteGoods(data,this,groupPosition,childPosition,view) }
    }

    /**
     * The footer reuses the header layout, hides its promotion block and shows v_promotionBottom
     * for every group except the last.
     */
    override fun onBindFooterViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        holder.setVisible(R.id.ll_promotionTop, View.GONE)
        if (groupPosition == (groupList.size - 1)) {
            holder.setVisible(R.id.v_promotionBottom, View.GONE)
        } else {
            holder.setVisible(R.id.v_promotionBottom, View.VISIBLE)
        }
    }

    /**
     * Collects the tiers of this group's sheet, picks the tier that the selected goods reach and
     * shows its name, explanation, end date and progress text. SZ, BF and MJ tiers are ranked by
     * reachVal against the selected value; BG and MQ tiers by buyQty against the selected count.
     * sourceType "1" reads per-source maps from PromotionCache2 keyed by sourceNo; other types
     * read PromotionCache.
     */
    override fun onBindHeaderViewHolder(holder: GoodsViewHolder, groupPosition: Int) {
        val sheet_no = groupList[groupPosition].promotionSheetNo
        val sourceNo = groupList[groupPosition].sourceNo
        val sourceType = groupList[groupPosition].sourceType
        var promotionGoodsList = ArrayList<PromotionGoods>()
        // The checks run in order, so a sheet number that contains more than one code is handled
        // by the first branch that matches.
        if (sheet_no.contains("SZ")) {
            val rszGoods: ArrayList<PromotionGoods>?
            if (sourceType == "1") {
                // Only tiers whose sheetNo equals this group's sheet are kept. They are then
                // sorted ascending by reachVal, so the tier scan below walks upward.
                rszGoods =
                    PromotionCache2.getRszGoods()[sourceNo]?.filter { it.sheetNo == sheet_no } as ArrayList<PromotionGoods>?
            } else {
                rszGoods =
                    PromotionCache.szGoods.filter { it.sheetNo == sheet_no } as ArrayList<PromotionGoods>?
            }
            if (!CollectionUtils.isListEmpty(rszGoods)) {
                promotionGoodsList.addAll(rszGoods!!)
                if (promotionGoodsList.size > 1) {
                    promotionGoodsList.sortWith(SzReachComparator<PromotionGoods>())
                }
            }
        } else if (sheet_no.contains("BF")) {
            val rbfGoods: ArrayList<PromotionGoods>?
            if (sourceType == "1") {
                rbfGoods =
                    PromotionCache2.getBfGoods()[sourceNo]?.filter { it.sheetNo == sheet_no } as ArrayList<PromotionGoods>?
            } else {
                rbfGoods =
                    PromotionCache.bfGoods.filter { it.sheetNo == sheet_no } as ArrayList<PromotionGoods>?
            }
            if (!CollectionUtils.isListEmpty(rbfGoods)) {
                promotionGoodsList.addAll(rbfGoods!!)
                if (promotionGoodsList.size > 1) {
                    promotionGoodsList.sortWith(BfReachComparator<PromotionGoods>())
                }
            }
        } else if (sheet_no.contains("BG")) {
            if (sourceType == "1") {
                val map = PromotionCache2.getBgGoodsMap()[sourceNo]
                if (map != null) {
                    // Map keys are ignored; every value whose sheetNo equals sheet_no is added.
                    for ((_, value) in map) {
                        if (sheet_no == value.sheetNo) {
                            promotionGoodsList.add(value)
                        }
                    }
                }
            } else {
                for ((_, value) in PromotionCache.promotionGoodsById) {
                    if (sheet_no == value.sheetNo) {
                        promotionGoodsList.add(value)
                    }
                }
            }
            // BG tiers are sorted ascending by buyQty for the count-based scan.
            if (promotionGoodsList.size > 1) {
                promotionGoodsList.sortWith(BgBuyQtyComparator<PromotionGoods>())
            }
        } else if (sheet_no.contains("MJ")) {
            val rmjGoods: ArrayList<PromotionGoods>?
            if (sourceType == "1") {
                rmjGoods =
                    PromotionCache2.getRmjGoods()[sourceNo]?.filter { it.sheetNo == sheet_no } as ArrayList<PromotionGoods>?
            } else {
                rmjGoods =
                    PromotionCache.mjGoods.filter { it.sheetNo == sheet_no } as ArrayList<PromotionGoods>?
            }
            if (!CollectionUtils.isListEmpty(rmjGoods)) {
                promotionGoodsList.addAll(rmjGoods!!)
                if (promotionGoodsList.size > 1) {
                    promotionGoodsList.sortWith(MjReachComparator<PromotionGoods>())
                }
            }
        } else if (sheet_no.contains("MQ")) {
            if (sourceType == "1") {
                val map = PromotionCache2.getMjGoodsMap()[sourceNo]
                if (map != null) {
                    for ((_, value) in map) {
                        if (sheet_no == value.sheetNo) {
                            promotionGoodsList.add(value)
                        }
                    }
                }
            } else {
                // MQ tiers for other source types come from PromotionCache.mqGoodsById, filtered
                // by sheetNo in the same way.
                for ((_, value) in PromotionCache.mqGoodsById) {
                    if (sheet_no == value.sheetNo) {
                        promotionGoodsList.add(value)
                    }
                }
            }
            if (promotionGoodsList.size > 1) {
                promotionGoodsList.sortWith(MqBuyQtyComparator<PromotionGoods>())
            }
        }
        // Headers always hide v_promotionBottom. With no tiers, the promotion block is hidden and
        // nothing else is bound.
        holder.setVisible(R.id.v_promotionBottom, View.GONE)
        if (CollectionUtils.isListEmpty(promotionGoodsList)) {
            holder.setVisible(R.id.ll_promotionTop, View.GONE)
            return
        } else {
            holder.setVisible(R.id.ll_promotionTop, View.VISIBLE)
        }
        // Only selected goods count toward the totals, so selecting or deselecting a row can
        // change the tier shown.
        var buyCount = 0.0
        groupList[groupPosition].goodsList.forEach { goods ->
            if (goods.isSelected) {
                buyCount += goods.count
            }
        }
        // buyVal adds count times price through multiplyDouble for selected rows; unselected rows
        // add 0.
        var buyVal = 0.0
        groupList[groupPosition].goodsList.forEach { goods ->
            val value = if (goods.isSelected) NumberFormatter.multiplyDouble(goods.count, goods.price) else 0.0
            buyVal += value
        }
        val finalSourceNo: String = sourceNo
        val finalSourceType: String = sourceType
        // Starts at the first, lowest tier. It is held in a Ref so the pool-goods listener reads
        // the tier chosen here.
        val finalData = Ref.ObjectRef<PromotionGoods>()
        finalData.element = promotionGoodsList.first()
        if (sheet_no.contains("SZ") || sheet_no.contains("BF") || sheet_no.contains("MJ")) {
            var nextData: PromotionGoods? = null
            if (promotionGoodsList.size > 1) {
                // Chooses the tier whose reachVal is at most buyVal while the next tier's reachVal
                // is above it, and keeps that next tier. With tiers 100, 200 and 300: buyVal 250
                // picks 200 with 50 left to reach 300; buyVal 80 matches none, so the first tier
                // stays and 20 more is asked.
                for (i in promotionGoodsList.indices) {
                    val next = if (i + 1 < promotionGoodsList.size) promotionGoodsList[i + 1] else null
                    if (promotionGoodsList[i].reachVal <= buyVal && (next == null || next.reachVal > buyVal)) {
                        finalData.element = promotionGoodsList[i]
                        nextData = next
                    }
                }
            }
            // Without a next tier, either the top tier is reached or no tier is. A single-tier
            // list always lands here, and reach is only shown when it is positive.
            if (nextData == null) {
                val reach = NumberFormatter.formatDouble(finalData.element!!.reachVal - buyVal)
                if (finalData.element!!.reachVal <= buyVal) {
                    holder.setText(R.id.tv_nextLevel, "已满足当前条件")
                } else {
                    holder.setText(
                        R.id.tv_nextLevel,
                        "再买" + reach + "元满足当前条件"
                    )
                }
            } else {
                holder.setText(
                    R.id.tv_nextLevel,
                    "已满足当前条件，再买" + NumberFormatter.formatDouble(
                        nextData.reachVal - buyVal
                    ) + "元可享受" + nextData.explain
                )
            }
        } else if (sheet_no.contains("BG") || sheet_no.contains("MQ")) {
            var nextData: PromotionGoods? = null
            if (promotionGoodsList.size > 1) {
                for (i in promotionGoodsList.indices) {
                    val next = if (i + 1 < promotionGoodsList.size) promotionGoodsList[i + 1] else null
                    // Same scan using buyQty and buyCount. The remaining count is truncated by
                    // toInt: buyQty 5 with buyCount 3.5 shows 1.
                    if (promotionGoodsList[i].buyQty <= buyCount && (next == null || next.buyQty > buyCount)) {
                        finalData.element = promotionGoodsList[i]
                        nextData = next
                    }
                }
            }
            if (nextData == null) {
                if (finalData.element!!.buyQty <= buyCount) {
                    holder.setText(R.id.tv_nextLevel, "已满足当前条件")
                } else {
                    holder.setText(
                        R.id.tv_nextLevel,
                        "再买" + (finalData.element!!.buyQty - buyCount).toInt() + "个满足当前条件"
                    )
                }
            } else {
                holder.setText(
                    R.id.tv_nextLevel,
                    "已满足当前条件，再买" + (nextData.buyQty - buyCount).toInt() + "个可享受" + nextData.explain
                )
            }
        }
        // The chosen tier's filterType selects a range label: "1", "2" and "3" each have their own
        // label, and any other value gets the store-wide label.
        val type: String = finalData.element!!.filterType
        val promotionRange = when (type) {
            "1" -> "类别"
            "2" -> "品牌"
            "3" -> "商品"
            else -> {
                "全场"
            }
        }
        // The range label is joined with a suffix chosen by sheet kind; MJ and MQ use the same
        // suffix.
        if (sheet_no.contains("SZ")) {
            holder.setText(R.id.tv_promotionName, promotionRange + "首赠")
        } else if (sheet_no.contains("BF")) {
            holder.setText(R.id.tv_promotionName, promotionRange + "满赠")
        } else if (sheet_no.contains("BG")) {
            holder.setText(R.id.tv_promotionName, promotionRange + "买赠")
        } else if (sheet_no.contains("MJ")) {
            holder.setText(R.id.tv_promotionName, promotionRange + "满减")
        } else if (sheet_no.contains("MQ")) {
            holder.setText(R.id.tv_promotionName, promotionRange + "满减")
        }
        holder.setText(R.id.tv_promotionExplain, finalData.element!!.explain)
        // endDate passes through DateUtils.getBeforeDot before it is shown.
        holder.setText(R.id.tv_endDate, DateUtils.getBeforeDot(finalData.element!!.endDate))
        // finalSourceNo and finalSourceType are passed with the tier Ref, so a click opens the
        // pool for this group's source.
        holder.get<TextView>(R.id.tv_poolGoods)
            .setOnClickListener { view -> openPoolGoods(finalData, finalSourceType, finalSourceNo, this, view) }
    }

    override fun getChildLayout(groupPosition: Int): Int {
        return R.layout.item_newcart_goods
    }

    override fun getHeaderLayout(groupPosition: Int): Int {
        return R.layout.item_newcart_group_promotion
    }

    /**
     * Uses the same layout as the header; onBindFooterViewHolder hides the parts the footer does
     * not use.
     */
    override fun getFooterLayout(groupPosition: Int): Int {
        return R.layout.item_newcart_group_promotion
    }

    /**
     * Casts both elements to PromotionGoods and orders them ascending by reachVal, which the
     * header's tier scan depends on.
     */
    class SzReachComparator<T> : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as PromotionGoods).reachVal, (o2 as PromotionGoods).reachVal)
        }
    }

    /**
     * Ascending reachVal order for BF tiers.
     */
    class BfReachComparator<T> : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as PromotionGoods).reachVal, (o2 as PromotionGoods).reachVal)
        }
    }

    /**
     * Casts to PromotionGoods and orders ascending by buyQty for the count-based tier scan.
     */
    class BgBuyQtyComparator<T> : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as PromotionGoods).buyQty, (o2 as PromotionGoods).buyQty)
        }
    }

    /**
     * Ascending reachVal order for MJ tiers.
     */
    class MjReachComparator<T> : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as PromotionGoods).reachVal, (o2 as PromotionGoods).reachVal)
        }
    }

    /**
     * Ascending buyQty order for MQ tiers.
     */
    class MqBuyQtyComparator<T> : Comparator<Any> {
        override fun compare(o1: Any, o2: Any): Int {
            return compareValues((o1 as PromotionGoods).buyQty, (o2 as PromotionGoods).buyQty)
        }
    }
}
