/*
 * Renders one order's cart goods as expandable groups, where each group is the goods under one
 * promotion sheet. Every group gets a header showing how close the selected goods are to the
 * sheet's next tier, and a footer that only draws a divider. Child rows show goods info, selection
 * and quantity steppers. Their click handlers change selection (kept in the LitePal CartSelect
 * table), quantity (through GoodsUtil), promotion, or delete the row. After each change the code
 * notifies both this adapter and the fragment's outer adapter at groupIndex, and usually calls
 * fragment.notifyMainAct(). Headers recompute their totals on every bind, so refreshing a header
 * is what updates its tier text.
 */
package cart2

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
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
import compat.ResourceUtils
import org.greenrobot.eventbus.EventBus
import grouped.ExpandableAdapter
import org.litepal.LitePal
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import toast.ToastUtil
import viewholder.GoodsViewHolder

/**
 * 购物车二级列表适配器
 */
class CartGroupAdapter(var fragment: CartNewAllFragment, var groupList:MutableList<GoodsPromotionGroup>,var groupIndex:Int) : ExpandableAdapter(fragment.hostActivity){

    /**
     * Tint for the check icon of selected goods; resolved once in init from the theme.
     */
    var selectedColor : Int // 选中颜色
    /**
     * Tint for the check icon of unselected goods; resolved once in init from the theme.
     */
    var unselectedColor : Int // 未选中的颜色

    /**
     * Each theme attribute is resolved to a resource id and then to a color, so the host
     * activity's theme must define baseTheme and gray_bf.
     */
    init {
        // 选中颜色   使用XML适配
        val outValue =TypedValue();
        fragment.hostActivity.theme.resolveAttribute(R.attr.baseTheme,outValue,true);
        selectedColor = ResourceUtils.getColor(fragment.hostActivity,outValue.resourceId)
        // 非选中颜色    使用XML适配
        val outValue2 =TypedValue();
        fragment.hostActivity.theme.resolveAttribute(R.attr.gray_bf,outValue2,true);
        unselectedColor = ResourceUtils.getColor(fragment.hostActivity,outValue2.resourceId)
    }


    /**
     * One group per promotion group of this order.
     */
    override fun getGroupCount(): Int {
        return groupList.size
    }

    /**
     * Child count is only the goods; header and footer rows come on top, since hasHeader and
     * hasFooter are true for every group.
     */
    override fun getChildrenCount(i: Int): Int {
        return groupList[i].goodsList.size
    }

    /**
     * Every child row, whatever the group, uses the same goods item layout.
     */
    override fun getChildLayout(i: Int): Int {
        return R.layout.item_newcart_goods
    }

    /**
     * 是否显示头部
     */
    override fun hasHeader(i: Int): Boolean {
        // Headers are always requested; onBindHeaderViewHolder hides their content when the sheet
        // has no matching promotion goods.
        return true
    }

    override fun getEmptyView(parent: ViewGroup): View {
        // Inflated with attachToRoot false, so parent only supplies layout params.
        val view =LayoutInflater.from(mContext).inflate(R.layout.layout_empty, parent,false);

        return view;
    }

    /**
     * 是否显示底部实体
     */
    override fun hasFooter(i: Int): Boolean {
        // Footers are always requested; they only toggle the divider between groups.
        return true;
    }
    /**
     * Header and footer share one layout; each bind method shows or hides its own part.
     */
    override fun getHeaderLayout(i: Int): Int {
        return R.layout.item_newcart_group_promotion
    }

    /**
     * Same layout as the header; onBindFooterViewHolder hides the top block so only the bottom
     * divider can show.
     */
    override fun getFooterLayout(i: Int): Int {
        return R.layout.item_newcart_group_promotion
    }

    /**
     * 子项点击选中
     */
    fun onSelectClick(item:Goods,holder: GoodsViewHolder,view: ImageView,adapter: CartGroupAdapter,groupPos:Int,v:View){
        // The flag is flipped first, and the branch below acts on the new state.
        item.isSelected = !item.isSelected;

        // The table stores deselected goods, keyed by itemNo, sourceNo and sourceType. Selecting
        // deletes the matching rows, and deselecting saves a row built from the goods.
        if (item.isSelected){
            //选中
            holder.setImageResource(R.id.iv_select,R.mipmap.check_on);
            view.setColorFilter(selectedColor);
            // 删除SQLite中的数据
            LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", item.itemNo, item.sourceNo, item.sourceType);
        }else{
            //未选中
            holder.setImageResource(R.id.iv_select,R.mipmap.check_off);
            view.setColorFilter(unselectedColor);
            //向SQLite存储数据
            val cartSelect = CartSelect();
            cartSelect.setValues(item);
            cartSelect.save();
        }

        // The header totals count only selected goods, so it must be rebound after a toggle.
        adapter.notifyHeaderChanged(groupPos);
        // The outer adapter's group for this order is refreshed too; fragment.adapter must already
        // be set or the !! throws.
        fragment.adapter!!.notifyGroupChanged(groupIndex);
    }

