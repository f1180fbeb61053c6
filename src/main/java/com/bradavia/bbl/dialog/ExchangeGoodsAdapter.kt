/*
 * Two list adapters for goods exchange dialogs: ExchangePopupAdapter draws the rows of an
 * ExchangePopup, and ExchangeGoodsAdapter draws the sub-goods inside an ExchangeGoodsPopup opened
 * from one of those rows. Both change Goods.exchangeCount in place through minus and plus buttons
 * and set their popup's changed flag. Both add items to the dialog's shared exchangeGoodsList.
 * Entries in that list are matched by itemNo, batchNo and flowNo. Sub-goods counts also move the
 * parent exchange's own exchangeCount, which the outer row reads back once the sub-popup reports
 * it finished.
 */
package com.bradavia.bbl.dialog

import com.chad.library.adapter.base.BaseQuickAdapter
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.DateUtils
import app.common.NumberFormatter
import app.goods.promo.GoodsItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import toast.ToastUtil
import adapter.QuickAdapter
import android.annotation.SuppressLint
import app.dialog.ISelectFinish

/**
 * Each row is a sub-good of the single parent item held in centerView.exchange, and every step on
 * a row moves that parent's total as well.
 */
class ExchangeGoodsAdapter(private val popup: ExchangeGoodsPopup, private val centerView: ExchangeGoodsPopup.MyCenterPopupView, list: MutableList<Goods>) : QuickAdapter<Goods, BaseViewHolder>(
    R.layout.popup_item_exchange_goods, list){
    /**
     * Listeners are set again on every bind because holders are recycled, so each click acts on
     * the item currently bound.
     */
    override fun convert(holder: BaseViewHolder, item: Goods) {
        GoodsItemBinder.loadGoodsPicture(context, holder.getView<ImageView>(R.id.iv_pic), item)
        holder.setText(R.id.tv_itemName, item.itemName)
        holder.setText(R.id.tv_itemSize, item.itemSize)
        holder.setText(R.id.tv_endDate, DateUtils.getDatePart(item.validEndDate))
        holder.setText(R.id.tv_price, NumberFormatter.formatDouble(item.price))
        holder.setText(R.id.tv_count, (item.exchangeCount.toInt()).toString())
        holder.getView<ImageView>(R.id.iv_minus).setOnClickListener { onMinusClick(item, popup, holder, centerView, it) }
        holder.getView<ImageView>(R.id.iv_plus).setOnClickListener { onPlusClick(centerView, popup, item, holder, it) }
    }

    /**
     * Runs only while the row count is above zero; the row count and the parent total each drop by
     * one, and the shared list entry, if any, takes the new count even when it reaches zero.
     */
    private fun onMinusClick(item: Goods, popup: ExchangeGoodsPopup, holder: BaseViewHolder, centerView: ExchangeGoodsPopup.MyCenterPopupView, view: View) {
        if (item.exchangeCount > 0) {
            popup.changed = true
            item.exchangeCount--
            holder.setText(R.id.tv_count, (item.exchangeCount.toInt()).toString())
            centerView.exchange.exchangeCount--
            centerView.findViewById<TextView>(R.id.tv_exchangeCount).text = centerView.exchange.exchangeCount.toInt().toString()
            // A sub-good's batchNo and flowNo are copied from the parent when loaded, so this
            // match finds entries picked earlier for the same parent.
            val goods = centerView.exchangeGoodsList.find {
                it.itemNo == item.itemNo && it.batchNo == item.batchNo && it.flowNo == item.flowNo
            }
            goods?.let {
                it.exchangeCount = item.exchangeCount
            }
        }
    }

    private fun onPlusClick(centerView: ExchangeGoodsPopup.MyCenterPopupView, popup: ExchangeGoodsPopup, item: Goods, holder: BaseViewHolder, view: View) {
        // The limit is checked on the parent total, not on this row, e.g. with couponsQnty 3 and
        // two rows at 2 and 1, neither row can go up.
        if (centerView.exchange.exchangeCount < centerView.exchange.couponsQnty) {
            popup.changed = true
            item.exchangeCount++
            holder.setText(R.id.tv_count, (item.exchangeCount.toInt()).toString())
            centerView.exchange.exchangeCount++
            centerView.findViewById<TextView>(R.id.tv_exchangeCount).text = centerView.exchange.exchangeCount.toInt().toString()
            val goods = centerView.exchangeGoodsList.find {
                it.itemNo == item.itemNo && it.batchNo == item.batchNo && it.flowNo == item.flowNo
            }
            // The first pick adds this object to the shared list, so later changes to it also show
            // there.
            if(goods == null){
                centerView.exchangeGoodsList.add(item)
            }else{
                goods.exchangeCount = item.exchangeCount
            }
        } else {
            // Warns that the maximum exchange quantity cannot be exceeded, naming couponsQnty.
            ToastUtil.showWarning("不能超过最大兑换数量" + centerView.exchange.couponsQnty.toInt())
        }
    }
}

