/*
 * Builds and drives the product list rows: createGoodsAdapter binds each Goods to a row and wires
 * its image, plus, minus and count clicks. The row shows quantity controls, price, tags, and
 * restock and expiry states. Quantity changes go through GoodsUtil and then checkPurchaseLimit,
 * which updates the count views and warns when a limited promotion price is lost. Items with
 * several units or specifications instead start an item search through getDerivative, loadSubItems
 * or refreshSingleItem. The ApiObserver callbacks filter, initialise, price and sort the results,
 * then either open a SelectPopup with a nested goods adapter or replace the row in place. Rows are
 * addressed by adapter position, so callbacks refresh the original list through the adapter and
 * position they were given.
 */
package com.bradavia.bbl.goods_utils

import adapter.QuickAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.dialog.SelectPopup
import com.bradavia.bbl.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_pool.GoodsPoolAct
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.dialog.ConfirmDialog
import app.dialog.ISelectFinish
import app.goods.promo.GoodsImageCallback
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionHelper
import org.json.JSONObject
import compat.ResourceUtils
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import ui.RecyclerLayouts

/**
 * 商品列表适配器工具类
 *
 * 提供商品列表、多单位列表适配器的创建，以及多单位、多规格选择和限购提示逻辑
 *
 * @see QuickAdapter 商品列表适配器基类
 */
