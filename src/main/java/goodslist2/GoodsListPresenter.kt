/*
 * Loads a branch's collected goods in two requests: the first fetches item numbers into the shared
 * AppState.searchHistory, and the second queries those numbers as one comma-joined string and
 * fills goodsList. Results accumulate in goodsList, which only loadItemNos clears, so calling
 * loadGoodsByItemNos on its own appends to the previous list. Every callback path, success or
 * failure, ends by handing goodsList to the attached view, so a view must be attached before
 * responses arrive.
 */
package goodslist2

import app.base.BasePresenter
import app.common.CollectionUtils
import app.common.StringUtils
import app.goods.promo.PromotionApplier
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONObject

class GoodsListPresenter(var activity: RxAppCompatActivity) :
    BasePresenter<GoodsListView>() {

    private val goodsList = mutableListOf<Goods>()

    fun getGoods() = goodsList

    /**
     * 先获取货品编号，再按编号查询货品
     */
    fun loadItemNos() {
        // Both the shared item numbers and the local goods are reset first, so a failed request
        // reports an empty list rather than stale goods.
        AppState.searchHistory.clear()
        goodsList.clear()
        val params = SupplierUrls.getCommonParams()
        ApiClient.post(activity, SupplierUrls.searchCollectByBranchUrl(), params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                    attachedView!!.onGoodsLoaded(goodsList)
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showToast(baseBean.msg)
                    attachedView!!.onGoodsLoaded(goodsList)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // The payload is re-serialized with Gson and read as a JSON array of
                        // objects, each of which must carry an itemNo string.
                        val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                        for (index in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(index)
                            val itemNo = jsonObject.getString("itemNo")
                            AppState.searchHistory.add(itemNo)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A parse failure discards any numbers already collected, so the view gets
                        // an empty list instead of a query on a partial set.
                        AppState.searchHistory.clear()
                    }
                    if (CollectionUtils.isListEmpty(AppState.searchHistory)) {
                        attachedView!!.onGoodsLoaded(goodsList)
                    } else {
                        // Joins the numbers with commas and no trailing comma, e.g. A1, B2, C3
                        // become "A1,B2,C3".
                        val sb = StringBuffer()
                        var index = 0
                        for (itemNo in AppState.searchHistory) {
                            sb.append(
                                "$itemNo${if (index != AppState.searchHistory.size - 1) "," else ""}"
                            )
                            index++
                        }
                        loadGoodsByItemNos(sb.toString())
                    }
                }

            })
    }

    /**
     * 按货品编号查询货品
     */
    fun loadGoodsByItemNos(itemNos: String) {
        val params = SupplierUrls.getCommonParams()
        // Asks for the first page of at most 2000 items, so matches beyond that are not fetched.
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"
        ApiClient.post(activity, SupplierUrls.itemSearchUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                attachedView!!.onGoodsLoaded(getGoods())
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showToast(baseBean.msg)
                attachedView!!.onGoodsLoaded(getGoods())
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // Expects the payload to be an object whose itemData array holds the goods.
                    val jsonArray = JSONObject(ApiClient.gson.toJson(baseBean.data)).getJSONArray("itemData")
                    for (index in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(index).toString()
                        val goods = ApiClient.gson.fromJson(jsonObject, Goods::class.java)
                        // Skips goods whose shopStewardDisplay is "0" or whose pubStatus is
                        // anything other than "0".
                        if ("0" == goods.shopStewardDisplay || goods.pubStatus != "0") {
                            continue
                        }
                        // Kept goods are tagged with the admin's branch as source and type "0",
                        // then initialized before promotions are applied.
                        goods.sourceNo = AppState.admin.dbBranchNo
                        goods.sourceType = "0"
                        GoodsUtil.initGoods(goods)
                        getGoods().add(goods)
                    }
                    PromotionApplier.applyAllPromotionsToList(getGoods())
                    // Both sorts are stable, so the second decides the main order: goods with
                    // stockQty below minSupplyQty or fillState "1" move to the end, and within
                    // each group promoted goods (non-blank promotionNos) stay ahead of the rest.
                    getGoods().sortByDescending { goods -> !StringUtils.isBlank(goods.promotionNos) }
                    getGoods().sortBy { goods -> goods.stockQty < goods.minSupplyQty || "1" == goods.fillState }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Runs whether or not parsing threw, so the view always gets a callback, possibly
                // with only the goods added before the failure.
                attachedView!!.onGoodsLoaded(getGoods())
            }
        })
    }

}
