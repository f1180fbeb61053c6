package com.bradavia.bbl.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.DateUtils
import app.common.NumberFormatter
import app.goods.promo.GoodsItemBinder
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.R.id as ViewIds
import toast.ToastUtil
import adapter.QuickAdapter

class ExchangeGoodsAdapter(private val popup: ExchangeGoodsPopup, private val centerView: ExchangeGoodsPopup.MyCenterPopupView, list: MutableList<Goods>) : QuickAdapter<Goods, BaseViewHolder>(
    R.layout.popup_item_exchange_goods, list){
    /**
     * Listeners are set again on every bind, so they act on the item currently shown in this row.
     */
    override fun L(holder: BaseViewHolder, item: Goods) {
        GoodsItemBinder.loadGoodsPicture(context, holder.getView<ImageView>(R.id.iv_pic), item)
        holder.setText(R.id.tv_itemName, item.itemName)
        holder.setText(R.id.tv_itemSize, item.itemSize)
        holder.setText(R.id.tv_endDate, DateUtils.getDatePart(item.validEndDate))
        holder.setText(R.id.tv_price, NumberFormatter.formatDouble(item.price))
        holder.setText(R.id.tv_count, (item.exchangeCount.toInt()).toString())
        holder.getView<ImageView>(R.id.iv_minus).setOnClickListener { onMinusClick(item, popup, holder, centerView, it) }
        holder.getView<ImageView>(R.id.iv_plus).setOnClickListener { onPlusClick(centerView, popup, item, holder, it) }
    }

    private fun onMinusClick(item: Goods, popup: ExchangeGoodsPopup, holder: BaseViewHolder, centerView: ExchangeGoodsPopup.MyCenterPopupView, view: View) {
        // Counts never go below 0; each decrement also lowers the parent total by one.
        if (item.exchangeCount > 0) {
            popup.changed = true
            item.exchangeCount--
            holder.setText(R.id.tv_count, (item.exchangeCount.toInt()).toString())
            centerView.exchange.exchangeCount--
            centerView.findViewById<TextView>(ViewIds.tv_exchangeCount).text = centerView.exchange.exchangeCount.toInt().toString()
            val goods = centerView.exchangeGoodsList.find {
                it.itemNo == item.itemNo && it.batchNo == item.batchNo && it.flowNo == item.flowNo
            }
            // A matching entry stays in exchangeGoodsList even when its count reaches 0.
            goods?.let {
                it.exchangeCount = item.exchangeCount
            }
        }
    }

    private fun onPlusClick(centerView: ExchangeGoodsPopup.MyCenterPopupView, popup: ExchangeGoodsPopup, item: Goods, holder: BaseViewHolder, view: View) {
        // The cap applies to the parent total across all rows, not per row: with couponsQnty 5 and
        // a total of 5, plus on any row only warns.
        if (centerView.exchange.exchangeCount < centerView.exchange.couponsQnty) {
            popup.changed = true
            item.exchangeCount++
            holder.setText(R.id.tv_count, (item.exchangeCount.toInt()).toString())
            centerView.exchange.exchangeCount++
            centerView.findViewById<TextView>(ViewIds.tv_exchangeCount).text = centerView.exchange.exchangeCount.toInt().toString()
            val goods = centerView.exchangeGoodsList.find {
                it.itemNo == item.itemNo && it.batchNo == item.batchNo && it.flowNo == item.flowNo
            }
            // The first increment of an unlisted item adds the row object itself, so later edits
            // to it show in the list directly.
            if(goods == null){
                centerView.exchangeGoodsList.add(item)
            }else{
                goods.exchangeCount = item.exchangeCount
            }
        } else {
            ToastUtil.showWarning("不能超过最大兑换数量" + centerView.exchange.couponsQnty.toInt())
        }
    }
}
