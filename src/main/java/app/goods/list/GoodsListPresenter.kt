/*
 * Loads a goods list for the view in two chained requests. The hot-item request yields item
 * numbers, which are joined into one comma-separated string and passed to an item search. The
 * search results are filtered, tagged with the current branch, run through promotion pricing and
 * sorted. Both requests share the mutable goodsList, which is cleared at the start of each step.
 * Every path, whether failure, business error, parse error, empty result or success, ends by
 * hiding the loading indicator and handing goodsList to the view.
 */
package app.goods.list

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.base.BasePresenter
import app.common.StringUtils
import app.goods.promo.PromotionApplier
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONObject
import java.util.Comparator

/**
 * 商品列表页面数据 Presenter，先加载商品编号，再查询商品详情
 */
class GoodsListPresenter(private var activity: RxAppCompatActivity) : BasePresenter<GoodsListView>() {
    /**
     * The view is given this same list instance, not a copy, so the next load's clear() also
     * empties what the view last received.
     */
    val goodsList = mutableListOf<Goods>()

    /**
     * 加载商品编号列表，然后查询详细商品信息
     */
    fun loadItems(showProgress: Boolean) {
        if (showProgress) {
            getAttachedView()!!.showLoading()
        }
        // Clearing before the request means that a failure in either step shows an empty list
        // rather than stale goods.
        goodsList.clear()
        val params = SupplierUrls.getCommonParams()
        ApiClient
            .request(activity, SupplierUrls.getHotItemUrl(), params, object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    getAttachedView()!!.hideLoading()
                    ToastUtil.showError(errorMeg)
                    getAttachedView()!!.showGoodsList(goodsList)
                }

                override fun onBizError(baseBean: BaseBean) {
                    getAttachedView()!!.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                    getAttachedView()!!.showGoodsList(goodsList)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    val itemNoBuffer = StringBuffer()
                    try {
                        val orderData = JSONArray(ApiClient.gson.toJson(baseBean.data))
                        var i = 0
                        val length = orderData.length()
                        while (i < length) {
                            itemNoBuffer.append("${orderData.getJSONObject(i).getString("itemNo")}")
                            // The comma is skipped only for the last index, so items A, B and C
                            // give "A,B,C" with no trailing separator.
                            if (i != orderData.length() - 1) {
                                itemNoBuffer.append(",")
                            }
                            i++
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        getAttachedView()!!.hideLoading()
                        ToastUtil.showError(e.toString())
                        getAttachedView()!!.showGoodsList(goodsList)
                        return
                    }
                    // A blank string, such as from an empty array, ends the chain with an empty
                    // list instead of sending a search with no item numbers.
                    if (StringUtils.isBlank(itemNoBuffer.toString())) {
                        getAttachedView()!!.hideLoading()
                        getAttachedView()!!.showGoodsList(goodsList)
                    } else {
                        // showProgress is passed on, so loadGoodsByItemNos shows the loading
                        // indicator again, while this step never hides it on the success path.
                        loadGoodsByItemNos(itemNoBuffer.toString(), showProgress)
                    }
                }
            })
    }

    /**
     * 根据商品编号集合查询商品详细信息，并计算促销和排序
     */
    fun loadGoodsByItemNos(itemNos: String, showProgress: Boolean) {
        if (showProgress) {
            getAttachedView()!!.showLoading()
        }
        goodsList.clear()
        val params = SupplierUrls.getCommonParams()
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        // All matches are requested as one page of up to 2000 items, with no paging beyond the
        // first.
        params["pageSize"] = "2000"
        ApiClient
            .request(activity, SupplierUrls.itemSearchUrl(), params, object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    getAttachedView()!!.hideLoading()
                    ToastUtil.showError(errorMeg)
                    getAttachedView()!!.showGoodsList(goodsList)
                }

                override fun onBizError(baseBean: BaseBean) {
                    getAttachedView()!!.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                    getAttachedView()!!.showGoodsList(goodsList)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val dataObj = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val orderData = dataObj.getJSONArray("itemData")
                        var i = 0
                        val length = orderData.length()
                        while (i < length) {
                            val goods = ApiClient.gson.fromJson(
                                orderData.getJSONObject(i).toString(),
                                Goods::class.java
                            )
                            // Only goods with shopStewardDisplay other than "0" and pubStatus
                            // equal to "0" are kept, and the rest are dropped before promotions
                            // and sorting.
                            if ("0" != goods.shopStewardDisplay && goods.pubStatus == "0") {
                                goods.sourceNo = AppState.admin.getDbBranchNo()
                                goods.sourceType = "0"
                                GoodsUtil.initGoods(goods)
                                goodsList.add(goods)
                            }
                            i++
                        }

                        // Promotions are applied before sorting, because the promotion comparator
                        // reads promotionNos.
                        PromotionApplier.applyAllPromotionsToList(goodsList)
                        if (goodsList.size > 1) {
                            goodsList.sortWith(GoodsPromotionComparator())
                        }
                        if (goodsList.size > 1) {
                            // The list sort is stable, so this second pass groups goods by fill
                            // state and keeps the promotion order within each group. Promoted
                            // goods in stock come first, then unpromoted goods in stock, then
                            // promoted goods that need restocking, then the rest.
                            goodsList.sortWith(GoodsFillStateComparator())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Goods added before the exception are discarded, so the view gets an
                        // empty list rather than a partly built one.
                        goodsList.clear()
                        ToastUtil.showError(e.toString())
                    }
                    getAttachedView()!!.hideLoading()
                    getAttachedView()!!.showGoodsList(goodsList)
                }
            })
    }

    /** 有促销的商品排在前面 */
    private class GoodsPromotionComparator : Comparator<Goods> {
        override fun compare(left: Goods?, right: Goods?): Int {
            val o1GoodsPromotion = !StringUtils.isBlank(right!!.promotionNos)
            val o2GoodsPromotion = !StringUtils.isBlank(left!!.promotionNos)
            // The arguments are swapped, so true sorts first: a promoted left and an unpromoted
            // right give false.compareTo(true) = -1, placing left ahead.
            return ((o1GoodsPromotion)).compareTo(o2GoodsPromotion)
        }
    }

    /** 库存不足或需补货的商品排在后面 */
    private class GoodsFillStateComparator : Comparator<Goods> {
        override fun compare(o1: Goods?, o2: Goods?): Int {
            // A good needs restocking when stockQty is below minSupplyQty or fillState is "1";
            // because false < true, such goods sort after the others.
            val o1NeedPur = o1!!.stockQty < o1.minSupplyQty || o1.fillState == "1"
            val o2NeedPur = o2!!.stockQty < o2.minSupplyQty || o2.fillState == "1"
            return ((o1NeedPur)).compareTo(o2NeedPur)
        }
    }
}
