/*
 * Binds each OrderRecord row of a connected list. The first row shows the round icon and hides its
 * upper line. Every later row shows the check_off icon. The last row hides its lower line, so the
 * lines stop at both ends. The date, price, optional specification suffix and sup_name fill the
 * text fields.
 */
package com.bradavia.bbl.dialog

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.OrderRecord
import app.common.StringUtils

class GoodsOrderRecordAdapter(list: MutableList<OrderRecord>) : BaseQuickAdapter<OrderRecord, BaseViewHolder>(R.layout.item_goods_order_record, list) {

    override fun convert(holder: BaseViewHolder, item: OrderRecord) {
        if (holder.adapterPosition == 0) {
            holder.setImageResource(R.id.iv, R.mipmap.round)
            holder.setVisible(R.id.v_lineUp, false)
        } else {
            holder.setVisible(R.id.v_lineUp, true)
            holder.setImageResource(R.id.iv, R.mipmap.check_off)
        }
        // With a single record, position 0 is also the last row, so both lines are hidden on it.
        if (holder.adapterPosition == data.size - 1) {
            holder.setVisible(R.id.v_lineDwon, false)
        } else {
            holder.setVisible(R.id.v_lineDwon, true)
        }
        holder.setText(R.id.tv_date, item.add_date)
        holder.setText(R.id.tv_price, item.sale_price)
        // A specifications value of "box" shows as "/box" next to the price; a blank value leaves
        // the unit text empty.
        if (StringUtils.isBlank(item.specifications)) {
            holder.setText(R.id.tv_unit, "")
        } else {
            holder.setText(R.id.tv_unit, "/${item.specifications}")
        }
        holder.setText(R.id.tv_dBranchName, item.sup_name)
    }
}