    /**
     *  打开详情
     */
    fun openGoodsDetail(item: Goods,adapter: CartGroupAdapter,v:View){
        // The receiver gets the goods serialized under "goods" inside a Bundle extra named
        // "bundle", so detail screens must read that nesting.
        val bundle = Bundle()
        bundle.putSerializable("goods", item)
        // Bundled goods ("1") open the bundled detail screen; all other values open the normal
        // detail screen.
        if(item.isBind == "1"){
            val intent1 = Intent(adapter?.getAdapterFragment()?.getHostActivity(), BDGoodsDetailAct::class.java)
            intent1.putExtra("bundle", bundle)
            adapter?.getAdapterFragment()?.getHostActivity()?.startActivity(intent1)
        }else{
            val intent = Intent(adapter?.getAdapterFragment()?.getHostActivity(), GoodsDetailAct::class.java)
            intent.putExtra("bundle", bundle)
            adapter?.getAdapterFragment()?.getHostActivity()?.startActivity(intent)
        }
    }

    /**
     *  原价，显示 加号点击事件，检查是否达到上限
     */
    fun onPlusClickCheck(item:  Goods,adapter: CartGroupAdapter,holder: GoodsViewHolder,groupPos:Int,childPos:Int,v:View){
        // Price and count are captured before the change so updateItemCount can tell whether
        // pricing or direction changed.
        val old = PromotionHelper.calcPrice(item)
        val oldCount = item.count
        // The left side is read before the call, so this compares the old count with the returned
        // one; equal means the step was refused and nothing is refreshed.
        if (item.count == GoodsUtil.increaseCount(item)) {
            return
        }
        // Only reached when the count really changed.
        adapter.updateItemCount(item,holder,old,oldCount,groupPos,childPos)
    }

    /**
     *  原价，显示 减号点击事件，检查是否达到下限
     */
    fun onOrgiMinusClick(item: Goods,adapter: CartGroupAdapter,holder: GoodsViewHolder,groupPos:Int,childPos:Int,v:View){
        // Same flow as onPlusClickCheck, but stepping down through reduceCount.
        val old = PromotionHelper.calcPrice(item)
        val oldCount = item.count
        // Equal values mean the lower bound kept the count unchanged, so no refresh.
        if (item.count == GoodsUtil.reduceCount(item)) {
            return
        }
        adapter.updateItemCount(item,holder,old,oldCount,groupPos,childPos)
    }

    /**
     * 显示原价数量输入框
     */
    fun showInputCountPopup(adapter: CartGroupAdapter,b: Goods,holder: GoodsViewHolder,groupPos:Int,childPos:Int,v:View) {

        // The popup callback runs after the user confirms, so price and count are captured there,
        // not when the popup opens.
        val input = InputPopup(adapter.getAdapterFragment().getHostActivity(), object : InputPopup.IInput {
            override fun onInput(text: String, goodsCount: Int) {
                // Taken inside the callback so it reflects the goods at the moment of input.
                val old = PromotionHelper.calcPrice(b)
                val oldCount = b!!.count
                // The typed text is converted with NumberFormatter.scaleString before
                // GoodsUtil.applyQuantity applies it.
                val num = NumberFormatter.scaleString(text)
                // If applyQuantity returns the current count, nothing changed and the row is left
                // as is.
                if (b.count == GoodsUtil.applyQuantity(b, num)) {
                    return
                }
                adapter.updateItemCount(b,holder,old,oldCount,groupPos,childPos)
            }
        })
        // Goods with measureFlag "1" prefill their count as a Double string such as "2.5"; others
        // are truncated with toInt, so 2.5 shows as "2".
        input.show("请输入购买数量", if (b?.measureFlag == "1") 2 else 1, if (b?.measureFlag == "1") b.count.toString() else b.count.toInt().toString())
    }

    /**
     * 显示活动选择弹窗
     */
    fun showChangePromotionPopup(adapter: CartGroupAdapter,a:Goods,v:View) {

        // Opened from the change-promotion label; the listener fires with the promotion number the
        // user picked.
        val popup = ChangeCartPromotionPopup(adapter.getAdapterFragment().getHostActivity(),
            object : ChangeCartPromotionPopup.SelectPromotionListener {
                override fun onPromotionSelected(selectPromotionNo: String) {
                    // Choosing the promotion already in use does nothing, so no save or refresh
                    // happens.
                    if (a.currentPromotionNo == selectPromotionNo) {
                        return
                    }
                    // The new promotion is set on the goods before any refresh, so the rebinds
                    // read it.
                    a.currentPromotionNo = selectPromotionNo
                    // Refreshes the outer adapter at child 0 and then the whole group for this
                    // order.
                    adapter.getAdapterFragment().adapter!!.notifyChildChanged(adapter.groupIndex,0)
                    adapter.getAdapterFragment().adapter!!.notifyGroupChanged(adapter.groupIndex)
                    // Marked as changed and handed to GoodsUtil.saveChangedGoods so the choice is
                    // recorded beyond this list.
                    a.isChange = true;
                    GoodsUtil.saveChangedGoods(a);
                }
            })
        popup.show(a)
    }

