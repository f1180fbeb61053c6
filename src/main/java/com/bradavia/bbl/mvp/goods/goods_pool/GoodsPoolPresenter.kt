/*
 * Loads goods lists for a pool screen through two searches, one for the logged-in branch and one
 * for a given supplier. Each search clears the shared goods list, builds paging and filter
 * parameters, and sends one request. On success, every returned item that passes a status filter
 * is tagged with its source, initialised, given promotions and appended. The list is then
 * reordered by successive stable sorts, so the last sort sets the main order and earlier ones
 * break its ties. Every outcome, failure included, ends by handing this list to the attached view,
 * which must not be null at that point.
 */
package com.bradavia.bbl.mvp.goods.goods_pool

import app.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.common.NumberFormatter
import app.common.StringUtils
import goods.GoodsListCallback
import app.net.ApiObserver
import app.net.ApiClient
import app.net.SupplierUrls
import org.json.JSONObject
import app.goods.promo.PromotionApplier
import app.session.AppState
import toast.ToastUtil

class GoodsPoolPresenter(var activity: RxAppCompatActivity) : BasePresenter<GoodsListCallback>() {
    /**
     * Shared result list, cleared at the start of each search and passed by reference to the view,
     * so its contents change with the next search.
     */
    val goods: MutableList<Goods> = ArrayList()