/**
 * The rows of ExchangePopup: the goods that a coupon or points can be exchanged for.
 */

class ExchangePopupAdapter(val popup: ExchangePopup, val centerView: ExchangePopup.MyCenterPopupView, dataList: MutableList<Goods>?) :
    BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.popup_item_exchange, dataList) {

    @SuppressLint("SetTextI18n")
    override fun convert(helper: BaseViewHolder, item: Goods) {
        with(item) {
            helper.setText(R.id.tv_batchNo, batchNo)
            helper.setText(R.id.tv_couponsQnty, couponsQnty.toInt().toString())
            helper.setText(R.id.tv_itemName, itemName)
            helper.setText(R.id.tv_itemSize, itemSize)
            helper.setText(R.id.tv_endDate, DateUtils.getDatePart(validEndDate))
            helper.setText(R.id.tv_price, NumberFormatter.formatDouble(price))
            // Rows with specType "2" hide the stepper and show the detail section, whose tv_detial
            // link opens the sub-goods popup; other rows show the stepper.
            helper.setGone(R.id.ll_change, specType=="2")
            helper.setGone(R.id.ll_detail, specType !="2")
            helper.setGone(R.id.tv_specType, specType !="2")
            helper.setText(R.id.tv_count, exchangeCount.toInt().toString())
            // This total changes only when the sub-goods popup reports a change, not on stepper
            // clicks.
            helper.setText(R.id.tv_exchangeCount, exchangeCount.toInt().toString())

            // 操作-  此商品 减
            helper.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                // Lowering the count leaves exchangeGoodsList as it is, so an item stays listed at
                // zero.
                if (item.exchangeCount > 0) {
                    popup.isChanged = true
                    item.exchangeCount -= 1
                    helper.setText(R.id.tv_count, item.exchangeCount.toInt().toString())
                }
            }
            // 操作-  点击增加
            helper.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                // Here the limit is the item's own couponsQnty, e.g. 2 allows counts 0, 1 and 2.
                if (item.exchangeCount < item.couponsQnty) {
                    popup.isChanged = true
                    item.exchangeCount += 1
                    helper.setText(R.id.tv_count, item.exchangeCount.toInt().toString())

                    // 将此商品添加至 新增的兑换商品
                    val findGoods = centerView.exchangeGoodsList.find { it.itemNo == item.itemNo && it.batchNo == item.batchNo && it.flowNo == item.flowNo }
                    // The item is added only once; later steps change the same object, so the list
                    // stays in step.
                    if (findGoods == null) {
                        centerView.exchangeGoodsList.add(item)
                    }
                } else {
                    ToastUtil.showWarning("不能超过最大兑换数量${item.couponsQnty.toInt()}")
                }
            }
            // 打开商品兑换
            helper.getView<TextView>(R.id.tv_detial).setOnClickListener {
                // A new ExchangeGoodsPopup per click starts with changed false; it gets this row
                // as its parent and the same shared list.
                ExchangeGoodsPopup(popup.activity, object : ISelectFinish {
                    override fun onSelectFinish() {
                        popup.isChanged=true
                        // The sub-popup changed item.exchangeCount through its exchange field, so
                        // the total is read again here.
                        helper.setText(R.id.tv_exchangeCount, item.exchangeCount.toInt().toString())
                    }
                }).showExchangeDialog(item, centerView.exchangeGoodsList)
            }

        }
    }
}