    /**
     * 步进器 增加 点击事件
     */
    fun onPlusClick(item:  Goods,adapter: CartGroupAdapter,holder: GoodsViewHolder,groupPos:Int,childPos:Int,v:View){
        // Same capture, check and update sequence as onPlusClickCheck, used by the normal stepper.
        val old = PromotionHelper.calcPrice(item)
        val oldCount = item.count
        // A refused step returns the same count, so nothing is refreshed.
        if (item.count == GoodsUtil.increaseCount(item)) {
            return
        }
        adapter.updateItemCount(item,holder,old,oldCount,groupPos,childPos)
    }

    /**
     * 步进器 减少 点击事件
     */
    fun onMinusClick(item:  Goods,adapter: CartGroupAdapter,holder: GoodsViewHolder,groupPos:Int,childPos:Int,v:View){
        // Stepper decrement; mirrors onOrgiMinusClick.
        val old = PromotionHelper.calcPrice(item)
        val oldCount = item.count
        // Equal counts mean the lower bound was reached, so nothing is refreshed.
        if (item.count == GoodsUtil.reduceCount(item)) {
            return
        }
        adapter.updateItemCount(item,holder,old,oldCount,groupPos,childPos)
    }

    /**
     * 显示输入框 弹窗
     */
    fun  showInputCountPopupForItem(adapter: CartGroupAdapter,a : Goods,c:GoodsViewHolder,d:Int,e:Int,v:View) {
        // Same flow as showInputCountPopup, bound to the main count text instead of the
        // original-price count.
        val input = InputPopup(adapter.getAdapterFragment().getHostActivity(), object : InputPopup.IInput {
            override fun onInput(text: String, goodsCount: Int) {
                val old = PromotionHelper.calcPrice(a)
                val oldCount = a.count
                val num = NumberFormatter.scaleString(text)
                // No refresh when the entered value leaves the count as it was.
                if (a.count == GoodsUtil.applyQuantity(a, num)) {
                    return
                }
                adapter.updateItemCount(a,c,old,oldCount,d,e)
            }
        })
        // Prefill follows measureFlag: "1" keeps decimals, others are truncated to whole numbers.
        input.show("请输入购买数量", if (a.measureFlag == "1") 2 else 1, if (a.measureFlag == "1") a.count.toString() else a.count.toInt().toString())
    }

    /**
     * 子项删除事件
     */
    fun onDeleteClick(item:Goods,adapter: CartGroupAdapter,groupPos:Int,childPos:Int,v:View){
        // The quantity is zeroed through GoodsUtil before the presenter deletes the goods.
        GoodsUtil.applyQuantity(item, 0.0)
        adapter.getAdapterFragment().presenter.deleteCartGoods(item)
        // The goods are removed by equality from this adapter's group and from the outer adapter's
        // group for this order.
        adapter.groupList[groupPos].goodsList.remove(item)
        adapter.getAdapterFragment().adapter!!.getGroups()[adapter.groupIndex].goodsList.remove(item)
        // The child removal is notified before any group-level checks, while groupPos and childPos
        // still point at the old layout.
        adapter.notifyChildRemoved(groupPos,childPos)
        // A group left without goods is removed entirely. Later groups then shift, so the whole
        // data set is refreshed.
        if (CollectionUtils.isListEmpty(adapter.groupList[groupPos].goodsList)) {
            adapter.groupList.removeAt(groupPos);
            adapter.notifyGroupRemoved(groupPos)
            adapter.notifyDataSetChanged()
        } else {
            adapter.notifyChildrenChanged(groupPos)
        }
        // When the order's outer group is empty too, it is removed and the order count button is
        // reset to the remaining group count, e.g. three orders minus this one gives "共2单".
        if (CollectionUtils.isListEmpty(adapter.getAdapterFragment().adapter!!.getGroups()[adapter.groupIndex].goodsList)) {
            adapter.getAdapterFragment().adapter!!.getGroups().removeAt(adapter.groupIndex)
            adapter.getAdapterFragment().adapter!!.notifyGroupRemoved(adapter.groupIndex)
            adapter.getAdapterFragment().adapter!!.notifyDataSetChanged()
            (adapter.getAdapterFragment().findViewById<View>(R.id.btn_orderCount) as Button).setText("共" + adapter.getAdapterFragment().adapter!!.getGroups().size + "单")
        } else {
            adapter.getAdapterFragment().adapter!!.notifyGroupChanged(adapter.groupIndex)
        }
        // With no orders left, the fragment switches to its empty state.
        if (CollectionUtils.isListEmpty(adapter.getAdapterFragment().adapter!!.getGroups())) {
            adapter.getAdapterFragment().showEmpty()
        }
        // Called on every delete so the hosting screen can refresh its own totals.
        adapter.getAdapterFragment().notifyMainAct()
    }

