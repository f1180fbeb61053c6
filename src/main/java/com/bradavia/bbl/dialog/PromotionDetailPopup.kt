/*
 * Shows a bottom sheet listing every tier of one promotion attached to a product, with nested gift
 * lists for gift-type promotions. showPromotionDetail wraps both beans in a MyBottomPopupView. Its
 * onCreate picks one promotion list from Goods by testing which code pGoods.sheetNo contains and
 * by filterType, then binds that list through PromotionItemAdapter. Each row repeats the same
 * sheetNo test to build its condition text, and for gift kinds it calls back into setGiftAdapter
 * to fill its own nested RecyclerView with GiftAdapter rows. When filterType is not "0", each row
 * also offers a link that starts GoodsPoolAct.
 */
package com.bradavia.bbl.dialog

import adapter.QuickAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.mvp.goods.goods_pool.GoodsPoolAct
import popup.XPopupHelper
import ui.RecyclerLayouts

/**
 * Holds the activity that hosts every popup built here and that also starts GoodsPoolAct from a
 * row.
 */
class PromotionDetailPopup(val activity : RxAppCompatActivity) {

    /**
     * Each call creates a new MyBottomPopupView around the given beans, and nothing is kept
     * between calls.
     */
    fun showPromotionDetail(goods: Goods, pGoods: PromotionGoods) {
        XPopupHelper.Builder(activity)
            .asCustom(MyBottomPopupView(goods, pGoods))
            .show()
    }

    /**
     * Inner so it can reach activity. The adapters are nested rather than inner classes, so they
     * receive it explicitly.
     */
    inner class MyBottomPopupView(var goods: Goods, var pGoods: PromotionGoods) : BottomPopupView(activity){

        override fun getImplLayoutId(): Int {
            return R.layout.popup_promotion_detail
        }

        override fun getPopupHeight(): Int {
            // The height is half of XPopupUtils.getAppHeight(context), truncated to an Int.
            return (XPopupUtils.getAppHeight(context) * 0.5f).toInt()
        }

        override fun onCreate() {
            // The title comes from pGoods and the rows come from goods, because pGoods only
            // selects which of goods' lists is shown.
            findViewById<TextView>(R.id.tv_title).text = pGoods.promotionName
            //获取promotionGoods
            val list = if (pGoods.sheetNo.contains("SZ")){
                // The sheetNo tests run in the order SZ, BF, BG, MJ, MQ, so a sheetNo containing
                // two codes takes the first. For SZ, BF and MJ, filterType "0" picks
                // aszPromotionGoods, abfPromotionGoods or amjPromotionGoods instead of the plain
                // list. BG and MQ ignore filterType.
                if (pGoods.filterType == "0"){
                    goods.aszPromotionGoods
                }else{
                    goods.szPromotionGoods
                }
            }else if (pGoods.sheetNo.contains("BF")){
                if (pGoods.filterType == "0"){
                    goods.abfPromotionGoods
                }else{
                    goods.bfPromotionGoods
                }
            }else if (pGoods.sheetNo.contains("BG")){
                goods.bgPromotionGoods
            }else if (pGoods.sheetNo.contains("MJ")){
                if (pGoods.filterType == "0"){
                    goods.amjPromotionGoods
                }else{
                    goods.mjPromotionGoods
                }
            }else if (pGoods.sheetNo.contains("MQ")){
                goods.mqPromotionGoods
            }else{
                // A sheetNo containing none of the codes yields an empty list, so the sheet shows
                // only its title.
                ArrayList<PromotionGoods>()
            }
            RecyclerLayouts.setBaseVertical(activity, findViewById<RecyclerView>(R.id.rcv_detail))
            RecyclerLayouts.setItemDecoration(findViewById<RecyclerView>(R.id.rcv_detail), 5, 5, 0, 0)
            // Passing this and the outer popup lets each row read goods and pGoods, call
            // setGiftAdapter and reach activity for navigation.
            val adapter = PromotionItemAdapter(list, this, this@PromotionDetailPopup)
            findViewById<RecyclerView>(R.id.rcv_detail).adapter = adapter
        }

        /**
         * Turns one PromotionGoods into gift rows. When giftListQty holds "/"-separated values,
         * names, quantities and units are split and paired by position, with one new
         * PromotionGoods per quantity. Otherwise the item itself is the single row. Example:
         * giftName "A/B", giftListQty "1/2" and giftUnitNo "box/bag" give rows (A, 1, box) and (B,
         * 2, bag).
         */
        fun setGiftAdapter(rcvGift : RecyclerView, pGoods : PromotionGoods){
            //适配器数据为list
            val list = ArrayList<PromotionGoods>()
            //判断是否有多个赠品（以"/"分隔）
            if (pGoods.giftListQty.contains("/")){
                //多个名称
                val names = pGoods.giftName.split("/")
                //多个数量
                val qtys = pGoods.giftListQty.split("/")
                //多个单位
                val units = pGoods.giftUnitNo.split("/")
                //按数量遍历
                qtys.indices.forEach { index ->
                    val gift = PromotionGoods()
                    // Only the three gift fields are set on each split row, and GiftAdapter reads
                    // nothing else.
                    gift.giftName = names[index]
                    gift.giftListQty = qtys[index]
                    gift.giftUnitNo = units[index]
                    list.add(gift)
                }
            }else{
                //只有一个赠品
                list.add(pGoods)
            }

            RecyclerLayouts.setBaseVertical(activity, rcvGift)
            // A new GiftAdapter is attached every time a promotion row is bound, replacing
            // whatever the recycled row held.
            rcvGift.adapter = GiftAdapter(list)
        }
    }

