/*
 * Binds one PromotionGoods row: the sheet number (hidden while a refund is pending), the formatted
 * bonus amount, the memo and the online-pay marker.
 */
package com.bradavia.bbl.dialog

import adapter.QuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.PromotionGoods
import app.common.NumberFormatter
import app.session.StatusChecker

class MjDetailAdapter(
    mjmqList: List<PromotionGoods>
): QuickAdapter<PromotionGoods, BaseViewHolder>(R.layout.popup_item_mjmq, mjmqList) {

    override fun convert(holder: BaseViewHolder, item: PromotionGoods) {
        // This branch only hides the view; the else branch sets the text but does not make the
        // view visible again.
        if ( StatusChecker.isRefundPending()) {
            holder.setGone(R.id.tv_sheetNo, true)
        }else {
            holder.setText(R.id.tv_sheetNo, item.promotionSheetNo)
        }

        holder.setText(R.id.tv_money, NumberFormatter.formatDouble(item.bonousAmt))
        holder.setText(R.id.tv_memo, item.memo)

        //onlinePayFlag为"1"时才显示
        holder.setGone(R.id.tv_onlinePayFlag, item.onlinePayFlag != "1")
    }
}