    /**
     * 活动锁定池中商品点击时的事件
     */
    fun onPoolGoodsClick(pGoods:PromotionGoods,sourceType:String,sourceNo:String,adapter: CartGroupAdapter,v:View){
        // filterType "0" means the promotion covers everything, so there is no goods pool to open.
        if (pGoods.filterType == "0") { /* 全场 */
            // Supplier sources ("1") open that supplier's page, keyed by sourceNo.
            if (sourceType == "1") { /* 供应商 */
                val bundle1 = Bundle()
                bundle1.putString("supplierNo", sourceNo)
                adapter.getAdapterFragment().openActivity(SupplierAct::class.java, bundle1)
            } else {
                // Other sources post the plain string "to_goods" on the default EventBus; whatever
                // subscribes decides where to go.
                EventBus.getDefault().post("to_goods")
            }
        } else {
            // Filtered promotions open the goods pool with the promotion goods and its source, so
            // the pool can list the matching goods.
            val bundle = Bundle()
            bundle.putSerializable("promotionGoods", pGoods)
            bundle.putString("sourceType", sourceType)
            bundle.putString("sourceNo", sourceNo)
            adapter?.getAdapterFragment()?.openActivity(GoodsPoolAct::class.java, bundle)
        }
    }

    /**
     * Handlers take the adapter as a parameter and reach the fragment through this accessor.
     */
    fun getAdapterFragment(): CartNewAllFragment {
        return fragment
    }

    /**
     * Exposes the outer group position this adapter was built for.
     */
    fun getGroupIndexValue(): Int {
        return groupIndex
    }

