/*
 * Runs the goods search and batch lookup through ApiClient. Results are parsed into two reused
 * lists and handed to the attached SearchView. A view must be attached before either call, because
 * every callback dereferences attachedView with !!. Every callback path ends by showing its list,
 * so the view still gets a list, possibly empty, after network or business errors.
 */
package app.search

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsBatch
import com.bradavia.bbl.bean.SearchHistory

import app.base.BasePresenter
import app.common.CollectionUtils
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls

import toast.ToastUtil

import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal

class SearchPresenter(var activity: RxAppCompatActivity) : BasePresenter<SearchView>() {

    /**
     * Both lists are cleared at the start of their request. The same list objects are passed to
     * the view each time.
     */
    val goods: MutableList<Goods> = arrayListOf()
    val batches: MutableList<GoodsBatch> = arrayListOf()

    fun searchGoods(keyword: String) {
        // A blank keyword returns before clearing, so the previous results stay in the list and
        // the view is not refreshed.
        if (StringUtils.isBlank(keyword)) {
            ToastUtil.showWarning("请输入查询内容")
            return
        }

        attachedView!!.showLoading()
        goods.clear()

        val params = SupplierUrls.getCommonParams()
        params["condition"] = keyword
        params["pageIndex"] = "1"
        // Only page 1 is requested, with up to 2000 items.
        params["pageSize"] = "2000"

        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, errorMsg: String) {
                attachedView!!.hideLoading()
                ToastUtil.showError(errorMsg)
                attachedView!!.showGoods(goods)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                ToastUtil.showInfo(baseBean.msg)
                attachedView!!.showGoods(goods)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The data is re-serialized with Gson and parsed as an object holding an
                    // "itemData" array. Each element is then converted back to Goods.
                    val jsonData = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val itemData = jsonData.getJSONArray("itemData")
                    for (i in 0 until itemData.length()) {
                        val goodsBean = ApiClient.gson.fromJson(itemData.getJSONObject(i).toString(), Goods::class.java)
                        // Items whose specType is "2" are dropped from the results.
                        if (goodsBean.specType != "2") {
                            goods.add(goodsBean)
                        }
                    }
                } catch (e: Exception) {
                    // A parse error ends the loop but keeps the items already added. The flow
                    // still hides loading and shows the list.
                    e.printStackTrace()
                }
                attachedView!!.hideLoading()
                // History is written only when something was found. The delete runs first, so the
                // keyword is stored once for searchType "2".
                if (!CollectionUtils.isListEmpty(goods)) {
                    // 删除已有相同的搜索关键词再插入
                    LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", keyword, "2")
                    // 保存当前关键词到搜索记录中
                    val search = SearchHistory()
                    search.keyword = keyword
                    search.searchType = "2"
                    search.save()
                } else {
                    ToastUtil.showInfo("未找到商品信息")
                }
                attachedView!!.showGoods(goods)
            }
        })
    }

    /**
     * Unlike searchGoods, this shows no loading indicator and accepts any itemNo.
     */
    fun loadBatches(itemNo: String) {
        batches.clear()

        val params = SupplierUrls.getCommonParams()
        params["itemNo"] = itemNo

        ApiClient.request(activity, SupplierUrls.queryItemBatchUrl(), params, object : ApiObserver() {

            override fun onFailed(code: Int, errorMsg: String) {
                ToastUtil.showError(errorMsg)
                attachedView!!.showBatches(batches)
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showInfo(baseBean.msg)
                attachedView!!.showBatches(batches)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // Here the data is expected to be a JSON array of batch objects.
                    val jsonData = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    for (i in 0 until jsonData.length()) {
                        val batch = ApiClient.gson.fromJson(jsonData.getJSONObject(i).toString(), GoodsBatch::class.java)
                        batches.add(batch)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                attachedView!!.showBatches(batches)
            }
        })
    }
}
