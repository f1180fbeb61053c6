/*
 * Runs a goods search as a fixed chain of asynchronous requests and hands the view a list of goods
 * groups. searchItems starts it by collecting matching cached goods and branch goods into
 * itemGoods, then calls searchCylaRio, which fills cylaRio from the supplier item search.
 * loadSupplierInfo then fetches promotions for the suppliers found, and showResults groups both
 * lists and notifies the attached view. Each success, failure and business-error callback moves on
 * to the next stage, so a started search reaches onGroupsLoaded and onLoadFinished. The three
 * lists are presenter state, each cleared at the start of the stage that fills it.
 */
package com.bradavia.bbl.mvp.goods.search_goods

import app.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.SearchHistory
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.SharedPrefs
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import cart.goods.GoodsGroupCallback

class SearchGoodsPresenter(activity: RxAppCompatActivity) : BasePresenter<GoodsGroupCallback>() {

    /**
     * Passed as the request context to every ApiClient.request call made here.
     */
    private var activity: RxAppCompatActivity

    /**
     * Branch goods, tagged with sourceType "0": cached matches first, then item search results.
     */
    val itemGoods = mutableListOf<Goods>()
    /**
     * Supplier goods, tagged with sourceType "1"; their sourceNo values also decide which
     * suppliers' promotions loadSupplierInfo requests.
     */
    val cylaRio = mutableListOf<Goods>()
    /**
     * Rebuilt from scratch by each showResults call and handed to the view.
     */
    val goodsGroups = mutableListOf<GoodsGroup>()


    init {
        this.activity = activity
    }

    /**
     * Second stage of the chain, called only from searchItems' callbacks once itemGoods is final.
     */
    fun searchCylaRio(keyword: String) {
        cylaRio.clear()

        val urlConstanct = SupplierUrls
        val body = urlConstanct.getCommonParams()

        body.put("condition", keyword)
        body.put("modifyDate", "")
        body.put("pageIndex", "1")
        // Only the first page of up to 2000 rows is requested, so further matches are not loaded.
        body.put("pageSize", "2000")

        val url = urlConstanct.supplierItemSearchUrl()
        ApiClient.request(activity, url, body, object : ApiObserver() {
            override fun onSucceed(result: BaseBean) {

                try {
                    val jsonObject = JSONObject(ApiClient.gson.toJson(result.data))
                    val jsonArray: JSONArray = jsonObject.getJSONArray("itemData")
                    for (i in 0 until jsonArray.length()) {
                        val goods = ApiClient.gson.fromJson(jsonArray.getJSONObject(i).toString(), Goods::class.java)
                        // Drops goods with status "0" or specType "2"; kept goods take their
                        // supplier number and name as their source fields.
                        if ("0" != goods.status)
                            if (goods.specType != "2") {
                                goods.sourceNo = goods.supcustNo
                                goods.sourceName = goods.supplierName
                                goods.sourceType = "1"
                                GoodsUtil.initGoods(goods)
                                cylaRio.add(goods)
                            }

                    }
                } catch (e: Exception) {
                    // A parse error keeps the goods parsed so far, and the chain still continues
                    // below.
                    e.printStackTrace()
                }

                loadSupplierInfo(keyword)
            }

            override fun onFailed(code: Int, msg: String) {
                loadSupplierInfo(keyword)
            }

            override fun onBizError(result: BaseBean) {
                loadSupplierInfo(keyword)
            }
        })

    }