    /**
     * 在二级列表中，绑定数据
     **/
    @SuppressLint("SetTextI18n")
    override fun onBindChildViewHolder(holder: GoodsViewHolder, groupPos: Int, childPos: Int) {
         // The goods at childPos must exist; a null result fails at the goods!! check below.
         val goods = groupList[groupPos].goodsList?.get(childPos);

          val view1 = holder.get<LinearLayout>(R.id.ll_select);

          // Select area visibility is set on every bind because rows are recycled.
          holder?.setVisible(R.id.ll_select, 0)
          val view = holder.get<ImageView>(R.id.iv_select);
          // Same icon and tint rule as onSelectClick, so a rebind matches the last toggle.
          if (goods!!.isSelected) {
                holder?.setImageResource(R.id.iv_select, R.mipmap.check_on);
                view.setColorFilter(selectedColor);
          } else {
                holder?.setImageResource(R.id.iv_select, R.mipmap.check_off);
                view.setColorFilter(unselectedColor);
          }

          // The name is shown as appNote directly followed by itemName.
          holder?.setText(R.id.tv_itemName, goods!!.appNote + goods!!.itemName);
          holder?.setText(R.id.tv_unit, "/" + goods!!.unit);
          holder?.setText(R.id.tv_itemSize, goods.itemSize);
          // Plain price first; for goods that are not bundled, PromotionHelper.bindPrice
          // overwrites this text below.
          holder?.setText(R.id.tv_price, goods.price.toString());

          val view2 = holder.get<ImageView>(R.id.iv_pic);
          // Picture, tags, stock and production date views are all filled by GoodsItemBinder from
          // the same goods.
          GoodsItemBinder.loadGoodsPicture(this@CartGroupAdapter.fragment.hostActivity, view2, goods);
          var view3 = holder.get<TextView>(R.id.tv_enReturnGoods);
          GoodsItemBinder.hideReturnTag(view3, goods)
          view3 = holder.get<TextView>(R.id.tv_isProhibit);
          GoodsItemBinder.bindProhibitTag(view3, goods);

          GoodsItemBinder.bindStockType(this@CartGroupAdapter.fragment.hostActivity, holder.get<TextView>(R.id.tv_stockType), goods);
          val view4 = holder.get<LinearLayout>(R.id.ll_productionDate)
          val view5 = holder.get<TextView>(R.id.tv_productionDate)
          GoodsItemBinder.bindProductionDate(goods, view4, view5);
          val view6 = holder.get<TextView>(R.id.tv_stockQty)
          GoodsItemBinder.bindStockQty(goods, view6)
          val view7 = holder.get<TextView>(R.id.tv_price)
          val view8 = holder.get<TextView>(R.id.tv_oldPrice)
          // The old-price view is styled and hidden first, so a recycled row never keeps a
          // previous row's old price.
          view8.getPaint()?.setFlags(17)
          view8.setVisibility(View.GONE)
          // Goods with reward points show the old-price view and the "积分" label.
          if (goods.rewardPoint > 0) {
                view8.setVisibility(View.VISIBLE)
                holder.setVisible(R.id.tv_jf_bd, 0)
                holder?.setText(R.id.tv_jf_bd, "积分")
          }
          // Bundled goods show the bundle price with a "¥" prefix and the "组合促销" label, and their
          // promotion labels are turned off.
          if (goods.isBind == "1") {
                val sb = StringBuilder()
                sb.append("¥")
                sb.append(goods.bdPsPrice)
                view8.setText(sb.toString())
                view8.setVisibility(View.VISIBLE)
                holder.setVisible(R.id.tv_jf_bd, 0)
                holder?.setText(R.id.tv_jf_bd, "组合促销")
                holder?.setVisible(R.id.tv_currentPromotion, 8)
                holder?.setVisible(R.id.tv_changePromotion, 8)
          } else if (goods.isBind != "1") {
                // The label view is reset only here, when neither the bundle nor the points case
                // shows it.
                if (goods.rewardPoint <= 0) {
                    holder.setVisible(R.id.tv_jf_bd, 8)
                }
                val view12 = holder.get<TextView>(R.id.tv_currentPromotion)
                val view13 = holder.get<TextView>(R.id.tv_changePromotion)
                // Current and change-promotion labels are filled from the goods' promotion state.
                PromotionHelper.bindPromotionLabel(goods, view12, view13)
                // Price and old price come from PromotionHelper for goods that are not bundled.
                PromotionHelper.bindPrice(goods, view7, view8)
          }
          val view14 = holder.get<TextView>(R.id.tv_count)
          val view15 = holder.get<TextView>(R.id.tv_orgiCount)
          // Listeners are set again on every bind so recycled views act on this row's goods and
          // positions.
          view1.setOnClickListener { v->onSelectClick(goods,holder,view,this@CartGroupAdapter,groupPos,v)}
          view2.setOnClickListener { v->openGoodsDetail(goods,this@CartGroupAdapter,v)}
          // Each clause is a separate AND group: MS uses msLimitedQty, while SD and FS use
          // limitedQty. The limit must be positive and the count above it to enter split mode.
          if (goods.currentPromotionNo.contains("MS") && goods.msLimitedQty > 0.0 && goods.count > goods.msLimitedQty || goods.currentPromotionNo.contains("SD") && goods.limitedQty > 0.0 && goods.count > goods.limitedQty || goods.currentPromotionNo.contains("FS") && goods.limitedQty > 0.0 && goods.count > goods.limitedQty) {
                holder.setVisible(R.id.iv_minus, 4);
                holder.setVisible(R.id.iv_plus, 4);
                holder.setVisible(R.id.ll_orgi, 0);
                holder.setText(R.id.tv_orgiPrice, goods.price.toString());
                holder.setText(R.id.tv_orgiUnit, "/" + goods.unit)
                // The limited quantity goes to tv_count and the rest to the original-price count.
                // Example: FS, limitedQty 5, count 8, no measureFlag gives "5" and "3".
                var num : Double = goods.limitedQty;
                if(goods.currentPromotionNo.contains("MS")){
                    num = goods.msLimitedQty;
                }

                // Texts follow measureFlag: "1" keeps decimals, others use toInt.
                view14.setText(if (goods.measureFlag == "1") num.toString() else num.toInt().toString())
                view15.setText(if (goods.measureFlag == "1") (goods.count - num).toString() else (goods.count - num).toInt().toString())
                // Original-price steppers and input go through the same update path as the main
                // stepper.
                holder.get<ImageView>(R.id.iv_orgiPlus).setOnClickListener { v->onPlusClickCheck(goods,this,holder!!,groupPos,childPos,v)}
                holder.get<ImageView>(R.id.iv_orgiMinus).setOnClickListener { v->onOrgiMinusClick(goods,this,holder!!,groupPos,childPos,v)}
                view15.setOnClickListener { v->showInputCountPopup(this,goods,holder!!,groupPos,childPos,v)}
          } else {
                // Normal mode turns the steppers on, turns the original-price block off, and shows
                // the full count.
                holder.setVisible(R.id.iv_minus, 0)
                holder.setVisible(R.id.iv_plus, 0)
                holder.setVisible(R.id.ll_orgi, 8)
                view14.setText(if (goods.measureFlag == "1") goods.count.toString() else goods.count.toInt().toString())
          }
          // These listeners are set in both modes, whatever the visibility chosen above.
          holder.get<TextView>(R.id.tv_changePromotion).setOnClickListener { v->showChangePromotionPopup(this,goods,v)}
          val view16 = holder.get<ImageView>(R.id.iv_plus)
          view16.setOnClickListener { v -> onPlusClick(goods, this, holder!!, groupPos, childPos,v) }
          holder.get<ImageView>(R.id.iv_minus).setOnClickListener { v->onMinusClick(goods,this,holder!!,groupPos,childPos,v)}
          view14.setOnClickListener { v-> showInputCountPopupForItem(this,goods,holder!!,groupPos,childPos,v)}
          // Delete captures groupPos and childPos from this bind.
          holder.get<TextView>(R.id.tv_delete).setOnClickListener  { v->onDeleteClick(goods,this,groupPos,childPos,v)}
    }


    /**
     * 底部 绑定数据
     */
    override fun onBindFooterViewHolder(holder: GoodsViewHolder, groupPos: Int) {
        // The footer never shows the promotion block; it only controls the divider.
        holder?.setVisible(R.id.ll_promotionTop,View.GONE)

        // Every group but the last shows the bottom divider.
        if(groupPos == groupList.size-1){
            holder?.setVisible(R.id.v_promotionBottom, View.GONE);
        }else{
            holder?.setVisible(R.id.v_promotionBottom, View.VISIBLE);
        }
    }


