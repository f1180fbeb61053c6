/*
 * Loads a supplier's goods for a list screen, making sure promotion data is in PromotionCache2
 * first. loadGoods checks the supplier's cache timestamp and either goes straight to fetchGoods or
 * first requests all promotions, and every outcome of that request still ends in fetchGoods.
 * fetchGoods refills the shared goods list, applies cached promotions, sorts it and hands it to
 * the view, which must be attached since each callback uses attachedView!!.
 */
package cylario

import app.base.BasePresenter
import app.common.StringUtils
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionCache2
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class GoodsListPresenter(var activity: RxAppCompatActivity) :
    BasePresenter<GoodsListView>() {
    /**
     * Shared result list, cleared at the start of each fetchGoods and passed to the view as this
     * same instance rather than a copy.
     */
    val goods: MutableList<Goods?> = ArrayList<Goods?>()
    fun loadGoods(itemNos: String, supplierNo: String, refresh: Boolean) {
        if (refresh) {
            attachedView!!.showLoading()
        }
        // 先确保促销数据已加载
        val now = System.currentTimeMillis()
        // A supplier with no recorded timestamp counts as 0, so now minus 0 far exceeds the window
        // and promotions are fetched the first time.
        val cached = PromotionCache2.getSupplierTimestamps().get(supplierNo) ?: 0L
        // 300000 ms is five minutes; a timestamp set 200000 ms ago skips the promotion request,
        // one set 400000 ms ago triggers it.
        if (now - cached < 300000L) {
            // 缓存有效，直接获取商品
            fetchGoods(itemNos, supplierNo, refresh)
        } else {
            // 先拉促销，再拉商品
            val url: String = SupplierUrls.getSupplierAllPromotionUrl()
            val params: MutableMap<String, String?> = SupplierUrls.getCommonParams()
            params.put("supplierNo", supplierNo)
            ApiClient.request(
                activity,
                url,
                params,
                object : ApiObserver() {
                    override fun onSucceed(baseBean: BaseBean) {
                        try {
                            val dataJson: JSONObject =
                                JSONObject(ApiClient.gson.toJson(baseBean.data))
                            // baseBean.data is re-serialised with Gson and parsed as org.json so
                            // the cache receives a JSONObject; a parse failure is only printed and
                            // the goods fetch still follows.
                            PromotionCache2.loadAllSuppliers(dataJson, supplierNo)
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        fetchGoods(itemNos, supplierNo, refresh)
                    }


                    // Network failures and business errors do not stop the goods load; the list
                    // then uses whatever promotions are already cached.
                    override fun onFailed(code: Int, errorMeg: String) {
                        // 接口失败也继续拉取商品
                        fetchGoods(itemNos, supplierNo, refresh)
                    }

                    override fun onBizError(baseBean: BaseBean) {
                        fetchGoods(itemNos, supplierNo, refresh)
                    }
                }
            )
        }
    }

    fun fetchGoods(itemNos: String, supplierNo: String, refresh: Boolean) {
        // Cleared before the request, so a failed call shows the view an empty list rather than
        // the previous results.
        goods.clear()

        val url: String = SupplierUrls.supplierItemSearchUrl()
        val params: MutableMap<String, String?> = SupplierUrls.getCommonParams()
        params.put("supcustNo", supplierNo)
        params.put("itemClsNo", "")
        params.put("condition", "")
        params.put("modifyDate", "")
        params.put("searchItemNos", itemNos)
        params.put("pageIndex", "1")
        // Only page 1 with size 2000 is requested, so items beyond 2000 are not loaded.
        params.put("pageSize", "2000")

        ApiClient.request(
            activity,
            url,
            params,
            object : ApiObserver() {


                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val dataJson: JSONObject =
                            JSONObject(ApiClient.gson.toJson(baseBean.data))

                        // A missing itemData key throws JSONException, caught below, after which
                        // the view still receives the list as filled so far.
                        val jsonArray: JSONArray? = dataJson.getJSONArray("itemData")
                        val len = jsonArray!!.length()

                        var i = 0
                        while (i < len) {
                            val goodsJson: JSONObject = jsonArray.getJSONObject(i)
                            val goods1: Goods =
                                ApiClient.gson.fromJson(
                                    goodsJson.toString(),
                                    Goods::class.java
                                )
                            // Only items with status "1" are kept; each is tagged with this
                            // supplier as its source, source type "1", and prepared by GoodsUtil
                            // before being added.
                            if ("1" == goods1.status) {
                                goods1.sourceNo = supplierNo
                                goods1.sourceType = "1"
                                GoodsUtil.initGoods(goods1)
                                this@GoodsListPresenter.goods.add(goods1)
                            }
                            i++
                        }

                        // 直接用缓存的促销数据设置商品
                        PromotionApplier.applyAllPromotionsToList(this@GoodsListPresenter.goods.filterNotNull())

                        // sort
                        run {
                            val goodsList = this@GoodsListPresenter.goods
                            // Puts items with a non-blank promotionNos first: the arguments are
                            // swapped, so with o1 promoted and o2 not, compareValues(false, true)
                            // returns -1 and o1 sorts ahead.
                            if (goodsList.size > 1) {
                                goodsList.sortWith(
                                    object : Comparator<Goods?> {
                                        override fun compare(o1: Goods?, o2: Goods?): Int {
                                            return compareValues(
                                                !StringUtils.isBlank(o2!!.promotionNos),
                                                !StringUtils.isBlank(o1!!.promotionNos)
                                            )
                                        }
                                    })
                            }
                        }

                        run {
                            val goodsList = this@GoodsListPresenter.goods
                            // This second stable sort moves unavailable items, whose stockQty is
                            // below minSupplyQty or whose fillState is "1", to the end since false
                            // sorts before true; stability keeps the promotion order within each
                            // group, so it must run second.
                            if (goodsList.size > 1) {
                                goodsList.sortWith(
                                    object : Comparator<Goods?> {
                                        override fun compare(o1: Goods?, o2: Goods?): Int {
                                            return compareValues(
                                                o1!!.stockQty < o1.minSupplyQty || (o1.fillState == "1"),
                                                o2!!.stockQty < o2.minSupplyQty || (o2.fillState == "1")
                                            )
                                        }
                                    })
                            }
                        }
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                    // Reached after the try, so the view is updated even when parsing fails
                    // partway.
                    attachedView!!.hideLoading()
                    attachedView!!.showGoods(this@GoodsListPresenter.goods)
                }


                // The view gets the list emptied at the start of this fetch.
                override fun onFailed(code: Int, errorMeg: String) {
                    attachedView!!.hideLoading()
                    ToastUtil.showError(errorMeg)
                    attachedView!!.showGoods(this@GoodsListPresenter.goods)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                    attachedView!!.showGoods(this@GoodsListPresenter.goods)
                }
            }
        )
    }
}