object GoodsAdapter {
    /**
     * 创建商品列表适配器
     *
     * 显示类型为 1 或 3 时使用横向布局，其余使用纵向布局；
     * 类型 3 用于商品池页面（GoodsPoolAct），不绑定价格视图并显示当前促销提示
     *
     * @param activity RxAppCompatActivity 所属Activity
     * @param type Int 显示类型
     * @param callback GoodsImageCallback? 商品图片动画回调
     * @return QuickAdapter<Goods, BaseViewHolder> 配置好的商品列表适配器
     * @see GoodsImageCallback 商品图片动画回调接口
     */
    @SuppressLint("SetTextI18n")
    fun createGoodsAdapter(activity:RxAppCompatActivity, type:Int, callback: GoodsImageCallback? = null): QuickAdapter<Goods, BaseViewHolder> {
        // Types 1 and 3 share the horizontal row layout, and any other value, such as 0 or 2, gets
        // the vertical one; the multi-unit and multi-spec popups reuse this adapter with type 1.
        val layout = if (type == 1 || type == 3) R.layout.item_goods_horizontal else R.layout.item_goods_vertical

        // The adapter starts with an empty ArrayList; callers fill it later, for example with
        // setNewData as the popup callbacks below do.
        return object : QuickAdapter<Goods, BaseViewHolder>(layout, ArrayList()){

            override fun convert(holder: BaseViewHolder, item: Goods) {
                // The count is refreshed first because every count-dependent visibility and the
                // tv_count text below read item.count.
                GoodsUtil.refreshCount(item)

                //根据购物车数量显示相关控件状态
                if (item.count > 0.0) {
                    // With a positive count the minus button and count show and the minimum-order
                    // hint hides; at zero or below it is the reverse, so a count of 0 shows only
                    // the "起订N" hint.
                    holder.setGone(R.id.iv_minus, false)
                    holder.setGone(R.id.tv_count, false)
                    holder.setGone(R.id.tv_minSupplyQty, true)
                } else {
                    holder.setGone(R.id.iv_minus, true)
                    holder.setGone(R.id.tv_count, true)
                    holder.setGone(R.id.tv_minSupplyQty, false)
                }

                //禁订，根据禁订隐藏价格
                if (StatusChecker.isOrderClosed()) {
                    // When ordering is closed, the currency sign, price, unit and struck-through
                    // old price are hidden; the bundle branch below also keeps its old price
                    // hidden in this state.
                    holder.setGone(R.id.tvRMB, true)
                    holder.setGone(R.id.tv_price, true)
                    holder.setGone(R.id.tv_unit, true)
                    holder.setGone(R.id.tv_oldPrice, true)
                }

                //名称
                holder.setText(R.id.tv_itemName, item.appNote + item.itemName)
                //字段含义：显示规格
                holder.setText(R.id.tv_itemSize, item.itemSize)
                //字段含义：单位
                holder.setText(R.id.tv_unit, "/" + item.unit)
                //字段含义：单品的现价
                holder.setText(R.id.tv_price, item.price.toString())
                //字段含义：起订
                holder.setText(R.id.tv_minSupplyQty, "起订" + item.minSupplyQty.toInt())
                //字段含义：图片
                val iv_pic = holder.getView<ImageView>(R.id.iv_pic)
                // The same iv_pic is later the target of the add-to-cart animation and of the
                // click that opens the detail page.
                GoodsItemBinder.loadGoodsPicture(context,iv_pic,item)

                //可退货
                GoodsItemBinder.hideReturnTag(holder.getView(R.id.tv_enReturnGoods), item)

                //禁售
                GoodsItemBinder.bindProhibitTag(holder.getView(R.id.tv_isProhibit), item)

                //库存类型
                GoodsItemBinder.bindStockType(context, holder.getView(R.id.tv_stockType), item)

                //生产日期
                GoodsItemBinder.bindProductionDate(item, holder.getView(R.id.ll_productionDate), holder.getView(R.id.tv_productionDate))

                //显示库存数量
                GoodsItemBinder.bindStockQty(item, holder.getView(R.id.tv_stockQty))

                //保质期
                if (StringUtils.isBlank(item.expiredDisplay)) {
                    // A blank expiry label hides the badge. Text containing "临期" shows a
                    // near-expiry badge in theme3, and text containing "保鲜" shows "日期过半" in
                    // theme5. Any other text hides the badge as well.
                    holder.setGone(R.id.tvExpiredDisplay, true)
                } else {
                    holder.setGone(R.id.tvExpiredDisplay, false)
                    if (item.expiredDisplay.contains("临期")) {
                        holder.setText(R.id.tvExpiredDisplay, "临期商品")
                        holder.setBackgroundColor(R.id.tvExpiredDisplay, ResourceUtils.getColor(activity, R.color.theme3))
                    } else if (item.expiredDisplay.contains("保鲜")) {
                        holder.setText(R.id.tvExpiredDisplay, "日期过半")
                        holder.setBackgroundColor(R.id.tvExpiredDisplay, ResourceUtils.getColor(activity, R.color.theme5))
                    } else {
                        holder.setGone(R.id.tvExpiredDisplay, true)
                    }
                }

                //补货中
                holder.setText(R.id.tv_state, "补货中")
                // A row counts as restocking when fillState is "1" or when stock cannot cover the
                // minimum order, for example stockQty 2 with minSupplyQty 5. Its quantity controls
                // are then hidden, so nothing can be added from the row.
                if (item.fillState == "1" || item.stockQty < item.minSupplyQty) {
                    holder.setGone(R.id.tv_state, false)
                    holder.setGone(R.id.ll_changeCount, true)
                } else {
                    holder.setGone(R.id.tv_state, true)
                    holder.setGone(R.id.ll_changeCount, false)
                }

                val tv_price = holder.getView<TextView>(R.id.tv_price)
                val tv_oldPrice = holder.getView<TextView>(R.id.tv_oldPrice)
                val rcv_moreUnit = holder.getView<RecyclerView>(R.id.rcv_moreUnit)

                // Assigning flags replaces any earlier paint flags with strike-through plus
                // anti-aliasing, so the old price is drawn crossed out.
                tv_oldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                // Defaults are reset before the branches because holders are reused between items;
                // each branch then turns on only what it needs.
                tv_oldPrice.visibility = View.GONE
                rcv_moreUnit.visibility = View.GONE
                holder.setGone(R.id.tv_imgTopRight, true)
                // Exactly one branch applies, in this order: multi-spec, then bundle, then the
                // normal case. Only the normal case binds promotion visibility and, outside type
                // 3, the promotional price. The other two keep the plain price text set above.
                if (item.specType == "2") { // 多规格
                    holder.setGone(R.id.tv_imgTopRight, false)
                    holder.setText(R.id.tv_imgTopRight, "多规格")
                    holder.setGone(R.id.ll_promotion, true)
                } else if (item.isBind == "1") { // 组合促销
                    tv_oldPrice.text = "¥" + item.bdPsPrice
                    // For bundles the struck price shows bdPsPrice, and it stays hidden while
                    // ordering is closed.
                    tv_oldPrice.visibility = if (StatusChecker.isOrderClosed()) View.GONE else View.VISIBLE
                    holder.setGone(R.id.tv_imgTopRight, false)
                    holder.setText(R.id.tv_imgTopRight, "组合促销")
                    holder.setGone(R.id.ll_promotion, true)
                } else {
                    // itemDisplayConfig "1" shows only the "多单位" tag and sends clicks to the unit
                    // popup; "2" also shows an inline horizontal unit strip under the row.
                    if (AppState.commonSetting.itemDisplayConfig == "1" || AppState.commonSetting.itemDisplayConfig == "2") { // 多单位
                        if (item.hasList && !CollectionUtils.isListEmpty(item.subItemNos)) { // 多单位
                            holder.setGone(R.id.tv_imgTopRight, false)
                            holder.setText(R.id.tv_imgTopRight, "多单位")
                            // The strip is gone unless the config is "2"; for "1" it stays hidden.
                            holder.setGone(R.id.rcv_moreUnit, AppState.commonSetting.itemDisplayConfig != "2")
                            if (AppState.commonSetting.itemDisplayConfig == "2") {
                                RecyclerLayouts.setHorizontalBase(activity, rcv_moreUnit)
                                // The strip's adapter receives this row's position at bind time,
                                // so a unit click replaces the item at that position in this
                                // adapter.
                                rcv_moreUnit.adapter = createMoreUnitAdapter(activity, holder.layoutPosition, this)
                            }
                        }
                    }
                    PromotionHelper.bindPromotionGone(holder, item)
                    // Type 3 skips price binding, so pool rows keep the raw price text set above.
                    if (type != 3) {
                        PromotionHelper.bindPrice(item, tv_price, tv_oldPrice)
                    }
                }

                //商品池页面：当前促销单号与商品所属促销不一致时提示
                if (type == 3) {
                    // Type 3 requires the activity to be a GoodsPoolAct; any other activity makes
                    // this cast throw ClassCastException.
                    val goodsPoolAct = activity as GoodsPoolAct
                    val currPromotionNo: String = goodsPoolAct.promotionGoods.sheetNo
                    // An item with no recorded promotion is stamped with the pool's current sheet
                    // number. This changes the item itself, so its warning stays hidden on this
                    // bind and on later ones.
                    if (StringUtils.isBlank(item.currentPromotionNo)) item.currentPromotionNo = currPromotionNo
                    if (item.currentPromotionNo == currPromotionNo) {
                        holder.setGone(R.id.ll_poolPromotionWarn, true)
                    } else {
                        // A different promotion number shows the warning strip and labels it
                        // through bindPromotionLabel.
                        holder.setGone(R.id.ll_poolPromotionWarn, false)
                        PromotionHelper.bindPromotionLabel(item, holder.getView(R.id.tv_currentPromotionName))
                    }
                }

                //显示加减数量
                val tv_count = holder.getView<TextView>(R.id.tv_count)
                // measureFlag "1" marks a weighed item and shows the count with decimals;
                // otherwise the count is truncated to an integer, so 2.5 shows as "2.5" or as "2".
                tv_count.text = if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString()

                // Captured so the anonymous InputPopup.IInput object below can reach the list
                // adapter, since this inside that object refers to the listener.
                val goodsAdapter = this

                //商品跳转
                iv_pic.setOnClickListener { v -> //Bundle
                    val bundle = Bundle()
                    // The whole Goods goes into the bundle under "goods". Bundle items (isBind
                    // "1") open BDGoodsDetailAct and all others open GoodsDetailAct, each
                    // receiving the bundle as the "bundle" extra.
                    bundle.putSerializable("goods", item)
                    //跳转
                    val intent: Intent
                    if (item.isBind == "1") {
                        intent = Intent(activity, BDGoodsDetailAct::class.java)
                        intent.putExtra("bundle", bundle)
                        activity.startActivity(intent)
                    } else {
                        intent = Intent(activity, GoodsDetailAct::class.java)
                        intent.putExtra("bundle", bundle)
                        activity.startActivity(intent)
                    }
                }
                //加号
                holder.getView<ImageView>(R.id.iv_plus).setOnClickListener { v -> //判断是否有衍生品
                    if (AppState.commonSetting.itemDisplayConfig == "1" && item.hasList && !CollectionUtils.isListEmpty(item.subItemNos)) {
                        // Plus, minus and the count share the same routing. Config "1" multi-unit
                        // items open the unit popup, multi-spec items open the spec popup, and
                        // only the rest change the quantity directly. Config "2" items fall
                        // through to a direct change because their units are picked in the inline
                        // strip.
                        getDerivative(goodsAdapter, holder.layoutPosition, activity, callback)
                    } else if (item.specType == "2") {
                        loadSubItems(goodsAdapter, holder.layoutPosition, activity, callback)
                    } else {
                        // The price is read before the count changes and passed on as oldPrice, so
                        // checkPurchaseLimit can tell whether the change crossed a promotion
                        // limit.
                        val price = PromotionHelper.calcPrice(item)
                        // Kotlin evaluates item.count before the call, so this compares the count
                        // from before increaseCount with its result. Only a real change runs the
                        // animation and the limit check.
                        if (item.count != GoodsUtil.increaseCount(item)) {
                            //加入购物车动画
                            if (callback != null) callback.onImageAttached(iv_pic)
                            if (callback != null) callback.onImageReset()
                            checkPurchaseLimit(item, holder, price, goodsAdapter, context)
                        }
                    }
                }
                //减号
                holder.getView<ImageView>(R.id.iv_minus).setOnClickListener { v -> //判断是否有衍生品
                    if (AppState.commonSetting.itemDisplayConfig == "1" && item.hasList && !CollectionUtils.isListEmpty(item.subItemNos)) {
                        getDerivative(goodsAdapter, holder.layoutPosition, activity, callback)
                    } else if (item.specType == "2") {
                        GoodsAdapter.loadSubItems(goodsAdapter, holder.layoutPosition, activity, callback)
                    } else {
                        val price = PromotionHelper.calcPrice(item)
                        // Same comparison as for plus, using reduceCount.
                        if (item.count != GoodsUtil.reduceCount(item)) {
                            //加入购物车动画
                            if (callback != null) callback.onImageReset()
                            checkPurchaseLimit(item, holder, price, goodsAdapter, context)
                        }
                    }
                }
                //数量跳转
                tv_count.setOnClickListener { v -> //判断是否有衍生品
                    if (AppState.commonSetting.itemDisplayConfig == "1" && item.hasList && !CollectionUtils.isListEmpty(item.subItemNos)) {
                        getDerivative(goodsAdapter, holder.layoutPosition, activity, callback)
                    } else if (item.specType == "2") {
                        loadSubItems(goodsAdapter, holder.layoutPosition, activity, callback)
                    } else {
                        val dialogInput = InputPopup(context, object: InputPopup.IInput{
                             override fun onInput(text: String, type: Int) {
                                //输入的数量（商品直接输入数量加入购物车）
                                val price = PromotionHelper.calcPrice(item)
                                // scaleString turns the typed text into a number before
                                // applyQuantity receives it.
                                val qty = NumberFormatter.scaleString(text)
                                if (item.count != GoodsUtil.applyQuantity(item, qty)) {
                                    //加入购物车动画
                                    if (callback != null) callback.onImageAttached(iv_pic)
                                    if (callback != null) callback.onImageReset()
                                    checkPurchaseLimit(item, holder, price, goodsAdapter, context)
                                }
                            }
                        })
                        // The three arguments are title, mode and initial text. Weighed items open
                        // the input in mode 2, prefilled with the decimal count; others open in
                        // mode 1 with the integer count.
                        dialogInput.show("请输入购买数量", if (item.measureFlag == "1") 2 else 1, if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString())
                    }
                }
            }
        }
    }


