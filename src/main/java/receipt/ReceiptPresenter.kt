/*
 * Keeps the in-memory list of invoice headers (taxpayer plus tax number) for an attached
 * ReceiptView and syncs each change with the server through ApiClient. Each request sends
 * SupplierUrls' common params plus its own fields. Only onSucceed changes the shared receipts
 * list, after which the whole list goes back to the view through onReceiptsLoaded. Save, delete
 * and submit wrap the request in showLoading and hideLoading; on failure they only hide the loader
 * and toast. loadReceipts shows no loader and reports the list on every outcome.
 */
package receipt

import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Receipt
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONException

/**
 * Every callback dereferences getAttachedView() with !!, so a response that arrives after the view
 * is detached throws.
 */
class ReceiptPresenter(activity: RxAppCompatActivity) : BasePresenter<ReceiptView>() {

    private var activity: RxAppCompatActivity = activity
    /**
     * This list is the data behind the view, and getReceipts hands out this same mutable instance.
     */
    private val receipts: MutableList<Receipt> = mutableListOf()


    /**
     * 添加发票抬头
     */
    fun saveReceipt(taxpayer: String, taxNumber: String) {
        getAttachedView()!!.showLoading("正在保存...")
        val map = SupplierUrls.getCommonParams()
        map.put("taxpayer", taxpayer)
        map.put("taxNumber", taxNumber)
        ApiClient.request(activity, SupplierUrls.addInvoiceHeadUrl(), map, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                getAttachedView()!!.hideLoading()
                ToastUtil.showToast(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                getAttachedView()!!.hideLoading()
                ToastUtil.showMsgToast(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                getAttachedView()!!.hideLoading()
                // The response's data becomes the new header's id via toString(). For example,
                // data "42" gives Receipt("42", taxpayer, taxNumber). Inserting at index 0 puts
                // the newest header first.
                receipts.add(0, Receipt(baseBean.data.toString(), taxpayer, taxNumber))
                getAttachedView()!!.onReceiptsLoaded(receipts)
            }
        })
    }

    /**
     * 删除发票抬头
     */
    fun deleteReceipt(receipt: Receipt) {
        getAttachedView()!!.showLoading("正在删除...")
        val map = SupplierUrls.getCommonParams()
        // A single id is sent under the key ids.
        map.put("ids", receipt.id)
        ApiClient.request(activity, SupplierUrls.deleteInvoiceHeadUrl(), map, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                getAttachedView()!!.hideLoading()
                ToastUtil.showToast(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                getAttachedView()!!.hideLoading()
                ToastUtil.showMsgToast(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                getAttachedView()!!.hideLoading()
                // Removal relies on Receipt's equals. If nothing matches, the list stays unchanged
                // but is still sent to the view.
                receipts.remove(receipt)
                getAttachedView()!!.onReceiptsLoaded(receipts)
            }
        })
    }

    /**
     * Returns the live list, not a copy, so callers' edits affect what later callbacks send.
     */
    fun getReceipts(): MutableList<Receipt> {
        return this.receipts
    }

    /**
     * 加载发票抬头
     */
    fun loadReceipts() {
        val map = SupplierUrls.getCommonParams()
        ApiClient.request(
            activity, SupplierUrls.selectInvoiceHeadUrl(),
            map, object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    ToastUtil.showToast(errorMeg)
                    // Even on failure the view receives the current list, which may be empty, so
                    // it can finish its loading state.
                    getAttachedView()!!.onReceiptsLoaded(receipts)
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showMsgToast(baseBean.msg)
                    getAttachedView()!!.onReceiptsLoaded(receipts)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // data is serialized back to JSON with Gson and parsed as a JSONArray so
                        // that each element can be mapped to a Receipt. If data is not an array,
                        // the JSONException is caught and nothing is added.
                        val dataArr =
                            JSONArray(ApiClient.gson.toJson(baseBean.data))
                        for (i in 0 until dataArr.length()) {
                            val receipt =
                                ApiClient.gson.fromJson<Receipt>(
                                    dataArr.getJSONObject(i).toString(),
                                    Receipt::class.java
                                )
                            // The list is appended to without being cleared, so a repeat load adds
                            // the server's entries again.
                            receipts.add(receipt)
                        }
                    } catch (e: JSONException) {
                        // A parse error partway through keeps the receipts added before it, and
                        // the view is still notified below.
                        e.printStackTrace()
                    }

                    getAttachedView()!!.onReceiptsLoaded(receipts)
                }
            })
    }

    /**
     * 提交发票抬头
     */
    fun submitReceipt(receipt: Receipt, taxpayer: String, taxNumber: String) {
        getAttachedView()!!.showLoading("正在提交...")
        val map = SupplierUrls.getCommonParams()
        // The update is keyed by the receipt's id, and the local object is changed only after the
        // server confirms.
        map.put("id", receipt.id)
        map.put("taxpayer", taxpayer)
        map.put("taxNumber", taxNumber)
        ApiClient.request(activity, SupplierUrls.updateInvoiceHeadUrl(), map, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                getAttachedView()!!.hideLoading()
                ToastUtil.showToast(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                getAttachedView()!!.hideLoading()
                ToastUtil.showMsgToast(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                getAttachedView()!!.hideLoading()
                // The passed receipt is mutated in place. This shows in the list only if it is the
                // same instance held in receipts, because the list itself is not modified.
                receipt.taxpayer = taxpayer
                receipt.taxNumber = taxNumber
                getAttachedView()!!.onReceiptsLoaded(receipts)
            }
        })
    }
}