    /**
     * 头部 绑定数据，显示活动信息
     */
    override fun onBindHeaderViewHolder(holder: GoodsViewHolder, groupPos: Int) {

        // Sheet number and source come from the group. The sheet number picks the promotion kind
        // by substring in the order SZ, BF, BG, MJ, MQ, so the first match wins.
        val promotionSheetNo = groupList[groupPos].promotionSheetNo;
        val sourceNo = groupList[groupPos].sourceNo;

        val sourceType = groupList[groupPos].sourceType;

        /* 根据promotionNo 获取相应的活动内包含的所有商品 */
        val promotionGoodsList = ArrayList<PromotionGoods>()


        // When sourceType is "1", tiers come from PromotionCache2's per-source map keyed by
        // sourceNo; otherwise from PromotionCache's global list. Both are filtered by equal
        // sheetNo.
        if (promotionSheetNo.contains("SZ")) {
            val szList: ArrayList<PromotionGoods>? = if (sourceType == "1") (PromotionCache2.getRszGoods()[sourceNo] as List<PromotionGoods>?)?.filter { it.sheetNo == promotionSheetNo }?.let { ArrayList(it) } else ArrayList<PromotionGoods>(PromotionCache.szGoods.filter { it.sheetNo == promotionSheetNo });
            if (!CollectionUtils.isListEmpty((szList))) {
                promotionGoodsList.addAll(szList!!)
                if (promotionGoodsList.size > 1) {
                    // Tiers sort by ascending reachVal, so the tier search below can walk upward.
                    promotionGoodsList.sortWith(ReachValComparator1<Any>())
                }
            }
        } else if (promotionSheetNo.contains("BF")) {
            // Same lookup as SZ, using the BF caches and again sorted by reachVal.
            val bfList: ArrayList<PromotionGoods>? = if (sourceType == "1") (PromotionCache2.getBfGoods()[sourceNo] as List<PromotionGoods>?)?.filter { it.sheetNo == promotionSheetNo }?.let { ArrayList(it) } else ArrayList<PromotionGoods>(PromotionCache.bfGoods.filter { it.sheetNo == promotionSheetNo });
            if (!CollectionUtils.isListEmpty(bfList)) {
                promotionGoodsList.addAll(bfList!!)
                if (promotionGoodsList.size > 1) {
                    promotionGoodsList.sortWith(ReachValComparator2<Any>())
                }
            }
        } else if (promotionSheetNo.contains("BG")) {
            // BG tiers come from a map of maps; a missing sourceNo simply leaves the list empty.
            if (sourceType == "1") {
                val bgGoodsMap: MutableMap<String, PromotionGoods>? = PromotionCache2.getBgGoodsMap().get(sourceNo);
                if (bgGoodsMap != null) {
                    for ((_, value) in bgGoodsMap.entries) {
                        if (promotionSheetNo == value.sheetNo) {
                            promotionGoodsList.add(value)
                        }
                    }
                }
            } else {
                // Without a supplier source, every cached entry whose sheetNo matches is taken.
                for ((_, value) in PromotionCache.promotionGoodsById.entries) {
                    if (promotionSheetNo == value.sheetNo) {
                        promotionGoodsList.add(value)
                    }
                }
            }
            // Quantity-based kinds sort by ascending buyQty.
            if (promotionGoodsList.size > 1) {
                promotionGoodsList.sortWith(BuyQtyComparator1<Any>())
            }
        } else if (promotionSheetNo.contains("MJ")) {
            // Same lookup as SZ, using the MJ caches and sorted by reachVal.
            val mjList: ArrayList<PromotionGoods>? = if (sourceType == "1") (PromotionCache2.getRmjGoods()[sourceNo] as List<PromotionGoods>?)?.filter { it.sheetNo == promotionSheetNo }?.let { ArrayList(it) } else ArrayList<PromotionGoods>(PromotionCache.mjGoods.filter { it.sheetNo == promotionSheetNo });
            if (!CollectionUtils.isListEmpty(mjList)) {
                promotionGoodsList.addAll(mjList!!)
                if (promotionGoodsList.size > 1) {
                    promotionGoodsList.sortWith(ReachValComparator3<Any>())
                }
            }
        } else if (promotionSheetNo.contains("MQ")) {
            // MQ reads PromotionCache2.getMjGoodsMap() for supplier sources and
            // PromotionCache.mqGoodsById otherwise.
            if (sourceType == "1") {
                val mqGoodsMap: MutableMap<String, PromotionGoods>? = PromotionCache2.getMjGoodsMap().get(sourceNo)
                if (mqGoodsMap != null) {
                    for ((_, value) in mqGoodsMap.entries) {
                        if (promotionSheetNo == value.sheetNo) {
                            promotionGoodsList.add(value)
                        }
                    }
                }
            } else {
                for ((_, value) in PromotionCache.mqGoodsById.entries) {
                    if (promotionSheetNo == value.sheetNo) {
                        promotionGoodsList.add(value)
                    }
                }
            }
            // Sorted by buyQty like BG.
            if (promotionGoodsList.size > 1) {
                promotionGoodsList.sortWith(BuyQtyComparator2<Any>())
            }
        }
        // The header's own divider is always hidden; footers draw the divider.
        holder.setVisible(R.id.v_promotionBottom, View.GONE)
        // No matching tiers, including a sheet with none of the five markers, hides the block and
        // returns. This also keeps the first() call below from running on an empty list.
        if (CollectionUtils.isListEmpty(promotionGoodsList)) {
            holder?.setVisible(R.id.ll_promotionTop,View.GONE)
            return
        } else {
            holder.setVisible(R.id.ll_promotionTop, View.VISIBLE)
        }

        // Quantity total counts only selected goods in this group.
        var allBuyCount = 0.0 // 购买总件数

        for (goods in groupList[groupPos].goodsList) {
            allBuyCount += if (goods.isSelected) goods.count else 0.0
        }

        // Money total sums count times price through multiplyDouble, again only for selected
        // goods.
        var allMoney = 0.0 // 总金额
        for (goods in groupList[groupPos].goodsList) {
            allMoney += if (goods.isSelected) NumberFormatter.multiplyDouble(goods.count, goods.price) else 0.0
        }


        // Defaults to the lowest tier; kept when no tier is reached yet.
        var tipPromotionGoods: PromotionGoods = promotionGoodsList.first()
        // Money-based kinds compare reachVal with allMoney.
        if (promotionSheetNo.contains("SZ") ||
            promotionSheetNo.contains("BF") ||
            promotionSheetNo.contains("MJ")) {

            var nextPromotionGoods: PromotionGoods? = null
            // With one tier the search is skipped and the default stays.
            if (promotionGoodsList.size > 1) {
                for (k in promotionGoodsList.indices) {
                    val pGoods = promotionGoodsList[k]
                    val nPGoods = if (k + 1 < promotionGoodsList.size) promotionGoodsList[k + 1] else null
                    // The reached tier is the one whose reachVal is at most allMoney while the
                    // next is above it or absent. With tiers 100, 200, 300 and allMoney 250, the
                    // tip is 200 and the next is 300.
                    if (pGoods.reachVal <= allMoney && (nPGoods == null || nPGoods.reachVal > allMoney)) {
                        tipPromotionGoods = pGoods
                        nextPromotionGoods = nPGoods
                    }
                }
            }
            // No next tier means either the top tier is reached (allMoney 350: "已满足当前条件") or none
            // is (allMoney 50: the "再买50元" text).
            if (nextPromotionGoods == null) {
                // Used only for the unmet case; formatted through NumberFormatter.
                val left = NumberFormatter.formatDouble(tipPromotionGoods.reachVal - allMoney);
                if (tipPromotionGoods.reachVal <= allMoney) {
                    holder.setText(R.id.tv_nextLevel, "已满足当前条件")
                } else {
                    holder.setText(R.id.tv_nextLevel, "再买" + left + "元满足当前条件")
                }
            } else {
                // With a next tier, e.g. 300 at allMoney 250, the text asks for 50 more and names
                // the next tier's explain.
                val left = NumberFormatter.formatDouble(nextPromotionGoods.reachVal - allMoney)
                holder.setText(R.id.tv_nextLevel, "已满足当前条件，再买" + left + "元可享受" + nextPromotionGoods.explain);
            }
        } else if (promotionSheetNo.contains("BG") || promotionSheetNo.contains("MQ")) {

            // Quantity-based kinds apply the same search to buyQty against allBuyCount.
            var nextPromotionGoods: PromotionGoods? = null
            if (promotionGoodsList.size > 1) {
                var k = 0
                val size = promotionGoodsList.size
                while (k < size) {
                    val pGoods = promotionGoodsList[k]
                    val nPGoods = if (k + 1 < promotionGoodsList.size) promotionGoodsList[k + 1] else null
                    // A tier is reached when its buyQty is at most allBuyCount and the next tier
                    // is above it or absent.
                    if (pGoods.buyQty <= allBuyCount && (nPGoods == null || nPGoods.buyQty > allBuyCount)) {
                        tipPromotionGoods = pGoods
                        nextPromotionGoods = nPGoods
                    }
                    k++
                }
            }
            // No next tier: the top tier is met, or the count is below the first tier.
            if (nextPromotionGoods == null) {
                if (tipPromotionGoods.buyQty <= allBuyCount) {
                    holder.setText(R.id.tv_nextLevel, "已满足当前条件")
                } else {
                    // The remainder is truncated; buyQty 5 with 3.5 selected gives 1.
                    val left = (tipPromotionGoods.buyQty - allBuyCount).toInt()
                    holder.setText(R.id.tv_nextLevel, "再买" + left + "个满足当前条件")
                }
            } else {
                val left = (nextPromotionGoods.buyQty - allBuyCount).toInt()
                holder.setText(R.id.tv_nextLevel, "已满足当前条件，再买" + left + "个可享受" + nextPromotionGoods.explain)
            }
        }
        // filterType "1", "2" and "3" map to category, brand and goods labels; any other value
        // counts as storewide.
        var filterType: String? = ""
        when (tipPromotionGoods.filterType) {
            "1" -> filterType = "类别"
            "2" -> filterType = "品牌"
            "3" -> filterType = "商品"
            else -> filterType = "全场"
        }
        // The title is the scope label plus the promotion kind; MJ and MQ both read "满减".
        if (promotionSheetNo.contains("SZ")) {
            holder.setText(R.id.tv_promotionName, filterType + "首赠")
        } else if (promotionSheetNo.contains("BF")) {
            holder.setText(R.id.tv_promotionName, filterType + "满赠")
        } else if (promotionSheetNo.contains("BG")) {
            holder.setText(R.id.tv_promotionName, filterType + "买赠")
        } else if (promotionSheetNo.contains("MJ")) {
            holder.setText(R.id.tv_promotionName, filterType + "满减")
        } else if (promotionSheetNo.contains("MQ")) {
            holder.setText(R.id.tv_promotionName, filterType + "满减")
        }
        // Explain and end date come from the tip tier, so they follow the tier reached.
        holder.setText(R.id.tv_promotionExplain, tipPromotionGoods.explain)
        holder.setText(R.id.tv_endDate, DateUtils.getBeforeDot(tipPromotionGoods.endDate))
        val tv_poolGoods = holder.get<TextView>(R.id.tv_poolGoods)
        // The pool click receives the tip tier chosen above, so the pool reflects the current
        // tier.
        tv_poolGoods.setOnClickListener { v->onPoolGoodsClick(tipPromotionGoods,sourceType,sourceNo,this,v)}
    }

