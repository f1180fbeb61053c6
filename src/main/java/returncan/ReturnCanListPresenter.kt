/*
 * Loads the returnable orders of one stock type and keeps them in a list that filtering reads.
 * Each load clears the list and takes a new sequence number. A reply whose number is no longer the
 * latest is dropped, so a slow answer for an earlier stock type cannot overwrite a later one.
 * Failures show a toast and an empty list.
 */
package returncan

import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Sheet
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import org.json.JSONArray
import org.json.JSONException
import toast.ToastUtil

/**
 * Loads the orders of one stock type (0 normal, 1 chilled) that goods can be returned from
 * (getReturnYhSheetNo), and filters them by the sheet number typed in.
 */
class ReturnCanListPresenter(var activity: RxAppCompatActivity) : BasePresenter<ReturnCanListView>() {
    private val sheets: MutableList<Sheet> = ArrayList()
    private var loadSeq = 0

    fun loadSheets(stockType: String) {
        sheets.clear()
        val seq = ++loadSeq
        val map = SupplierUrls.getCommonParams()
        map["stockType"] = stockType
        ApiClient.post(activity, SupplierUrls.getReturnYhSheetNoUrl(), map, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                if (seq != loadSeq) return
                ToastUtil.showError(errorMeg)
                attachedView?.showSheetList(ArrayList())
            }

            override fun onBizError(baseBean: BaseBean) {
                if (seq != loadSeq) return
                ToastUtil.showInfo(baseBean.msg)
                attachedView?.showSheetList(ArrayList())
            }

            override fun onSucceed(baseBean: BaseBean) {
                if (seq != loadSeq) return
                try {
                    // A parse error stops the loop but keeps the sheets read before it, and the
                    // view still gets that partial list.
                    val array = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    for (i in 0 until array.length()) {
                        sheets.add(ApiClient.gson.fromJson(array.getJSONObject(i).toString(), Sheet::class.java))
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // The view gets a copy, so later clears and adds do not change the list it holds.
                attachedView?.showSheetList(ArrayList(sheets))
            }
        })
    }

    /** The loaded orders whose sheet number holds the text; all of them for empty text. */
    fun filterBySheetNo(text: String) {
        // Matching is a case-sensitive substring search; while a load runs, or after a failed one,
        // the list is empty and so is the result.
        attachedView?.showSheetList(sheets.filter { it.sheetNo.contains(text) }.toMutableList())
    }
}