    fun loadSupplierInfo(keyword: String) {
        // With no supplier goods there are no promotions to fetch, so it goes straight to
        // showResults.
        if (CollectionUtils.isListEmpty(cylaRio)) {
            showResults(keyword)
            return
        }
        // Grouping is used here only to get the distinct sourceNo values, in first-seen order.
        val supplierNos= cylaRio.groupBy { it.sourceNo }

        val buffer = StringBuffer()
        for ((key, _) in supplierNos) {
            buffer.append(key + ",")
        }
        // Drops the trailing comma, e.g. suppliers S1 and S2 build "S1,S2," and send "S1,S2";
        // cylaRio is non-empty here, so the buffer is never empty.
        val ids = buffer.substring(0, buffer.length - 1)
        val urlConstanct = SupplierUrls
        val body = urlConstanct.getCommonParams()
        body.put("supplierNo", ids)
        val url = urlConstanct.getSupplierAllPromotionUrl()
        ApiClient.request(activity, url, body, object : ApiObserver() {
            override fun onSucceed(result: BaseBean) {

                try {
                    val jsonObject = JSONObject(ApiClient.gson.toJson(result.data))
                    // Supplier promotions are loaded before showResults, where PromotionApplier
                    // applies them to cylaRio.
                    PromotionCache2.loadAllSuppliers(jsonObject, ids)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                // Runs even when parsing failed, so the view is still updated.
                showResults(keyword)
            }

            override fun onFailed(code: Int, msg: String) {
                showResults(keyword)
            }

            override fun onBizError(result: BaseBean) {
                showResults(keyword)
            }
        })
    }

    fun showResults(keyword: String) {
        goodsGroups.clear()
        // History is saved only when something was found; deleting the matching row first keeps
        // one entry per keyword, and searchType is always "1" here whatever searchItems received.
        if (!CollectionUtils.isListEmpty(itemGoods) || !CollectionUtils.isListEmpty(cylaRio)) {
            //保存搜索历史
            LitePal.deleteAll(SearchHistory::class.java, "keyword = ? and searchType = ?", keyword
                , "1")
            val history = SearchHistory()
            history.keyword = keyword
            history.searchType = "1"
            history.save()
        }

        if (!CollectionUtils.isListEmpty(itemGoods)) {
            //把商品分普货 和 冷链两组
            val commons = itemGoods.filter { it.stockType == "0" } as MutableList<Goods>
            if (!CollectionUtils.isListEmpty(commons)) {
                val goodsGroup = GoodsGroup()
                goodsGroup.sourceName = AppState.admin.dbBranchName
                goodsGroup.sourceNo = AppState.admin.dbBranchNo
                goodsGroup.goodsType = "0"
                goodsGroup.startMoney = NumberFormatter.scaleString(AppState.commonSetting.normal)
                goodsGroup.goodsList = commons
                goodsGroups.add(goodsGroup)
            }

            val refrigerations = itemGoods.filter { it.stockType != "0" } as MutableList<Goods>
            if (!CollectionUtils.isListEmpty(refrigerations)) {
                val goodsGroup = GoodsGroup()

                goodsGroup.sourceName = AppState.admin.dbBranchName
                goodsGroup.sourceNo = AppState.admin.dbBranchNo
                goodsGroup.goodsType = "1"
                goodsGroup.startMoney = NumberFormatter.scaleString(AppState.commonSetting.refrigeration)
                goodsGroup.goodsList = refrigerations
                goodsGroups.add(goodsGroup)
            }
        }

        if (!CollectionUtils.isListEmpty(cylaRio)) {
            // Applied here because the supplier promotions are only cached once loadSupplierInfo
            // has finished.
            PromotionApplier.applyAllPromotionsToList(cylaRio)

            if (cylaRio.size > 1) {
                // Descending on a Boolean puts goods with promotion numbers first.
                cylaRio.sortWith(compareByDescending { (!StringUtils.isBlank(it.promotionNos)) })
            }

            if (cylaRio.size > 1) {
                // sortWith is stable, so this sort is the primary key and the one above breaks
                // ties: for X (promoted, short), Y (no promotion, in stock) and Z (promoted, in
                // stock), the first sort gives X, Z, Y and this one gives Z, Y, X.
                cylaRio.sortWith(Comparator<Goods> { o1, o2 ->
                    (o1.stockQty < o1.minSupplyQty || o1.fillState == "1"
                            ).compareTo(
                        (o2.stockQty < o2.minSupplyQty || o2.fillState == "1")
                    )
                })
            }

            // groupBy keeps first-appearance order, so suppliers appear in sorted-list order; each
            // group's minimum amount comes from its first goods' supcustLimit.
            val supplierGroup = cylaRio.groupBy { it.sourceNo }
            for ((key, value) in supplierGroup) {
                val goodsGroup = GoodsGroup()
                goodsGroup.sourceName = value.first().sourceName
                goodsGroup.sourceNo = key
                goodsGroup.startMoney = value.first().supcustLimit
                goodsGroup.goodsType = "2"
                goodsGroup.goodsList = value as MutableList<Goods>
                goodsGroups.add(goodsGroup)
            }
        }

        // The view receives the presenter's own goodsGroups list, which the next showResults
        // clears.
        attachedView!!.onGroupsLoaded(goodsGroups)
        attachedView!!.onLoadFinished()
    }

    /**
     * Entry point of the chain; itemGoods is complete before searchCylaRio runs.
     */
    fun searchItems(keyword: String, searchType: Int) {
        // A blank keyword shows a toast and returns before onLoadStarted, so no load callbacks
        // fire.
        if (StringUtils.isBlank(keyword)) {
            ToastUtil.show("请输入查询内容")
            return
        }

        itemGoods.clear()

        attachedView!!.onLoadStarted()

        // Cached goods match on an exact itemNo or itemSubno, or on a name containing the keyword.
        val tempList = PromotionCache.bdGoods.filter { it.itemNo == keyword || it.itemSubno == keyword || it.itemName.contains(keyword) }
        if (!CollectionUtils.isListEmpty(tempList)) {
            itemGoods.addAll(tempList)
        }

        val urlConstanct = SupplierUrls
        val body = urlConstanct.getCommonParams()
        // searchType 1 searches by brand name; any other value uses the general condition field.
        if (searchType == 1) {
            body.put("brandName", keyword)
        } else {
            body.put("condition", keyword)
        }

        body.put("pageIndex", "1")
        body.put("pageSize", "2000")
        val url: String


        // The stored "sfSearchTerm" flag picks the search-term URL; when it is unset, the
        // level-five status decides.
        val sfSearchTerm = SharedPrefs.getInstance().getBooleanOr("sfSearchTerm", StatusChecker.isLevelFiveStatus())
        if (sfSearchTerm) {
            url = urlConstanct.itemSearchTermUrl()
        } else {
            url = urlConstanct.itemSearchUrl()
        }

        ApiClient.request(activity, url, body, object : ApiObserver() {
            override fun onSucceed(result: BaseBean) {
                try {
                    val jsonObject = JSONObject(ApiClient.gson.toJson(result.data))
                    val jsonArray: JSONArray = jsonObject.getJSONArray("itemData")
                    for (i in 0 until jsonArray.length()) {
                        val goods = ApiClient.gson.fromJson(jsonArray.getJSONObject(i).toString(), Goods::class.java)
                        // Keeps only goods whose status and shopStewardDisplay are not "0", whose
                        // pubStatus is "0" and whose specType is not "2".
                        if ("0" != goods.status)
                            if ("0" != goods.shopStewardDisplay)
                                if ("0" == goods.pubStatus) {
                                    if (goods.specType != "2") {
                                        // Server results take the branch number as their source,
                                        // so showResults can put them in branch groups.
                                        goods.sourceNo = AppState.admin.dbBranchNo
                                        goods.sourceType = "0"
                                        GoodsUtil.initGoods(goods)
                                        itemGoods.add(goods)
                                    }
                                }
                    }

                    if (!CollectionUtils.isListEmpty(itemGoods)) {
                        // Promotions are applied to the whole list, including the cached matches
                        // added before the request.
                        PromotionApplier.applyAllPromotionsToList(itemGoods)

                        // Outside level-five status the three stable sorts below run; the last one
                        // is the primary key, so the final order is stock shortage, then promotion
                        // fields, then serialNo.
                        if (!StatusChecker.isLevelFiveStatus()) {
                            if (itemGoods.size > 1) {
                                // serialNo ascending, with blank serials treated as
                                // Double.MAX_VALUE so they sort last.
                                itemGoods.sortWith(Comparator<Goods> { o1, o2 ->
                                    val o1Long: Double = if (StringUtils.isBlank(o1.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(o1.serialNo)
                                    val o2Long: Double = if (StringUtils.isBlank(o2.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(o2.serialNo)
                                    return@Comparator o1Long.compareTo(o2Long)
                                })
                            }

                            // Each Boolean key sorts false before true, so goods with an ms sheet
                            // number come first, ties fall to fs and so on, and positive
                            // rewardPoint goods lead at the end.
                            itemGoods.sortWith(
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
                                    { it.rewardPoint <= 0 }
                                )
                            )

                            if (itemGoods.size > 1) {
                                // Goods below minSupplyQty or with fillState "1" move after all
                                // others.
                                itemGoods.sortWith(Comparator<Goods> { o1, o2 ->
                                    (o1.stockQty < o1.minSupplyQty || o1.fillState == "1"
                                            ).compareTo(
                                        (o2.stockQty < o2.minSupplyQty || o2.fillState == "1")
                                    ) }

                                )
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Reached after parse errors too, so the supplier stage always runs.
                searchCylaRio(keyword)
            }

            override fun onFailed(code: Int, msg: String) {
                searchCylaRio(keyword)
            }

            override fun onBizError(result: BaseBean) {
                searchCylaRio(keyword)
            }
        })
    }
}
