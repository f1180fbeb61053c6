/*
 * Loads return orders and passes a list filtered by type to a SheetListener. loadSheets empties
 * sheets and sends a request with the common parameters plus source "1". Every outcome ends in
 * filterSheets with the same type, so the listener is called after each request.
 */
package app.sheet

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONObject

class SheetPresenter(private var activity: RxAppCompatActivity) : BasePresenter<SheetListener>() {

    val sheets = mutableListOf<Sheet>()
    /**
     * The listener gets this list itself rather than a copy, so each filterSheets call clears and
     * refills the list the listener holds.
     */
    val filteredSheets = mutableListOf<Sheet>()

    /**
     * Type 0 keeps every operType other than "8" and "9", including null; 1 keeps only "8"; 2
     * keeps only "9"; any other type gives an empty list.
     */
    fun filterSheets(type:Int){
        filteredSheets.clear()
        for(node in sheets){
            when(type){
                0->{
                    if (node.operType != "8" && node.operType != "9") {
                        filteredSheets.add(node)
                    }
                }

                1->{
                    if (node.operType == "8"){
                        filteredSheets.add(node)
                    }
                }

                2->{
                    if (node.operType == "9") {
                        filteredSheets.add(node)
                    }
                }
            }
        }

        attachedView?.onSheetsLoaded(filteredSheets)
    }

    fun loadSheets(type:Int){

        sheets.clear()

        val s = SupplierUrls
        val map = s.getCommonParams()
        map["source"] = "1"

        ApiClient.request(activity,s.searchReturnOrderUrl(),map, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                // sheets was cleared when the request began, so this usually delivers an empty
                // list.
                filterSheets(type)
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                filterSheets(type)
                ToastUtil.showMessage(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                // Each element holds a "master" object, read as a Sheet, and a "details" array
                // whose entries are read as Goods into that sheet. A sheet is added only after all
                // its details parse, so a parse failure drops that element and all later ones
                // while keeping earlier ones.
                try {
                    val jsonArray =
                        JSONArray(ApiClient.gson.toJson(baseBean.data))
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject: JSONObject =
                            jsonArray.getJSONObject(i)
                        val sheetJsonObject: JSONObject =
                            jsonObject.getJSONObject("master")
                        val sheet = ApiClient.gson.fromJson(
                            sheetJsonObject.toString(),
                            Sheet::class.java
                        )
                        val details: JSONArray = jsonObject.getJSONArray("details")
                        for (j in 0 until details.length()) {
                            val goods: Goods =
                                ApiClient.gson.fromJson(
                                    details[j].toString(),
                                    Goods::class.java
                                )
                            sheet.details.add(goods)
                        }
                        sheets.add(sheet)
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                }
                //时间最近在前
                if (sheets.size > 1) {
                    // The swapped arguments sort by createDate with the newest first.
                    // compareValues puts null dates last, and sheets with equal dates keep their
                    // response order.
                    sheets.sortWith(Comparator { o1, o2 ->
                        compareValues(o2.createDate, o1.createDate)
                    })
                }
                filterSheets(type)
            }
        })
    }

}