    /**
     * 检查购买限制
     *
     * 在修改商品数量后调用，刷新数量相关控件；价格发生变化时刷新该项，
     * 并在超出秒杀或特价限购数量时弹出提示
     *
     * @param item Goods 商品数据对象
     * @param holder BaseViewHolder ViewHolder对象，用于更新视图
     * @param oldPrice Double 修改数量前的价格
     * @param adapter QuickAdapter<Goods, BaseViewHolder> 适配器，用于刷新列表
     * @param context Context 上下文，用于显示对话框
     */
    fun checkPurchaseLimit(item: Goods, holder: BaseViewHolder, oldPrice: Double, adapter: QuickAdapter<Goods, BaseViewHolder>, context: Context) {
        // The count text and visibility rules repeat those in convert, so the row updates at once
        // even when the price is unchanged and no rebind follows.
        holder.setText(R.id.tv_count, if (item.measureFlag == "1") item.count.toString() else item.count.toInt().toString())

        if (item.count > 0.00) {
            holder.setGone(R.id.iv_minus, false)
            holder.setGone(R.id.tv_count, false)
            holder.setGone(R.id.tv_minSupplyQty, true)
        } else {
            holder.setGone(R.id.iv_minus, true)
            holder.setGone(R.id.tv_count, true)
            holder.setGone(R.id.tv_minSupplyQty, false)
        }

        // newPrice is computed after the count change. Only when it differs from oldPrice is the
        // row fully rebound and a limit message considered.
        val newPrice = PromotionHelper.calcPrice(item)
        if (oldPrice != newPrice) {
            adapter.notifyItemChanged(holder.layoutPosition)
            // 超出限购数量时提示
            var tips = ""
            // Take msPromotionPrice 5, promotionPrice 8, msLimitedQty 3 and limitedQty 10. If
            // going from 3 to 4 moves calcPrice from 5 to 8, the seckill message is shown because
            // 3 > 10 is false. The message is skipped only when the new price is the special price
            // and the seckill limit is larger than the special limit.
            if (oldPrice == item.msPromotionPrice) {
                if (!(newPrice == item.promotionPrice && item.msLimitedQty > item.limitedQty)) tips =
                    "购买数量超过了秒杀限购数量" + item.msLimitedQty.toInt() + ",超过数量不再享受秒杀特价"
            } else if (oldPrice == item.promotionPrice) {
                // Mirror case for the special price: its message is shown unless the new price is
                // the seckill price and limitedQty exceeds msLimitedQty.
                if (!(newPrice == item.msPromotionPrice && item.limitedQty > item.msLimitedQty)) tips =
                    "购买数量超过了特价限购数量" + item.limitedQty.toInt() + ",超过数量不再享受特价"
            }
            // A dialog appears only when a message was built; price changes between any other
            // prices just refresh the row.
            if (!StringUtils.isBlank(tips)) {
                val dialog = ConfirmDialog(context)
                dialog.showDownRightSimple(tips, "我知道了")
            }
        }
    }

