/*
 * Binds one GoodsBatch to each batch row: the sheet number, outQty formatted by
 * NumberFormatter.intString, and productionDate and effcetDate reduced by DateUtils.getDatePart.
 */
package com.bradavia.bbl.mvp.mine.batch

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.GoodsBatch

import adapter.QuickAdapter

import app.common.DateUtils
import app.common.NumberFormatter

class BatchItemAdapter(list: MutableList<GoodsBatch>) : QuickAdapter<GoodsBatch, BaseViewHolder>(R.layout.item_mine_batch, list) {

    override fun convert(holder: BaseViewHolder, item: GoodsBatch) {
        holder.setText(R.id.tv_sheetNo, item.sheetNo)
        holder.setText(R.id.tv_count, NumberFormatter.intString(item.outQty))
        holder.setText(R.id.tv_productDate, DateUtils.getDatePart(item.productionDate))
        holder.setText(R.id.tv_effcetDate, DateUtils.getDatePart(item.effcetDate))
    }
}
