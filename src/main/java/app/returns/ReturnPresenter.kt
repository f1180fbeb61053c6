/*
 * Loads the list of return types from the server and builds and posts a return order.
 * loadReturnTypes fills returnTypes, which the adapter reads for type names and for the type menu,
 * so rows bound before it finishes show empty names. submitReturn turns every goods row with a
 * positive count into a JSON entry and posts them with the session's branch and user name. It then
 * reports the outcome to the attached view.
 */
package app.returns

import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.DrReturnType
import com.bradavia.bbl.bean.Goods
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONObject

class ReturnPresenter(var activity: RxAppCompatActivity) : BasePresenter<ReturnView>() {

    /**
     * Filled by loadReturnTypes and never cleared here, so loading twice lists each type twice.
     */
    val returnTypes = mutableListOf<DrReturnType>()

    fun loadReturnTypes() {
        val params = SupplierUrls.instance.getCommonParams()
        ApiClient.post(activity, SupplierUrls.instance.getDrReturnTypeUrl(), params, object :
            ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The response data is serialized back to JSON and parsed one element at a
                    // time into DrReturnType objects.
                    val jo = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    val size = jo.length()
                    for (i in 0 until size) {
                        val item = ApiClient.gson.fromJson(
                            jo.get(i).toString(),
                            DrReturnType::class.java
                        )
                        // One type is left out by its keyCnValue text, so it appears neither in
                        // the menu nor in name lookups.
                        if (item.keyCnValue != "差异退货") {
                            returnTypes.add(item)
                        }
                    }
                } catch (e: Exception) {
                    // A parse error stops the loop, and the types added before it stay in the
                    // list.
                    e.printStackTrace()
                }
            }

            // Network and business errors are ignored, leaving returnTypes as it was.
            override fun onFailed(code: Int, errorMeg: String) {}

            override fun onBizError(baseBean: BaseBean) {}
        })
    }

    fun getReturnTypeName(keyId: String): String {
        // With duplicate keyIds the last match wins; no match gives an empty string.
        return returnTypes.findLast { keyId == it.keyId }?.keyCnValue ?: ""
    }

    fun submitReturn(
        sheetType: String,
        stockType: String,
        goodsList: List<Goods>,
        memo: String
    ) {
        attachedView?.showMessage("正在提交...")
        val params = SupplierUrls.instance.getCommonParams()
        params.put("stockType", stockType)
        params.put("dbranchNo", AppState.instance.admin.dbBranchNo)
        params.put("operName", AppState.instance.admin.username)
        params.put("memo", memo)
        params.put("refundWay", "-1")
        // The sheetType field sent is always "0"; the sheetType argument only chooses how
        // goodsList is read below.
        params.put("sheetType", "0")
        params.put("sheetSource", "shanghu")
        val dataJson = JSONArray()
        // For "0", goodsList holds groups, and each child with a positive count becomes one entry
        // carrying its sheet's voucherId and sheetNo.
        if (sheetType == "0") {//选择单据退货
            goodsList.forEach { supplier ->
                supplier.childGoodsList.forEach { item ->
                    if (item.count > 0) {
                        val realJson = JSONObject()
                        realJson.put("itemNo", item.itemNo)
                        realJson.put("voucherId", item.voucherId)
                        realJson.put("voucherNo", item.sheetNo)
                        realJson.put("memo", "")
                        // The count is sent as realQty in Double text form, so 2.0 becomes "2.0".
                        realJson.put("realQty", item.count.toString())
                        realJson.put("returnType", item.returnType)
                        realJson.put("productionDate", item.productionDate)
                        realJson.put("avgPrice", item.avgPrice.toString())
                        realJson.put("imgName", item.returnPicName)
                        dataJson.put(realJson)
                    }
                }
            }
        } else {//选择商品退货
            // Otherwise the goodsList items are the rows themselves: the voucher fields are empty,
            // and price is sent instead of avgPrice.
            goodsList.forEach { item ->
                if (item.count > 0) {
                    val realJson = JSONObject()
                    realJson.put("itemNo", item.itemNo)
                    realJson.put("voucherId", "")
                    realJson.put("voucherNo", "")
                    realJson.put("memo", "")
                    realJson.put("realQty", item.count.toString())
                    realJson.put("returnType", item.returnType)
                    realJson.put("productionDate", item.productionDate)
                    realJson.put("avgPrice", item.price.toString())
                    realJson.put("imgName", item.returnPicName)
                    dataJson.put(realJson)
                }
            }
        }
        // All entries go as one JSON string in the data parameter; if no count is positive, it is
        // an empty array.
        params.put("data", dataJson.toString())

        ApiClient.post(
            activity,
            SupplierUrls.instance.submitReturnOrderUrl(),
            params,
            object :
                ApiObserver() {
                // Every outcome hides the loading state first; only success calls onSubmitSuccess,
                // and the other two outcomes show the returned message.
                override fun onSucceed(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    attachedView?.onSubmitSuccess()
                }

                override fun onFailed(code: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    ToastUtil.d(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    ToastUtil.d(baseBean.msg)
                }
            })
    }
}