    /**
     * 更新步进器数量
     */
    fun updateItemCount(item:Goods,holder: GoodsViewHolder,old:Double,oldCount:Double,groupPos:Int,childPos:Int){
        // Same split-mode condition as in onBindChildViewHolder; the count texts are updated in
        // place without a full rebind.
        if (item.currentPromotionNo.contains("MS")
            && item.msLimitedQty > 0 && item.count > item.msLimitedQty ||
            item.currentPromotionNo.contains("SD")
            && item.limitedQty > 0 && item.count > item.limitedQty
            || item.currentPromotionNo.contains("FS")
            && item.limitedQty > 0 && item.count > item.limitedQty
        ) {

            // limitedQty is used unless the promotion is MS, which uses msLimitedQty.
            var num : Double = item.limitedQty;
            if(item.currentPromotionNo.contains("MS")){
                num = item.msLimitedQty;
            }

            // Split counts follow measureFlag the same way as the bind does.
            holder?.setText(R.id.tv_count,if (item.measureFlag == "1") num.toString() else num.toInt().toString())
            holder?.setText(R.id.tv_orgiCount,if (item.measureFlag == "1") (item.count - num).toString() else (item.count-num).toInt().toString())

            // The toast fires only on an increase whose excess over the limit equals supplySpec
            // exactly. With limit 5 and supplySpec 1, going from 5 to 6 triggers it once.
            if (item.count>oldCount && item.count-num == item.supplySpec){
                ToastUtil.showShort("超过限购数量按原价购买")
            }
        } else {
            holder?.setText(R.id.tv_count,if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString())
        }
        // Unchanged price only needs the header totals refreshed. A price change also notifies
        // childPos and the group's children so prices are redrawn.
        if (old == PromotionHelper.calcPrice(item)) {
            this@CartGroupAdapter.notifyHeaderChanged(groupPos)
        } else {
            this@CartGroupAdapter.notifyItemChanged(childPos)
            this@CartGroupAdapter.notifyChildrenChanged(groupPos)
        }
        // The hosting screen and the outer order group are notified in both cases.
        fragment.notifyMainAct()
        fragment.adapter!!.notifyGroupChanged(groupIndex)
    }


