/*
 * Loads refund reason types and returnable goods for a sheet, then submits the chosen quantities
 * as a return order. loadReturnTypes fills returnTypes, and all three of its outcomes (success,
 * failure and business error) chain into loadGoods, so the types are known before goods are
 * requested. loadGoods looks up the id of the type whose keyCnValue is 差异退货 and hands it to
 * GoodsLoadCallback, which stamps it on each parsed item, fills goodsList and shows it.
 * submitReturn serialises the goodsList items with a positive count into a JSON array and posts it
 * with fixed sheet fields.
 */
package app.refund

import app.base.BasePresenter
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.DrReturnType
import com.bradavia.bbl.bean.Goods
import org.json.JSONArray
import org.json.JSONObject

class RefundPresenter(var activity: RxAppCompatActivity) : BasePresenter<RefundView>() {
    /**
     * Appended to on each successful loadReturnTypes and not cleared by this class; loadGoods
     * takes the first entry matching a text, while findKeyCnValue takes the last entry matching an
     * id.
     */
    val returnTypes = mutableListOf<DrReturnType>()
    /**
     * Shared with GoodsLoadCallback and handed to the view as the same list object; submitReturn
     * later reads count and other fields from these same Goods instances.
     */
    val goodsList = mutableListOf<Goods>()

    fun loadReturnTypes(sheetNo: String) {
        val map = SupplierUrls.getCommonParams()
        ApiClient.post(activity, SupplierUrls.getDrReturnTypeUrl(), map,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    loadGoods(sheetNo)
                }

                override fun onBizError(baseBean: BaseBean) {
                    loadGoods(sheetNo)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    // Converts data back to JSON text through Gson so each element can be parsed
                    // as DrReturnType; a parse error stops the loop but keeps the types already
                    // added, and loadGoods still runs.
                    try {
                        val data = JSONArray(ApiClient.gson.toJson(baseBean.data))
                        for (i in 0 until data.length()) {
                            returnTypes.add(
                                ApiClient.gson.fromJson(
                                    data.get(i).toString(),
                                    DrReturnType::class.java
                                )
                            )
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    loadGoods(sheetNo)
                }
            })
    }

    fun loadGoods(sheetNo: String) {
        goodsList.clear()
        val map = SupplierUrls.getCommonParams()
        map["dcBranchNo"] = AppState.admin.dbBranchNo
        map["sheetNo"] = sheetNo
        // Null when no type's keyCnValue equals 差异退货; the value is passed into the callback
        // parameter named sheetNo.
        var returnType = returnTypes.firstOrNull { "差异退货" == it.keyCnValue }?.keyId
        ApiClient.post(activity, SupplierUrls.getNeedByYhSheetNoUrl(), map, GoodsLoadCallback(returnType, this))
    }

    /**
     * Every outcome ends in showGoods, so on failure the view still receives goodsList, which
     * loadGoods cleared just before the request.
     */
    class GoodsLoadCallback(private val sheetNo: String?,
                            private val presenter: RefundPresenter) : ApiObserver() {
        override fun onFailed(errorCode: Int, errorMeg: String) {
            ToastUtil.showError(errorMeg)
            presenter.attachedView?.showGoods(presenter.goodsList)
        }

        override fun onBizError(baseBean: BaseBean) {
            ToastUtil.show(baseBean.msg)
            presenter.attachedView?.showGoods(presenter.goodsList)
        }

        override fun onSucceed(data: BaseBean) {
            try {
                val array = JSONArray(ApiClient.gson.toJson(data.data))
                for (i in 0 until array.length()) {
                    val goods: Goods =
                        ApiClient.gson.fromJson(
                            array.getJSONObject(i).toString(),
                            Goods::class.java
                        )
                    // The constructor value is the return-type id from loadGoods; only a non-blank
                    // value replaces the returnType each item was parsed with.
                    if (!StringUtils.isBlank(sheetNo)) {
                        goods.returnType = sheetNo!!
                    }
                    presenter.goodsList.add(goods)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            presenter.attachedView?.showGoods(presenter.goodsList)
        }
    }

    /**
     * Maps a return-type id to its display text using the last matching entry, and gives an empty
     * string when no entry has that id.
     */
    fun findKeyCnValue(keyId: String): String {
        return returnTypes.lastOrNull { keyId == it.keyId }?.keyCnValue ?: ""
    }

    fun submitReturn(stockType: String, memo: String) {
        attachedView?.showMessage("正在提交...")
        val map = SupplierUrls.getCommonParams()
        map["stockType"] = stockType
        map["dbranchNo"] = AppState.admin.dbBranchNo
        map["operName"] = AppState.admin.username
        map["memo"] = memo
        map["refundWay"] = "-1"
        map["sheetType"] = "0"
        map["sheetSource"] = "shanghu"
        map["source"] = "1"
        var dataArray = JSONArray()
        // Only items with a count above zero become order lines; if none qualify, data is posted
        // as the empty array "[]".
        for (goodsBean in goodsList) {
            if (goodsBean.count > 0) {
                val ordersBean = JSONObject()
                ordersBean.put("itemNo",goodsBean.itemNo)
                ordersBean.put("voucherId",goodsBean.voucherId)
                ordersBean.put("voucherNo",goodsBean.sheetNo)
                ordersBean.put("memo","")
                // Quantity and average price are sent as strings, for example a count of 3 becomes
                // "3".
                ordersBean.put("realQty",goodsBean.count.toString())
                ordersBean.put("returnType",goodsBean.returnType)
                ordersBean.put("productionDate",goodsBean.productionDate)
                ordersBean.put("avgPrice",goodsBean.avgPrice.toString())
                ordersBean.put("imgName",goodsBean.returnPicName)
                dataArray.put(ordersBean)
            }
        }
        map["data"] = dataArray.toString()
        ApiClient.post(activity, SupplierUrls.submitReturnOrderUrl(), map,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    ToastUtil.show(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    ToastUtil.show(baseBean.msg)
                }

                // clearGoods lets the view reset after success; goodsList itself is not emptied
                // here.
                override fun onSucceed(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    attachedView?.clearGoods()
                }
            })
    }
}
