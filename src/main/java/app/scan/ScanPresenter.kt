/*
 * Loads the goods scanned on a chosen date from the local LitePal database and uploads them to the
 * server as one JSON array. loadScanGoods fills the presenter's scanGoods list, which exportGoods
 * then serializes, so an export sends whatever the last load left there plus any edits made
 * through getScanGoods. The failure callbacks show a toast and hide loading, and success only
 * calls onExportSuccess.
 */
package app.scan

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.DateInfo
import com.bradavia.bbl.bean.ScanGoods
import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

class ScanPresenter(var activity: RxAppCompatActivity) : BasePresenter<ScanView>() {

    private val scanGoods: MutableList<ScanGoods> = ArrayList()


    fun loadScanGoods(selectDate: DateInfo) {
        // The list is cleared and refilled in place, so the instance the view and callers received
        // stays the same.
        scanGoods.clear()
        val goods: List<ScanGoods> = LitePal.where("date = ? and itemId = ?", selectDate.dateTime, "")
            .find(ScanGoods::class.java)
        scanGoods.addAll(goods)
        attachedView!!.showScanGoods(scanGoods)
    }

    /**
     * Returns the presenter's own list, not a copy, so a caller's edits change what exportGoods
     * sends.
     */
    fun getScanGoods(): MutableList<ScanGoods> {
        return scanGoods
    }

    fun exportGoods(){
        attachedView?.showMessage("正在导出...")
        val map: MutableMap<String, String?> = SupplierUrls.getCommonParams()
        val goodsArray = JSONArray()
        for (goods in scanGoods) {
            val goodsJson = JSONObject()
            goodsJson.put("itemName", goods.itemName)
            goodsJson.put("itemSubno", goods.itemSubno)
            goodsJson.put("operDate", goods.date)
            // Price and quantity are sent as their toString text, not as JSON numbers.
            goodsJson.put("salePrice", goods.salePrice.toString())
            goodsJson.put("realQty", goods.realQty.toString())
            goodsArray.put(goodsJson)
        }
        // The whole list goes in one "data" form field, and an empty list sends "[]".
        map["data"] = goodsArray.toString()
        ApiClient.post(activity, SupplierUrls.saveBranchScanCodeUrl(), map,
            object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                    attachedView?.hideLoading()
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showInfo(baseBean.msg)
                    attachedView?.hideLoading()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    attachedView?.onExportSuccess()
                }
            }
        )
    }
}