    /*================================ 比较器 ==================================*/
    class ReachValComparator1<T> : Comparator<PromotionGoods> {
        /**
         * Ascending by reachVal; compareValues puts a null side before any value.
         */
        override fun compare(lhs: PromotionGoods?, rhs: PromotionGoods?): Int {
            return compareValues(lhs?.reachVal, rhs?.reachVal)
        }
    }


    /**
     * Ascending by reachVal, used for BF tiers.
     */
    class ReachValComparator2<T> : Comparator<PromotionGoods> {
        override fun compare(lhs: PromotionGoods?, rhs: PromotionGoods?): Int {
            return compareValues(lhs?.reachVal, rhs?.reachVal)
        }
    }

    /**
     * Ascending by buyQty, used for BG tiers.
     */
    class BuyQtyComparator1<T> : Comparator<PromotionGoods> {
        override fun compare(lhs: PromotionGoods?, rhs: PromotionGoods?): Int {
            return compareValues(lhs?.buyQty, rhs?.buyQty)
        }
    }


    /**
     * Ascending by reachVal, used for MJ tiers.
     */
    class ReachValComparator3<T> : Comparator<PromotionGoods>{
        override fun compare(lhs: PromotionGoods?, rhs: PromotionGoods?): Int {
            return compareValues(lhs?.reachVal, rhs?.reachVal)
        }
    }


    /**
     * Ascending by buyQty, used for MQ tiers.
     */
    class BuyQtyComparator2<T> : Comparator<PromotionGoods>{
        override fun compare(lhs: PromotionGoods?, rhs: PromotionGoods?): Int {
            return compareValues(lhs?.buyQty, rhs?.buyQty)
        }
    }
}