    /**
     * @param filterType 1：类别，2：品牌，3：商品编号
     */
    fun itemSearch(filterType: String, keyword: String) {
        goods.clear()
        val urls = SupplierUrls
        val commonParams = urls.getCommonParams()
        // Only one page of up to 2000 items is requested; no later pages are fetched, so items
        // beyond that count are not loaded.
        commonParams["pageIndex"] = "1"
        commonParams["pageSize"] = "2000"

        // An unknown filterType adds no filter key, so the search runs on the common parameters
        // alone.
        when (filterType) {
            "1" -> commonParams["itemClsNo"] = keyword                // 类别
            "2" -> commonParams["itemBrandnos"] = keyword
            "3" -> commonParams["searchItemNos"] = keyword
        }

        val url = urls.itemSearchUrl()
        ApiClient.request(activity, url, commonParams, object : ApiObserver() {
            // On transport or business failure the view still gets a callback, with the list
            // emptied by the clear above.
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                attachedView!!.onGoodsList(goods)
            }

            public override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                attachedView!!.onGoodsList(goods)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // data is re-serialised through Gson to reach its itemData array. A missing
                    // array or a bad item throws into the catch below, which keeps whatever items
                    // were added before the error.
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val jsonArray = json.getJSONArray("itemData")

                    for (i in 0 until jsonArray.length()) {
                        val gd = ApiClient.gson.fromJson(jsonArray.getJSONObject(i).toString(), Goods::class.java) as Goods
                        // Kept only if status and shopStewardDisplay are not "0", pubStatus is
                        // exactly "0" and specType is not "2".
                        if ("0" != gd.status
                            && "0" != gd.shopStewardDisplay
                            && "0" == gd.pubStatus
                            && gd.specType != "2"
                        ) {
                            // Branch items take the admin's dbBranchNo as source, with source type
                            // "0"; the supplier search uses "1".
                            gd.sourceNo = AppState.admin.dbBranchNo
                            gd.sourceType = "0"
                            GoodsUtil.initGoods(gd)
                            goods.add(gd)
                        }
                    }

                    // Runs before sorting, because the sorts that follow read the promotion sheet
                    // numbers and rewardPoint.
                    PromotionApplier.applyAllPromotionsToList(
                        goods
                    )

                    // 按序号升序，无序号的排在最后
                    if(goods.size > 1) {
                        // Base order is serialNo ascending as numbers, with blank ones mapped to
                        // Double.MAX_VALUE so they sink. For example, "10", blank, "3" become 3,
                        // 10, blank. The later stable sorts keep this order among their ties.
                        goods.sortWith(
                            Comparator { g1, g2 ->
                                compareValues(
                                    if(StringUtils.isBlank(g1.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(g1.serialNo),
                                    if(StringUtils.isBlank(g2.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(g2.serialNo)
                                )
                            }
                        )
                    }
                    // 有促销或积分的商品排在前面
                    goods.sortWith(
                        compareBy<Goods>(
                            { StringUtils.isBlank(it.msPromotionSheetNo) },
                            { StringUtils.isBlank(it.fsPromotionSheetNo) },
                            { StringUtils.isBlank(it.sdPromotionSheetNo) },
                            { StringUtils.isBlank(it.zkPromotionSheetNo) },
                            { StringUtils.isBlank(it.szPromotionSheetNo) },
                            { StringUtils.isBlank(it.bfPromotionSheetNo) },
                            { StringUtils.isBlank(it.bgPromotionSheetNo) },
                            { StringUtils.isBlank(it.mjPromotionSheetNo) },
                            { StringUtils.isBlank(it.mqPromotionSheetNo) },
                            { StringUtils.isBlank(it.bdPromotionSheetNo) },
                            { it.rewardPoint <= 0 },
                        )
                    )

                    // 低库存商品排在最后
                    if (goods.size > 1) {
                        // Last and main sort. compareValues on booleans puts false before true, so
                        // items with stockQty below minSupplyQty or fillState "1" go last. Within
                        // each group, the promotion order survives as a tie-breaker: a non-blank
                        // sheet number of an earlier kind wins, then a positive rewardPoint. The
                        // serial order then breaks any ties left.
                        goods.sortWith(Comparator { g1, g2 ->
                            val g1LowStock = g1.stockQty < g1.minSupplyQty || g1.fillState == "1"
                            val g2LowStock = g2.stockQty < g2.minSupplyQty || g2.fillState == "1"
                            compareValues(g1LowStock, g2LowStock)
                        })
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Reached both after success and after a caught parse error, so a partial list can
                // be delivered.
                attachedView!!.onGoodsList(goods)
            }
        })
    }

    /**
     * @param filterType 1：类别，2：品牌，3：商品编号
     * @param sourceNo 搜索的供应商编号
     */
    fun supplierItemSearch(filterType: String, keyword: String, sourceNo: String) {
        goods.clear()
        val urls = SupplierUrls
        val params = urls.getCommonParams()
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"

        // Restricts the search to the chosen supplier.
        params["supcustNo"] = sourceNo
        when (filterType) {
            "1" -> params["itemClsNo"] = keyword                // 类别
            "2" -> params["itemBrandnos"] = keyword
            "3" -> params["searchItemNos"] = keyword
        }

        val url = urls.supplierItemSearchUrl()
        ApiClient.request(activity, url, params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                attachedView!!.onGoodsList(goods)
            }

            public override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                attachedView!!.onGoodsList(goods)
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val jsonArray = json.getJSONArray("itemData")

                    for (i in 0 until jsonArray.length()) {
                        // Supplier items pass a looser filter: only status not "0" and specType
                        // not "2".
                        val gd = ApiClient.gson.fromJson(jsonArray.getJSONObject(i).toString(), Goods::class.java) as Goods
                        if ("0" != gd.status && gd.specType != "2"
                        ) {
                            // Source becomes the item's own supcustNo, with source type "1".
                            gd.sourceNo = gd.supcustNo
                            gd.sourceType = "1"
                            GoodsUtil.initGoods(gd)
                            goods.add(gd)
                        }
                    }

                    // Unlike the branch search, no serialNo sort runs, so items still tied after
                    // the promotion and stock sorts keep the order of itemData.
                    PromotionApplier.applyAllPromotionsToList(
                        goods
                    )

                    // 有促销或积分的商品排在前面
                    goods.sortWith(
                        compareBy<Goods>(
                            { StringUtils.isBlank(it.msPromotionSheetNo) },
                            { StringUtils.isBlank(it.fsPromotionSheetNo) },
                            { StringUtils.isBlank(it.sdPromotionSheetNo) },
                            { StringUtils.isBlank(it.zkPromotionSheetNo) },
                            { StringUtils.isBlank(it.szPromotionSheetNo) },
                            { StringUtils.isBlank(it.bfPromotionSheetNo) },
                            { StringUtils.isBlank(it.bgPromotionSheetNo) },
                            { StringUtils.isBlank(it.mjPromotionSheetNo) },
                            { StringUtils.isBlank(it.mqPromotionSheetNo) },
                            { StringUtils.isBlank(it.bdPromotionSheetNo) },
                            { it.rewardPoint <= 0 },
                        )
                    )

                    // 低库存商品排在最后
                    if (goods.size > 1) {
                        // Same low-stock rule as the branch search. Being the last stable sort, it
                        // sets the main order over the promotion order above.
                        goods.sortWith(Comparator { g1, g2 ->
                            val g1LowStock = g1.stockQty < g1.minSupplyQty || g1.fillState == "1"
                            val g2LowStock = g2.stockQty < g2.minSupplyQty || g2.fillState == "1"
                            compareValues(g1LowStock, g2LowStock)
                        })
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
                attachedView!!.onGoodsList(goods)
            }
        })
    }
}
