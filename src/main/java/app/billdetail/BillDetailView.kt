package app.billdetail

import com.bradavia.bbl.bean.BillDetail

interface BillDetailView {
    /** The rows of a bill, empty when none could be loaded. */
    fun onDetailsLoaded(billDetailList: List<BillDetail>)
}