    /**
     * bottomPopup.pGoods decides the format of every row; the row item's own sheetNo is never
     * read.
     */
    private class PromotionItemAdapter(
        list : List<PromotionGoods>, val bottomPopup : MyBottomPopupView, val popup : PromotionDetailPopup
    ) : QuickAdapter<PromotionGoods, BaseViewHolder>(R.layout.item_goods_detail_promotion_detial,list) {
        override fun convert(holder: BaseViewHolder, item: PromotionGoods) {
            holder.getView<RecyclerView>(R.id.rcvGift).apply {
                // Tests the same codes in the same order as onCreate, so each row is formatted for
                // the list it came from. The nested gift list is made visible only for SZ, BF and
                // BG and hidden for MJ and MQ. Each branch sets visibility itself because rows are
                // reused.
                if (bottomPopup.pGoods.sheetNo.contains("SZ") || bottomPopup.pGoods.sheetNo.contains("BF")){
                    visibility = View.VISIBLE
                    holder.setText(R.id.tv_condition,"购买满${item.reachVal}元送赠品：")
                    bottomPopup.setGiftAdapter(this, item)
                }else if (bottomPopup.pGoods.sheetNo.contains("BG")){
                    // BG shows a quantity condition in goods.unit instead of a money threshold. A
                    // measureFlag of "1" keeps the decimal value; any other flag shows it through
                    // toInt(), so 3.0 reads "3".
                    visibility = View.VISIBLE
                    //如果是计量商品 展示小数
                    val qty = if (bottomPopup.goods.measureFlag == "1"){
                        item.buyQty.toString()
                    }else{
                        item.buyQty.toInt().toString()
                    }
                    //bgType为1 连续买赠 否则 阶梯买赠
                    if (item.bgType == "1"){
                        holder.setText(R.id.tv_condition,"每买${qty}${bottomPopup.goods.unit}送赠品：")
                    }else{
                        holder.setText(R.id.tv_condition,"买满${qty}${bottomPopup.goods.unit}送赠品：")
                    }
                    // Overwrites giftListQty with the whole-number form of giftQty, which never
                    // contains "/". As a result, setGiftAdapter always shows this item as a single
                    // gift row; for example, giftQty 2.0 becomes "2". The change stays on the list
                    // item, so later binds see the same value.
                    item.giftListQty = item.giftQty.toInt().toString()
                    bottomPopup.setGiftAdapter(this, item)
                }else if (bottomPopup.pGoods.sheetNo.contains("MJ")){
                    // MJ thresholds use reachVal and subMoney as given, with no rounding.
                    visibility = View.GONE
                    //bgType为1 连续满减 否则 阶梯满减
                    if (item.bgType == "1"){
                        holder.setText(R.id.tv_condition,"每买${item.reachVal}元减${item.subMoney}元")
                    }else{
                        holder.setText(R.id.tv_condition,"买满${item.reachVal}元减${item.subMoney}元")
                    }
                }else if (bottomPopup.pGoods.sheetNo.contains("MQ")){
                    // MQ formats the quantity the same way as BG but ends with a money reduction
                    // and hides the gift list.
                    visibility = View.GONE
                    //如果是计量商品 展示小数
                    val qty = if (bottomPopup.goods.measureFlag == "1"){
                        item.buyQty.toString()
                    }else{
                        item.buyQty.toInt().toString()
                    }
                    //bgType为1 连续满减 否则 阶梯满减
                    if (item.bgType == "1"){
                        holder.setText(R.id.tv_condition,"每买${qty}${bottomPopup.goods.unit}减${item.subMoney}元")
                    }else{
                        holder.setText(R.id.tv_condition,"买满${qty}${bottomPopup.goods.unit}减${item.subMoney}元")
                    }
                }
            }
            //filterType 为0 隐藏 否则显示并可进入商品池
            if (bottomPopup.pGoods.filterType == "0"){
                // The link is hidden using pGoods.filterType rather than the item, so every row of
                // one sheet shows it or none does. This is the same flag that chose the list in
                // onCreate.
                holder.setGone(R.id.tv_allGoods, true)
            }else{
                holder.setGone(R.id.tv_allGoods, false)
                // The listener is set again on each bind, replacing the previous one, so a reused
                // row opens the pool for its current item.
                holder.getView<TextView>(R.id.tv_allGoods).setOnClickListener {
                    gotoGoodsPool(item, bottomPopup, popup, it)
                }
            }
        }

        companion object {
            /**
             * Kept in the companion so it holds no adapter state, and everything it needs is
             * passed in.
             */
            private fun gotoGoodsPool(
                item: PromotionGoods,
                bottomPopup: MyBottomPopupView,
                popup: PromotionDetailPopup,
                it: View
            ) {
                // putSerializable requires the item to be Serializable. The three values travel
                // together in one Bundle stored under the "bundle" extra, not as separate extras.
                val bundle = Bundle().apply {
                    putSerializable("promotionGoods", item)
                    putString("sourceType", bottomPopup.goods.sourceType)
                    putString("sourceNo", bottomPopup.goods.sourceNo)
                }

                val intent = Intent(popup.activity, GoodsPoolAct::class.java).apply {
                    putExtra("bundle", bundle)
                }
                popup.activity.startActivity(intent)
            }
        }

    }

    /**
     * Shows one gift per row, with name, quantity and unit as plain text exactly as setGiftAdapter
     * prepared them.
     */
    private class GiftAdapter(list : List<PromotionGoods>) : QuickAdapter<PromotionGoods, BaseViewHolder>(R.layout.item_goods_detail_promotion_gift,list){
        override fun convert(holder: BaseViewHolder, item: PromotionGoods) {
            holder.setText(R.id.tv_giftName, item.giftName)
            holder.setText(R.id.tv_giftQty, item.giftListQty)
            holder.setText(R.id.tv_giftUnit, item.giftUnitNo)
        }
    }
}