    /**
     * 获取商品衍生品（多单位）
     *
     * 通过当前商品 subItemNos 中的商品编号批量查询衍生品，并显示多单位选择弹窗
     *
     * @param goodsAdapter QuickAdapter<Goods, BaseViewHolder> 商品列表适配器
     * @param position Int 当前商品在列表中的位置
     * @param activity RxAppCompatActivity 所属Activity
     * @param callback GoodsImageCallback? 商品图片动画回调
     * @see loadSubItems 获取商品多规格信息
     */
    fun getDerivative(goodsAdapter:QuickAdapter<Goods, BaseViewHolder>, position:Int, activity:RxAppCompatActivity, callback:GoodsImageCallback?) {
        // The goods at the given position supplies subItemNos. Each sub-item's itemNo is joined
        // with a trailing comma, giving "A1,A2," for two units.
        val goods = goodsAdapter.data[position]
        val itemNos = StringBuffer()
        //带入商品编号查询商品
        val all_goods: MutableList<Goods> = ArrayList()
        for (subItem in goods.subItemNos) {
            itemNos.append(subItem.itemNo).append(",")
        }

        // One page of up to 2000 results is requested, so every unit is expected in a single
        // response.
        val params = SupplierUrls.getCommonParams()
        params["searchItemNos"] = itemNos.toString()
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"
        // all_goods starts empty and is filled by DerivativeCallback, which also opens the popup;
        // nothing here waits for the response.
        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), params, DerivativeCallback(all_goods, activity, goodsAdapter, position, callback))
    }


    /**
     * 获取商品子项（多规格）
     *
     * 通过父商品编号（parentItemNo）查询所有子商品，并显示多规格选择弹窗
     *
     * @param goodsAdapter QuickAdapter<Goods, BaseViewHolder> 商品列表适配器
     * @param position Int 父商品在列表中的位置
     * @param activity RxAppCompatActivity 所属Activity
     * @param callback GoodsImageCallback? 商品图片动画回调
     * @see getDerivative 获取商品衍生品
     */
    fun loadSubItems(goodsAdapter:QuickAdapter<Goods, BaseViewHolder>, position:Int, activity:RxAppCompatActivity, callback:GoodsImageCallback?){
        val goods = goodsAdapter.data[position]
        val all_goods: MutableList<Goods> = ArrayList()
        val params = SupplierUrls.getCommonParams()
        // Multi-spec children are looked up by the parent's itemNo rather than by a list of item
        // numbers.
        params["parentItemNo"] = goods.itemNo
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"
        // Same one-page search as getDerivative; MultiSpecCallback fills the fresh list and opens
        // the spec popup.
        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), params, MultiSpecCallback(all_goods, activity, goodsAdapter, position, callback))
    }


    /**
     * 创建多单位适配器实例
     *
     * @param activity RxAppCompatActivity 所属Activity
     * @param position Int 商品在列表中的位置
     * @param adapter QuickAdapter<Goods, BaseViewHolder> 商品列表适配器
     * @return QuickAdapter<Goods, BaseViewHolder> 多单位适配器实例
     * @see MoreUnitAdapter 多单位横向列表适配器
     */
    fun createMoreUnitAdapter(activity:RxAppCompatActivity, position: Int, adapter:QuickAdapter<Goods, BaseViewHolder>): QuickAdapter<Goods, BaseViewHolder>{
        // The strip lists the row's own subItemNos entries, and the row's current unit decides
        // which entry is highlighted.
        val goods: Goods = adapter.data[position]
        return MoreUnitAdapter(goods, activity, position, adapter, goods.subItemNos)
    }

    /**
     * 刷新单个商品项（切换单位后）
     *
     * 通过商品编号查询所选单位的商品信息，替换列表中该位置的商品并刷新显示
     *
     * @param activity RxAppCompatActivity 所属Activity
     * @param itemNo String 所选单位的商品编号
     * @param goods 原商品对象（提供 subItemNos、hasList）
     * @param position Int 商品在列表中的位置
     * @param adapter QuickAdapter<Goods, BaseViewHolder> 商品列表适配器
     * @see MoreUnitAdapter 多单位横向列表适配器
     */
    fun refreshSingleItem(activity:RxAppCompatActivity, itemNo: String, goods: Goods, position: Int, adapter:QuickAdapter<Goods, BaseViewHolder>) {
        val params = SupplierUrls.getCommonParams()
        // Only the chosen unit's itemNo is searched; SingleItemCallback swaps the result into the
        // row at position.
        params["searchItemNos"] = itemNo
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"
        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), params, SingleItemCallback(goods, adapter, position))
    }

    /**
     * 多单位选择完成后的回调
     *
     * 刷新原商品列表项并重置商品图片动画
     *
     * @param adapter QuickAdapter<Goods, BaseViewHolder> 商品列表适配器
     * @param position Int 商品在列表中的位置
     * @param callback GoodsImageCallback? 商品图片动画回调
     */
    internal class DerivativeRefreshCallback(
        val adapter:QuickAdapter<Goods, BaseViewHolder>,
        val position:Int,
        val callback:GoodsImageCallback?
    ) : ISelectFinish{
        /**
         * Rebinds the original row after the popup closes, so counts changed inside the popup
         * appear on the list. It then resets the image animation if a callback exists.
         */
        override fun onSelectFinish() {
            adapter.notifyItemChanged(position)
            if (callback != null) callback.onImageReset()
        }
    }

    /**
     * 库存状态比较器
     *
     * 缺货（库存小于起订量）或补货中的商品排在后面
     */
    internal class StockStatusComparator<T> : Comparator<Any?> {

        /**
         * compareValues orders false before true, so rows that are in stock and not restocking
         * come first. A row with stockQty 0 and minSupplyQty 1 is true and sorts after one with
         * stockQty 10. Any non-Goods argument throws ClassCastException.
         */
        override fun compare(o1: Any?, o2: Any?): Int {
            return compareValues(
                (o1 as Goods).stockQty < o1.minSupplyQty || o1.fillState == "1",
                (o2 as Goods).stockQty < o2.minSupplyQty || o2.fillState == "1"
            )
        }

    }

    /**
     * 多单位横向列表适配器
     *
     * 高亮当前单位，点击其他单位时重新查询并替换原商品列表项
     */
    internal class MoreUnitAdapter(
        val goods:Goods,
        val activity:RxAppCompatActivity,
        val position: Int,
        val adapter:QuickAdapter<Goods, BaseViewHolder>,
        list: List<Goods>
    ) : QuickAdapter<Goods, BaseViewHolder>(R.layout.item_goods_moreunit, list) {
        override fun convert(holder: BaseViewHolder, item: Goods) {
            holder.setText(R.id.tvUint, item.unit)
            // Units are matched by their unit text. The entry equal to the row's current unit gets
            // the theme background, and all others get grey.
            if (item.unit == goods.unit) {
                holder.setBackgroundResource(R.id.tvUint, R.drawable.bg_theme_round_20)
            } else {
                holder.setBackgroundResource(R.id.tvUint, R.drawable.bg_gray_round_20)
            }
            // position and adapter come from the bind of the parent row, not from this strip.
            holder.getView<TextView>(R.id.tvUint).setOnClickListener { v -> onUnitClick(item, goods, activity, position, adapter, v) }
        }

        companion object {
            /**
             * Clicking the unit already selected does nothing; any other unit starts
             * refreshSingleItem for its itemNo. v is not read.
             */
            private fun onUnitClick(
                item: Goods,
                goods: Goods,
                activity: RxAppCompatActivity,
                position: Int,
                adapter: QuickAdapter<Goods, BaseViewHolder>,
                v: View
            ) {
                //切换多单位
                if (item.unit != goods.unit) {
                    GoodsAdapter.refreshSingleItem(activity, item.itemNo, goods, position, adapter)
                }
            }
        }
    }

    /**
     * 多单位查询回调
     *
     * 用于处理 getDerivative 的商品查询结果：过滤并初始化商品、应用促销、排序后显示多单位选择弹窗
     *
     * 排序规则：
     * 1. 按各类促销单号依次比较，有促销的排在前面，最后按是否有积分
     * 2. 再按库存状态排序，缺货或补货中的排在后面
     *
     * @param items MutableList<Goods> 查询结果列表（多单位商品）
     * @param activity RxAppCompatActivity 所属Activity
     * @param adapter QuickAdapter<Goods, BaseViewHolder> 原商品列表适配器
     * @param position Int 商品在列表中的位置
     * @param callback GoodsImageCallback? 商品图片动画回调
     * @see getDerivative 获取商品衍生品
     * @see SelectPopup 选择弹窗组件
     */
    internal class DerivativeCallback(
        val items:MutableList<Goods>,
        val activity:RxAppCompatActivity,
        val adapter:QuickAdapter<Goods, BaseViewHolder>,
        val position:Int,
        val callback:GoodsImageCallback?
    ) : ApiObserver(){
        /**
         * onFailed shows the transport error text and onBizError shows the server message; neither
         * opens the popup.
         */
        override fun onFailed(result: Int, errorMeg: String) {
            ToastUtil.showError(errorMeg)
        }

        override fun onBizError(baseBean: BaseBean) {
            ToastUtil.showToast(baseBean.msg)
        }

        override fun onSucceed(baseBean: BaseBean) {
            try {
                //json
                val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                val jArray = json.getJSONArray("itemData")
                //解析
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.getJSONObject(i)
                    val item = ApiClient.gson.fromJson(jObject.toString(), Goods::class.java)
                    // Items are skipped when status is "0", when shopStewardDisplay is "0", or
                    // when pubStatus is anything but "0". The rest are tagged with the branch
                    // number and source type "0" before initGoods.
                    if ("0" == item.status || "0" == item.shopStewardDisplay || item.pubStatus != "0"){
                        continue
                    }else {
                        item.sourceNo = AppState.admin.dbBranchNo
                        item.sourceType = "0"
                        GoodsUtil.initGoods(item)
                        this.items.add(item)
                    }
                }
                // 批量应用促销
                PromotionApplier.applyAllPromotionsToList(items)
                //排序：有促销的优先显示；缺货商品排在后面
                run {
                    // 依次按各类促销单号是否为空比较，最后按是否有积分
                    val comparator = compareBy<Goods>{
                        // Each key is whether a promotion sheet number is blank, and false sorts
                        // before true. Items with a seckill sheet therefore come first, with ties
                        // broken by the next sheet type in this order. The last key puts items
                        // with rewardPoint above zero first.
                        StringUtils.isBlank(it.msPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.fsPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.sdPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.zkPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.szPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.bfPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.bgPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.mjPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.mqPromotionSheetNo)
                    }.thenBy{
                        StringUtils.isBlank(it.bdPromotionSheetNo)
                    }.thenBy{
                        it.rewardPoint <= 0
                    }

                    // sortWith on a MutableList is stable, so the stock sort that follows keeps
                    // this promotion order within the available group and within the unavailable
                    // group.
                    items.sortWith(comparator)
                    if (items.size > 1) {
                        //排序
                        items.sortWith(StockStatusComparator<Any>())
                    }
                }
            } catch (e: Exception) {
                // Any parse or sort error is only logged; the items added so far are still used
                // below.
                e.printStackTrace()
            }
            // An empty result shows "未找到子商品". Otherwise the results go into a horizontal type 1
            // adapter that has no image callback.
            if (CollectionUtils.isListEmpty(items)) ToastUtil.showToast("未找到子商品") else {
                val adapter = GoodsAdapter.createGoodsAdapter(activity, 1)
                adapter.setNewData(items)
                // The local adapter shadows the field, so this.adapter is needed; the popup's
                // finish callback refreshes the original row, not the popup list.
                SelectPopup<Goods>(activity, DerivativeRefreshCallback(this.adapter, position, callback)).show3("多单位", adapter, true)
            }
        }
    }

    /**
     * Handles the refreshSingleItem search: each matching result replaces the row at position.
     * With no match the row stays unchanged and nothing is shown; with several matches the last
     * one wins.
     */
    internal class SingleItemCallback(
        val sourceGoods: Goods,
        val adapter:QuickAdapter<Goods, BaseViewHolder>,
        val position: Int
    ) : ApiObserver(){
        override fun onFailed(result: Int, errorMeg: String) {
            ToastUtil.showError(errorMeg)
        }

        override fun onBizError(baseBean: BaseBean) {
            ToastUtil.showToast(baseBean.msg)
        }

        override fun onSucceed(baseBean: BaseBean) {
            try {
                //解析
                val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                val jArray = json.getJSONArray("itemData")
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.getJSONObject(i)
                    val item = ApiClient.gson.fromJson(jObject.toString(), Goods::class.java)
                    if ("0" == item.status || "0" == item.shopStewardDisplay || item.pubStatus != "0") continue
                    item.sourceNo = AppState.admin.dbBranchNo
                    item.sourceType = "0"
                    // Copying these from the original keeps the multi-unit tag and strip after the
                    // swap, because the row's display depends on them.
                    item.subItemNos = sourceGoods.subItemNos
                    item.hasList = sourceGoods.hasList
                    GoodsUtil.initGoods(item)
                    PromotionApplier.applyAllPromotions(item)
                    // Replacing by index needs position to still point at the same row when the
                    // response arrives.
                    adapter.data[position] = item
                    adapter.notifyItemChanged(position)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * 多规格查询回调
     *
     * 用于处理 loadSubItems 的商品查询结果：过滤并初始化商品，按序列号排序、应用促销后显示多规格选择弹窗
     *
     * @param all_goods MutableList<Goods> 查询结果列表（多规格商品）
     * @param activity RxAppCompatActivity 所属Activity
     * @param adapter QuickAdapter<Goods, BaseViewHolder> 原商品列表适配器
     * @param position Int 商品在列表中的位置
     * @param callback GoodsImageCallback? 商品图片动画回调
     * @see loadSubItems 获取商品子项（多规格）
     * @see SelectPopup 选择弹窗组件
     */
    internal class MultiSpecCallback(
        val all_goods: MutableList<Goods>,
        val activity:RxAppCompatActivity,
        val adapter:QuickAdapter<Goods, BaseViewHolder>,
        val position: Int,
        val callback: GoodsImageCallback?
    ) : ApiObserver() {
        override fun onFailed(result: Int, errorMeg: String) {
            ToastUtil.showError(errorMeg)
        }

        override fun onBizError(baseBean: BaseBean) {
            ToastUtil.showToast(baseBean.msg)
        }

        /**
         * Parsing and filtering match DerivativeCallback, but here sorting and promotions run
         * after the empty check, outside the try.
         */
        override fun onSucceed(baseBean: BaseBean) {
            try {
                //json
                val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                val jArray = json.getJSONArray("itemData")
                //解析
                for (i in 0 until jArray.length()) {
                    val jObject = jArray.getJSONObject(i)
                    val goods = ApiClient.gson.fromJson(jObject.toString(), Goods::class.java)
                    if ("0" == goods.status || "0" == goods.shopStewardDisplay || goods.pubStatus != "0") continue
                    goods.sourceNo = AppState.admin.dbBranchNo
                    goods.sourceType = "0"
                    GoodsUtil.initGoods(goods)
                    all_goods.add(goods)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (CollectionUtils.isListEmpty(all_goods)) {
                ToastUtil.showToast("未找到子商品")
            } else {
                // Only lists with two or more items are sorted by serial number; promotions are
                // applied afterwards.
                if (all_goods.size > 1) {
                    //排序
                    all_goods.sortWith(SerialNoComparator<Any>())
                }

                // 批量应用促销
                PromotionApplier.applyAllPromotionsToList(all_goods)

                val adapter = createGoodsAdapter(activity, 1)
                adapter.setNewData(all_goods)
                // The local adapter shadows the field, so this.adapter names the original list;
                // RefreshCallback rebinds that row when the popup closes.
                SelectPopup<Goods>(activity, RefreshCallback(this.adapter, position, callback)).show3("多规格", adapter, true)
            }
        }

        /**
         * 序列号比较器
         *
         * 按序列号数值升序排列，空序列号排在最后
         */
        internal class SerialNoComparator<T> : Comparator<Any?> {
            override fun compare (o1:Any?, o2:Any?): Int{
                val goods1:Goods = o1 as Goods
                val goods2:Goods = o2 as Goods

                // Blank serial numbers become Double.MAX_VALUE and sort last, so "2", "" and "10"
                // order as 2, 10, then the blank.
                val serialNo1 = if (!StringUtils.isBlank(goods1.serialNo)) NumberFormatter.scaleString(goods1.serialNo) else Double.MAX_VALUE
                val serialNo2 = if (!StringUtils.isBlank(goods2.serialNo)) NumberFormatter.scaleString(goods2.serialNo) else Double.MAX_VALUE
                return compareValues(serialNo1,serialNo2)
            }
        }

        /**
         * 多规格选择完成后的回调
         *
         * 刷新原商品列表项并重置商品图片动画
         *
         * @param adapter QuickAdapter<Goods, BaseViewHolder> 商品列表适配器
         * @param position Int 商品在列表中的位置
         * @param callback GoodsImageCallback? 商品图片动画回调
         */
        internal class RefreshCallback(
            val adapter:QuickAdapter<Goods, BaseViewHolder>,
            val position: Int,
            val callback:GoodsImageCallback?
        ) : ISelectFinish{

            /**
             * Behaves like DerivativeRefreshCallback, but for the spec popup.
             */
            override fun onSelectFinish() {
                adapter.notifyItemChanged(position)
                if (callback != null) callback.onImageReset()
            }
        }
    }
}
