/*
 * Binds each Goods of a sheet to a thumbnail cell, loading its picture into the rounded image and
 * showing its realQty after a fixed quantity prefix.
 */
package com.bradavia.bbl.mvp.mine.sheet_list

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.makeramen.roundedimageview.RoundedImageView
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import app.goods.promo.GoodsItemBinder
import app.common.NumberFormatter
import adapter.QuickAdapter

class GoodsPicAdapter(data: MutableList<Goods>) :
    QuickAdapter<Goods, BaseViewHolder>(R.layout.item_sheet_pic, data) {
    override fun convert(holder: BaseViewHolder, item: Goods) {
        GoodsItemBinder.loadGoodsPicture(context, holder.getView<RoundedImageView>(R.id.riv), item)
        // The count text is the fixed prefix followed by realQty as formatted by
        // NumberFormatter.intString.
        holder.setText(R.id.tvCount, "数量：" + NumberFormatter.intString(item.realQty))
    }
}
