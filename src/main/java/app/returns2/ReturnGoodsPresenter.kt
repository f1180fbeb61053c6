/*
 * Fetches goods for a return screen through ApiClient and hands the results to the attached
 * ReturnGoodsView. Each load method clears its backing list and builds request params from
 * SupplierUrls.getCommonParams plus the admin's branch numbers. It then fills the list in the
 * observer's success callback by round-tripping the response data through Gson. The view is
 * reached only through attachedView, so a callback arriving with no view still fills the lists and
 * shows toasts, but runs no view method.
 */
package app.returns2

import app.base.BasePresenter
import app.common.CollectionUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import org.json.JSONArray

class ReturnGoodsPresenter(var activity: RxAppCompatActivity) : BasePresenter<ReturnGoodsView>() {
    /**
     * Filled by searchGoods; this same list instance is passed to showSearchResult on every call.
     */
    val searchResults: MutableList<Goods> = ArrayList()
    /**
     * Holds the last loadExpiredGoods result, whose contents are copied into the chosen goods'
     * childGoodsList.
     */
    val expiredGoods: MutableList<Goods> = ArrayList()
    fun loadExpiredGoods(goods: Goods) {
        attachedView?.showMessage("正在查询...")
        expiredGoods.clear()
        val params = SupplierUrls.getCommonParams()
        params["dcBranchNo"] = AppState.admin.dbBranchNo
        params["appointBranchNo"] = AppState.admin.dbBranchNo
        params["itemNo"] = goods.itemNo
        ApiClient.request(
            activity,
            SupplierUrls.findNeedReturnItemUrl(),
            params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    ToastUtil.showToast(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    try {
                        // The data arrives as an untyped object, so it is serialized back to JSON
                        // and each array element is parsed into Goods separately. A parse failure
                        // stops the loop but keeps the goods already added.
                        val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                        val size = jsonArray.length()
                        for (i in 0 until size) {
                            val good = ApiClient.gson
                                .fromJson(jsonArray[i].toString(), Goods::class.java)
                            // Only rows with positive realQty are kept, and each inherits the
                            // photograph of the goods being returned.
                            if (good.realQty > 0) {
                                good.photograph = goods.photograph
                                expiredGoods.add(good)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // An empty result leaves childGoodsList as it was and skips the view refresh.
                    if (CollectionUtils.isListEmpty(expiredGoods)) {
                        ToastUtil.showToast("没有查到近期可退货的要货单据")
                    } else {
                        // The list is replaced rather than appended to, so repeated loads for the
                        // same goods don't duplicate child rows.
                        goods.childGoodsList.clear()
                        goods.childGoodsList.addAll(expiredGoods)
                        attachedView?.refreshExpiredGoods()
                    }
                }
            })
    }

    /**
     * Runs a single-page search (pageSize 9999) and always ends with showSearchResult. On failure
     * the list is the one cleared at the start, so the view gets an empty result.
     */
    fun searchGoods(keyword: String, stockType: String, sheetType: String) {
        attachedView?.showMessage("正在查询...")
        searchResults.clear()
        val params = SupplierUrls.getCommonParams()
        params["source"] = "1"
        params["branchNo"] = AppState.admin.dbBranchNo
        params["dBranchNo"] = AppState.admin.branchNo
        params["condition"] = keyword
        params["pageNow"] = "0"
        params["pageSize"] = "9999"
        ApiClient.request(
            activity,
            SupplierUrls.salesmanReturnItemSearchUrl(),
            params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    attachedView?.showSearchResult(keyword, searchResults)
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    attachedView?.showSearchResult(keyword, searchResults)
                    ToastUtil.showToast(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    try {
                        val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                        val size = jsonArray.length()
                        for (i in 0 until size) {
                            val good = ApiClient.gson
                                .fromJson(jsonArray[i].toString(), Goods::class.java)
                            // 过滤可退货商品和库存类型
                            if ("1" == good.enReturnGoods && stockType == good.stockType) {
                                // For sheetType "1" this overwrites whatever maxSupplyQty the
                                // server sent.
                                if (sheetType == "1") {
                                    good.maxSupplyQty = 9999.0
                                }
                                // Every result starts unselected, regardless of the server
                                // payload.
                                good.isSelected = false
                                searchResults.add(good)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    attachedView?.showSearchResult(keyword, searchResults)
                }
            })
    }
}
