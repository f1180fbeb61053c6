/*
 * View contract for ScanPresenter that receives scanned goods, export completion and LoadingView's
 * callbacks.
 */
package app.scan

import app.base.LoadingView
import com.bradavia.bbl.bean.ScanGoods

interface ScanView : LoadingView {
    fun showScanGoods(scanGoods: List<ScanGoods>)
    fun onExportSuccess()
}
