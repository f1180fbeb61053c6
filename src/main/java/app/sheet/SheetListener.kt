/*
 * Callback that receives the sheet list after SheetPresenter has loaded and filtered it.
 */
package app.sheet

import com.bradavia.bbl.bean.Sheet

interface SheetListener {

    fun onSheetsLoaded(sheetList:MutableList<Sheet>)

}
