/*
 * An attached popup lists dates in a vertical list and puts a check icon on each row whose
 * dateTime equals selectDate's. A tap on a row calls DateSelectListener only when that row is not
 * selectDate, and then closes the popup. convert reads the selectDate property each time a row is
 * bound, so a later reassignment changes only the rows bound after it.
 */
package com.bradavia.bbl.dialog

import android.content.Context
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.AttachPopupView
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.DateInfo
import ui.RecyclerLayouts
import adapter.QuickAdapter

class CheckDatePopup(
    context: Context,
    var selectDate: DateInfo,
    var dateInfoList: List<DateInfo>,
    var iCheckDate: DateSelectListener
) : AttachPopupView(context) {
    override fun onCreate() {
        super.onCreate()
        RecyclerLayouts.setBaseVertical(context, findViewById(R.id.rcv_date))
        RecyclerLayouts.setItemDecoration(findViewById(R.id.rcv_date),5,5,0,0)
        findViewById<RecyclerView>(R.id.rcv_date).adapter=object: QuickAdapter<DateInfo, BaseViewHolder>(R.layout.item_goods_scan_goods_date, dateInfoList){
            override fun convert(holder: BaseViewHolder, item: DateInfo) {
                holder.setText(R.id.tv_week,item.week)
                holder.setText(R.id.tv_date,item.dateTime)
                // The check icon compares dateTime strings, while the click handler compares whole
                // DateInfo objects.
                holder.setGone(R.id.iv_checked,item.dateTime!=selectDate.dateTime)
                // Tapping a row equal to selectDate skips the listener; dismiss() runs either way.
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener { view ->
                    if(selectDate!=item) iCheckDate.onDateSelected(item)
                    dismiss()
                }
            }
        }
    }
    /**
     * The owner implements this, and it runs before dismiss() for a newly chosen date.
     */
    interface DateSelectListener{
        fun onDateSelected(dateInfo: DateInfo)
    }
    override fun getImplLayoutId(): Int {
        return R.layout.popup_date_screen
    }
}
