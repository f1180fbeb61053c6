package returncan

import com.bradavia.bbl.bean.Sheet

interface ReturnCanListView {
    /** The delivered orders that goods can still be returned from. */
    fun showSheetList(sheetList: MutableList<Sheet>)
}
