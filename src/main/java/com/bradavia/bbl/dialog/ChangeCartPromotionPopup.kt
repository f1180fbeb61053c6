/*
 * Shows a bottom sheet for one cart item that lists the promotions the item can join and lets the
 * user pick one. show() resolves two theme colors and opens MyBottomPopupView. That view's
 * onCreate fills in the goods summary, builds the promotion list and wires the confirm button. The
 * outer promotionNo holds the shared selection: it starts as the goods' current promotion,
 * PromotionAdapter rewrites it on each row tap and reads it to highlight rows, and the confirm
 * button hands it to SelectPromotionListener. Row taps never call the listener; only confirm does.
 */
package com.bradavia.bbl.dialog

import android.annotation.SuppressLint
import android.graphics.Paint
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.common.CollectionUtils
import app.common.StringUtils
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import kotlinx.android.synthetic.main.popup_newcart_chante_promotion.view.*
import ui.RecyclerLayouts

/**
 * Each call to show builds a new popup view, but the selection and the two colors live on this
 * object, so show resets all three at its start.
 */
class ChangeCartPromotionPopup(val activity: RxAppCompatActivity,
                               val listener: SelectPromotionListener){
    /**
     * Holds the sheetNo of the highlighted promotion. Rows compare against it by exact string
     * equality, so only a row whose sheetNo matches exactly is highlighted.
     */
    var promotionNo = ""
    /**
     * Resolved from theme attributes in show and read by the adapter while binding rows. show
     * resolves them before it builds the popup, so they are ready when the rows bind.
     */
    private var selectedColor = 0
    private var normalColor = 0

    fun show(goods: Goods){
        promotionNo = goods.currentPromotionNo
        val selected = TypedValue()
        // With resolveRefs set to true, resolveAttribute yields the referenced resource id, which
        // getColor then loads, so the theme must point this attribute at a color resource.
        activity.theme.resolveAttribute(R.attr.baseTheme, selected, true)
        selectedColor = ContextCompat.getColor(activity, selected.resourceId)

        val normal = TypedValue()
        activity.theme.resolveAttribute(R.attr.tvSSS, normal, true)
        normalColor = ContextCompat.getColor(activity, normal.resourceId)

        // asCustom is given a new view on every show, and XPopup then calls that view's onCreate,
        // where the content is filled in.
        XPopup.Builder(activity)
            .asCustom(MyBottomPopupView(goods))
            .show()

    }

    /**
     * Inner class, so it reads the outer colors, listener and promotionNo directly; goods is the
     * item whose details and promotion lists are shown.
     */
    inner class MyBottomPopupView(var goods: Goods): BottomPopupView(activity) {

        @SuppressLint("SetTextI18n")
        override fun onCreate() {
            // Filled once per popup, in this order: goods details, then the promotion rows, then
            // the confirm handler.
            setGoodsView()
            setPromotionList()
            btn_sure.setOnClickListener { onSureClick(this) }
        }
        //确定
        private fun onSureClick(popupView: MyBottomPopupView){
            // The popup closes before the listener runs. The listener gets whatever promotionNo
            // holds at that moment, which is still the goods' current promotion if no row was
            // tapped.
            popupView.dismiss()
            listener.onPromotionSelected(promotionNo)
        }


        override fun getImplLayoutId(): Int {
            return R.layout.popup_newcart_chante_promotion
        }
        override fun getMaxHeight(): Int {
            // The popup is capped at 70% of XPopupUtils.getAppHeight(context), so a value of 2000 gives a
            // 1400 limit.
            return (XPopupUtils.getAppHeight(context) * .7f).toInt()
        }

        /**
         * 设置商品的View
         */
        @SuppressLint("SetTextI18n")
        fun setGoodsView() {
            tv_itemName.text =  goods.appNote+goods.itemName
            tv_unit.text ="/"+goods.unit
            tv_itemSize.text = goods.itemSize
            tv_price.text = goods.price.toString()

            //加载图片
            GoodsItemBinder.loadGoodsPicture(activity, iv_pic, goods)
            //退货标签
            GoodsItemBinder.hideReturnTag(tv_enReturnGoods, goods)
            //商品禁运标签
            GoodsItemBinder.bindProhibitTag(tv_isProhibit, goods)
            // 库存类型
            GoodsItemBinder.bindStockType(activity, tv_stockType, goods)
            // 保质期
            GoodsItemBinder.bindProductionDate(goods ,ll_productionDate, tv_productionDate)
            // 库存
            GoodsItemBinder.bindStockQty(goods, tv_stockQty)
            // 删除价
            tv_oldPrice.paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
            // The struck-through old price is hidden by default. Only the points branch, the bound
            // branch below or PromotionHelper.bindPrice can show it again.
            tv_oldPrice.visibility = View.GONE
            if(goods.rewardPoint > 0){
                tv_oldPrice.visibility = View.VISIBLE
                tv_jf_bd.visibility = View.VISIBLE
                tv_jf_bd.text = "积分"
            }
            // Bound goods (isBind "1") show bdPsPrice as the struck-through price under the combo
            // label and hide the current-promotion tag.
            if(goods.isBind == "1"){
                tv_oldPrice.text = "¥"+ goods.bdPsPrice
                tv_oldPrice.visibility = View.VISIBLE
                tv_jf_bd.visibility = View.VISIBLE
                tv_jf_bd.text = "组合促销"
                tv_currentPromotion.visibility = View.GONE
            }else {
                if(goods.isBind != "1"){
                    // For any other isBind value the points/combo label is hidden, and
                    // PromotionHelper sets the promotion tag, the current price and the old price.
                    tv_jf_bd.visibility = View.GONE
                    // 商品促销
                    PromotionHelper.bindPromotionLabel(goods, tv_currentPromotion)
                    PromotionHelper.bindPrice(goods, tv_price, tv_oldPrice)
                }
            }
        }

        /**
         * 设置促销活动列表
         * 需要设置当前的
         */
        fun setPromotionList(){
            // Rows appear in a fixed order: first the four single promotion objects, then the
            // first entry of each of the eight list types. That gives at most twelve rows, and
            // later entries in a list are never offered.
            var promotionList: MutableList<PromotionGoods> = ArrayList()
            if(goods.msPromotionGoods != null) promotionList.add(goods.msPromotionGoods!!)
            if(goods.fsPromotionGoods != null) promotionList.add(goods.fsPromotionGoods!!)
            if(goods.sdPromotionGoods != null) promotionList.add(goods.sdPromotionGoods!!)
            if(goods.zkPromotionGoods != null) promotionList.add(goods.zkPromotionGoods!!)
            if(!CollectionUtils.isListEmpty(goods.szPromotionGoods)) promotionList.add(goods.szPromotionGoods.first())
            if(!CollectionUtils.isListEmpty(goods.bfPromotionGoods)) promotionList.add(goods.bfPromotionGoods.first())
            if(!CollectionUtils.isListEmpty(goods.bgPromotionGoods)) promotionList.add(goods.bgPromotionGoods.first())
            if(!CollectionUtils.isListEmpty(goods.mjPromotionGoods)) promotionList.add(goods.mjPromotionGoods.first())
            if(!CollectionUtils.isListEmpty(goods.mqPromotionGoods)) promotionList.add(goods.mqPromotionGoods.first())
            if(!CollectionUtils.isListEmpty(goods.aszPromotionGoods)) promotionList.add(goods.aszPromotionGoods.first())  //数量累加首赠
            if(!CollectionUtils.isListEmpty(goods.abfPromotionGoods)) promotionList.add(goods.abfPromotionGoods.first())  //数量累加满赠
            if(!CollectionUtils.isListEmpty(goods.amjPromotionGoods)) promotionList.add(goods.amjPromotionGoods.first()) //数量累加满减

            //初始化设置
            RecyclerLayouts.setBaseVertical(activity, rcv_promotion)
            RecyclerLayouts.setItemDecoration(rcv_promotion, 10, 10, 0,0)
            // Passes this view and the outer popup so each row can read goods, promotionNo and the
            // two colors.
            val adapter = PromotionAdapter(promotionList, this, this@ChangeCartPromotionPopup)
            rcv_promotion.adapter = adapter
        }

        inner class PromotionAdapter(list: MutableList<PromotionGoods>,
                                   private val popupView: MyBottomPopupView,
                                   private val popup: ChangeCartPromotionPopup): BaseQuickAdapter<PromotionGoods, BaseViewHolder>(R.layout.item_newcart_change_promotion, list) {

            /**
             * Chooses the row texts by the first code found in sheetNo, checked in the order MS,
             * FS, SD, ZK, SZ, BF, BG, then MJ or MQ. A sheetNo that contains none of these gets no
             * text set here, but its highlight and click handler are still bound below.
             */
            override fun convert(helper: BaseViewHolder, item: PromotionGoods) {
                if (item!!.sheetNo.contains("MS")) {
                    helper!!.setText(R.id.tv_promotionName, "限时秒杀")
                    // The remaining seckill quantity is buyQty minus orderQty, so buyQty 5 with
                    // orderQty 2 shows 3.
                    helper!!.setText(R.id.tv_promotionExplain, "秒杀价¥${item.price},限购数量${item.buyQty - item.orderQty}")
                }
                else if (item!!.sheetNo.contains("FS")) {
                    helper!!.setText(R.id.tv_promotionName, "首单特价")
                    helper!!.setText(R.id.tv_promotionExplain, "特价¥${item.price},限购数量${item.limitedQty}")
                }
                else if (item!!.sheetNo.contains("SD")) {
                    helper!!.setText(R.id.tv_promotionName, "特价限购")
                    helper!!.setText(R.id.tv_promotionExplain, "特价¥${item.price},限购数量${item.limitedQty}")
                }
                else if (item!!.sheetNo.contains("ZK")) {
                    helper!!.setText(R.id.tv_promotionName, "限时折扣")
                    // The discount is read from the goods' zkPromotionGoods, the same object that
                    // was added to the list, and multiplied by ten before the 折 suffix.
                    helper!!.setText(R.id.tv_promotionExplain, "${popupView.goods.zkPromotionGoods!!.discount*10}折优惠")
                }
                else if (item!!.sheetNo.contains("SZ")){
                    // 先判断子模式
                    when(item!!.filterType){
                        "1" ->  helper!!.setText(R.id.tv_promotionName, "类别首赠")
                        "2" ->  helper!!.setText(R.id.tv_promotionName, "品牌首赠")
                        "3" ->  helper!!.setText(R.id.tv_promotionName, "商品首赠")
                        else ->  helper!!.setText(R.id.tv_promotionName, "全场首赠")
                    }
                    // 详情如果有设置就用详情字段
                    if (StringUtils.isBlank(item!!.explain)){
                        // filterType "1", "2" and "3" select category, brand and item wording. Any
                        // other value falls to the storewide text, matching the title chosen just
                        // above.
                        when(item!!.filterType){
                            "1" ->  helper!!.setText(R.id.tv_promotionExplain, "首次购买此类别商品可获得赠品")
                            "2" ->  helper!!.setText(R.id.tv_promotionExplain, "首次购买此品牌商品可获得赠品")
                            "3" ->  helper!!.setText(R.id.tv_promotionExplain, "首次购买指定商品可获得赠品")
                            else ->  helper!!.setText(R.id.tv_promotionExplain, "首次购买可获得赠品")
                        }
                    } else {
                        // A non-blank explain always overrides the generated wording.
                        helper!!.setText(R.id.tv_promotionExplain, item.explain)
                    }
                }
                else if (item.sheetNo.contains("BF")) {
                    // 先判断子模式
                    when(item!!.filterType){
                        "1" ->  helper!!.setText(R.id.tv_promotionName, "类别满赠")
                        "2" ->  helper!!.setText(R.id.tv_promotionName, "品牌满赠")
                        "3" ->  helper!!.setText(R.id.tv_promotionName, "商品满赠")
                        else ->  helper!!.setText(R.id.tv_promotionName, "全场满赠")
                    }
                    // 详情如果有设置就用详情字段
                    if (StringUtils.isBlank(item!!.explain)){
                        // Same filterType mapping as the first-gift branch, here with
                        // buy-and-get-gift wording.
                        when(item!!.filterType){
                            "1" ->  helper!!.setText(R.id.tv_promotionExplain, "购买此类别商品可获得赠品")
                            "2" ->  helper!!.setText(R.id.tv_promotionExplain, "购买此品牌商品可获得赠品")
                            "3" ->  helper!!.setText(R.id.tv_promotionExplain, "购买指定商品可获得赠品")
                            else ->  helper!!.setText(R.id.tv_promotionExplain, "购买可获得赠品")
                        }
                    } else {
                        helper!!.setText(R.id.tv_promotionExplain, item.explain)
                    }
                }
                else if (item.sheetNo.contains("BG")) {
                    // 先判断子模式
                    when(item!!.filterType){
                        "1" ->  helper!!.setText(R.id.tv_promotionName, "类别买赠")
                        "2" ->  helper!!.setText(R.id.tv_promotionName, "品牌买赠")
                        "3" ->  helper!!.setText(R.id.tv_promotionName, "商品买赠")
                        else ->  helper!!.setText(R.id.tv_promotionName, "全场买赠")
                    }
                    // 详情如果有设置就用详情字段
                    if (StringUtils.isBlank(item!!.explain)){
                        // BG rows reuse the BF fallback texts word for word; only their titles
                        // differ.
                        when(item!!.filterType){
                            "1" ->  helper!!.setText(R.id.tv_promotionExplain, "购买此类别商品可获得赠品")
                            "2" ->  helper!!.setText(R.id.tv_promotionExplain, "购买此品牌商品可获得赠品")
                            "3" ->  helper!!.setText(R.id.tv_promotionExplain, "购买指定商品可获得赠品")
                            else ->  helper!!.setText(R.id.tv_promotionExplain, "购买可获得赠品")
                        }
                    } else {
                        helper!!.setText(R.id.tv_promotionExplain, item.explain)
                    }
                }
                else if (item.sheetNo.contains("MJ") || item.sheetNo.contains("MQ")) {
                    // 先判断子模式
                    when(item!!.filterType){
                        "1" ->  helper!!.setText(R.id.tv_promotionName, "类别满减")
                        "2" ->  helper!!.setText(R.id.tv_promotionName, "品牌满减")
                        "3" ->  helper!!.setText(R.id.tv_promotionName, "商品满减")
                        else ->  helper!!.setText(R.id.tv_promotionName, "全场满减")
                    }
                    // 详情如果有设置就用详情字段
                    if (StringUtils.isBlank(item!!.explain)){
                        // MJ and MQ entries share this branch, so both show amount-reduction
                        // wording.
                        when(item!!.filterType){
                            "1" ->  helper!!.setText(R.id.tv_promotionExplain, "购买此类别商品可享受金额满减优惠")
                            "2" ->  helper!!.setText(R.id.tv_promotionExplain, "购买此品牌商品可享受金额满减优惠")
                            "3" ->  helper!!.setText(R.id.tv_promotionExplain, "购买指定商品可享受金额满减优惠")
                            else ->  helper!!.setText(R.id.tv_promotionExplain, "购买可享受金额满减优惠")
                        }
                    } else {
                        helper!!.setText(R.id.tv_promotionExplain, item.explain)
                    }
                }
                // 活动背景
                if(popup.promotionNo == item!!.sheetNo){
                    helper!!.setBackgroundResource(R.id.ll_item, R.drawable.bg_select_theme_round_5)
                    helper!!.setTextColor(R.id.tv_promotionExplain, popup.selectedColor)
                }else{
                    helper!!.setBackgroundResource(R.id.ll_item, R.drawable.bg_gray_round_5)
                    helper!!.setTextColor(R.id.tv_promotionExplain, popup.normalColor)
                }
                //点击事件
                helper!!.getView<LinearLayout>(R.id.ll_item).setOnClickListener { onItemClick(popup, item, this, it) }
            }

            /**
             * Only updates the shared selection and rebinds the rows; the listener hears nothing
             * until confirm.
             */
            private fun onItemClick(popup: ChangeCartPromotionPopup, item: PromotionGoods, adapter: PromotionAdapter, view: View) {
                popup.promotionNo = item.sheetNo
                // A full rebind redraws both the previously selected row and the newly selected
                // one.
                adapter.notifyDataSetChanged()
            }
        }
    }

    /* *
    * 选择促销活动信息返回回调
    * */
    interface SelectPromotionListener {
        /**
         * Receives the sheetNo selected at confirm time, or the goods' currentPromotionNo if the
         * user confirmed without tapping a row.
         */
        fun onPromotionSelected(promotionNo: String)
    }

}
