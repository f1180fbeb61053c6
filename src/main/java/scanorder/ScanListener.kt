/*
 * Callback contract for reporting messages, refresh and close requests, goods groups loaded per
 * manualNo, and scanned goods.
 */
package scanorder

import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.ScanGoods

interface ScanListener {
    fun onMessage(msg: String)
    fun onRefresh()
    fun onClose()
    fun onGroupsLoaded(manualNo: String, groups: List<GoodsGroup>)
    fun onScanned(scanGoods: ScanGoods)
}
