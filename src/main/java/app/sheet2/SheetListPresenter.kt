/*
 * Loads document lists from one of three server endpoints, keeps the parsed Sheet objects in
 * sheets, and hands a keyword-filtered list to the attached SheetListCallback. Each load method
 * clears sheets when called, POSTs its request tied to the activity, and appends parsed sheets on
 * success. It then always calls filterSheets, so the callback fires after failures too, with an
 * empty or partial list. filterSheets rebuilds filteredSheets from sheets and can also be called
 * directly to re-filter the current data without a new request. Both lists are shared by all load
 * methods, so a load started before an earlier response arrives adds into the same sheets list.
 */
package app.sheet2

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import app.base.BasePresenter
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import org.json.JSONArray

/**
 * 单据列表 Presenter
 * 负责处理单据列表的数据加载和过滤逻辑
 */
class SheetListPresenter(private var activity: RxAppCompatActivity) : BasePresenter<SheetListCallback>() {
    
    // 全部单据
    val sheets = mutableListOf<Sheet>()
    
    // 筛选后的单据
    private val filteredSheets = mutableListOf<Sheet>()
    
    /**
     * 加载供应单据列表
     * @param supplyFlag 单据类型标记
     * @param keyWord 搜索关键词
     */
    fun loadSupplySheets(supplyFlag: Int, keyWord: String = "") {
        // The list is cleared when the method is called, not when the response arrives, so the old
        // list is gone even if the request fails.
        sheets.clear()
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        params["supplyFlag"] = supplyFlag.toString()
        // condition is always sent empty. The keyWord is applied only locally by filterSheets and
        // is never sent to the server.
        params["condition"] = ""
        
        ApiClient.post(activity, urls.getOrderListUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                filterSheets(keyWord)
            }
            
            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                filterSheets(keyWord)
            }
            
            override fun onSucceed(baseBean: BaseBean) {
                // If an element fails to parse, the exception ends the loop but the sheets already
                // added stay, so a bad fourth element leaves three sheets in the list.
                try {
                    val json = ApiClient.gson.toJson(baseBean.data)
                    val json_Array = JSONArray(json)
                    for (i in 0 until json_Array.length()) {
                        val obj = json_Array.getJSONObject(i)
                        val sheet = ApiClient.gson.fromJson(obj.toString(), Sheet::class.java)
                        sheets.add(sheet)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                filterSheets(keyWord)
            }
        })
    }
    
    /**
     * 加载带明细的单据列表
     * @param type 单据类型
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param keyWord 搜索关键词
     */
    fun loadSheetsWithDetails(type: Int, startDate: String, endDate: String, keyWord: String = "") {
        sheets.clear()
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        params["dbranchNo"] = AppState.instance.admin.dbBranchNo
        // The date range is sent only for type 8. For any other type, startDate and endDate are
        // ignored.
        if (8 == type) {
            params["startDate"] = startDate
            params["endDate"] = endDate
        }
        
        ApiClient.post(activity, urls.searchReturnOrderUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                filterSheets(keyWord)
            }
            
            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                filterSheets(keyWord)
            }
            
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = ApiClient.gson.toJson(baseBean.data)
                    val json_Array = JSONArray(json)
                    for (i in 0 until json_Array.length()) {
                        val obj = json_Array.getJSONObject(i)
                        // Each element nests its header under master and its goods under details.
                        // Every parsed Goods is appended to that sheet's details before the sheet
                        // itself is added, so a failure inside details drops the whole sheet.
                        val sheet: Sheet = ApiClient.gson.fromJson(obj.getJSONObject("master").toString(), Sheet::class.java)
                        val detail = obj.getJSONArray("details")
                        for (j in 0 until detail.length()) {
                            val goods: Goods = ApiClient.gson.fromJson(detail.getJSONObject(j).toString(), Goods::class.java)
                            sheet.details.add(goods)
                        }
                        sheets.add(sheet)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                filterSheets(keyWord)
            }
        })
    }
    
    /**
     * 根据类型加载单据列表
     * @param type 单据类型
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @param keyWord 搜索关键词
     */
    fun loadSheetsByType(type: Int, startDate: String, endDate: String, keyWord: String = "") {
        sheets.clear()
        val urls = SupplierUrls.instance
        val params = urls.getCommonParams()
        // The endpoint's type is the caller's type minus 5, so type 6 is sent as "1" and type 7 as
        // "2".
        params["type"] = (type - 5).toString()
        params["startDate"] = startDate
        params["endDate"] = endDate
        
        ApiClient.post(activity, urls.sheetSearchUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                filterSheets(keyWord)
            }
            
            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                filterSheets(keyWord)
            }
            
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = ApiClient.gson.toJson(baseBean.data)
                    // Here the payload is an object whose sheet array holds the entries. A missing
                    // sheet key throws and leaves sheets empty.
                    val json_Array = org.json.JSONObject(json).getJSONArray("sheet")
                    for (i in 0 until json_Array.length()) {
                        val obj = json_Array.getJSONObject(i)
                        val sheet = ApiClient.gson.fromJson(obj.toString(), Sheet::class.java)
                        sheets.add(sheet)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                filterSheets(keyWord)
            }
        })
    }
    
    /**
     * 过滤单据列表
     * @param keyWord 搜索关键词
     */
    fun filterSheets(keyWord: String) {
        filteredSheets.clear()
        // A blank keyword, as judged by StringUtils.isBlank, keeps every sheet. Otherwise matching
        // is a case-sensitive substring test on sheetNo, so "0012" keeps "XS0012" but not
        // "XS0021".
        if (StringUtils.isBlank(keyWord)) {
            filteredSheets.addAll(sheets)
        } else {
            for (sheet in sheets) {
                if (sheet.sheetNo.contains(keyWord)) {
                    filteredSheets.add(sheet)
                }
            }
        }
        // The same filteredSheets instance is passed every time and is cleared on the next filter,
        // so a callback that keeps the reference sees later changes. attachedView must be set when
        // this runs, because !! throws otherwise, including when a response arrives after the view
        // is gone.
        attachedView!!.onSheetsLoaded(filteredSheets)
    }
}
