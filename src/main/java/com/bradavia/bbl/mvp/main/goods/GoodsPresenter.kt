/*
 * Loads the category tree, promotions and goods for a second-level category, then filters and
 * sorts the goods into the lists the view shows. Promotion loading (loadBranchGoods or
 * loadCylaRio) always ends in loadGoodsList, whatever the outcome. loadGoodsList reuses a
 * per-supplier-and-class goods cache from AppState for five minutes, or requests and parses goods
 * off the main thread. Every goods path ends in applyFilters, which rebuilds brandList,
 * screenedGoodsList and brandFilteredGoodsList from goodsList using sortType, priceAscending and
 * stockFilter. The category tree is built separately by searchGoodsClassification into
 * firstClsList.
 */
package com.bradavia.bbl.mvp.main.goods

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import app.base.BasePresenter
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Brand
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsClsFirst
import com.bradavia.bbl.bean.GoodsClsSecond
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.goods.category.GoodsView
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import org.json.JSONException
import org.json.JSONObject
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.session.AppState
import toast.ToastUtil
import app.base.BaseFragment
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils

/**
 * The fragment is passed to every ApiClient.request call. goodsList is the single source that
 * applyFilters derives all displayed lists from, so it must be set before applyFilters runs.
 */
class GoodsPresenter(var fragment: BaseFragment) : BasePresenter<GoodsView>() {
    /**
     * Selects the branch in applyFilters: 0 sorts by ranking and promotions, 1 sorts by price, 2
     * filters by brand. Any other value rebuilds brandList and screenedGoodsList but calls no
     * showGoods.
     */
    var sortType = 0

    /**
     * Cleared at the start of each searchGoodsClassification call and refilled from its response,
     * with second-level classes nested inside their first-level entries.
     */
    val firstClsList: MutableList<GoodsClsFirst> = ArrayList()
    /**
     * Rebuilt on every applyFilters call from the brands found in goodsList. Its last entry is
     * always the "其它" brand.
     */
    val brandList: MutableList<Brand> = ArrayList()

    /**
     * Replaced, not cleared. On a cache hit it is the same list object stored in
     * AppState.goodsCache.
     */
    var goodsList: MutableList<Goods> = ArrayList()     // 全量商品缓存
    /**
     * Goods left after the stock filter, sorted in place by the active sortType.
     */
    val screenedGoodsList: MutableList<Goods> = ArrayList()
    /**
     * Filled only when sortType is 2 and brandNos is not blank.
     */
    val brandFilteredGoodsList: MutableList<Goods> = ArrayList()

    /**
     * Read only when sortType is 1.
     */
    var priceAscending = true
    /**
     * When true, applyFilters drops goods whose fillState is "1" or whose stockQty is below
     * minSupplyQty.
     */
    var stockFilter = true

    /**
     * Requests every promotion for the admin's dbBranchNo on each call, with no timestamp check,
     * and stores the result through PromotionCache.parsePromotion. On failure, business error or
     * success it goes on to loadGoodsList, so the goods always load even when promotions do not.
     */
    fun loadBranchGoods(secondCls: GoodsClsSecond, showProgress: Boolean = true) {
        if (showProgress) {
            attachedView?.showLoading()
        }
        val params = SupplierUrls.getCommonParams()
        params["dbranchNo"] = AppState.admin.getDbBranchNo()

        ApiClient.request(fragment, SupplierUrls.getAllPromotionUrl(), params, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                loadGoodsList(secondCls, showProgress)
            }

            override fun onBizError(baseBean: BaseBean) {
                loadGoodsList(secondCls, showProgress)
            }

            override fun onSucceed(baseBean: BaseBean) {
                // The response data is serialized back to JSON text through gson, so that org.json
                // can read it as a JSONObject.
                val obj: JSONObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                PromotionCache.parsePromotion(obj)
                loadGoodsList(secondCls, showProgress)
            }

        })
    }

    /**
     * Loads the promotions of one supplier into PromotionCache2, refreshing them at most every
     * five minutes per supplierNo, and then loads the goods. Categories with a blank supplierNo
     * skip the promotion step entirely.
     */
    fun loadCylaRio(secondCls: GoodsClsSecond, showProgress: Boolean = true) {
        if (showProgress) {
            attachedView?.showLoading()
        }
        // 若没有供应商编号，则直接加载分布
        if (StringUtils.isBlank(secondCls.supplierNo)) {
            loadGoodsList(secondCls, showProgress)
            return
        }

        val currentTime = System.currentTimeMillis()
        // A supplier with no stored timestamp gets 0, so its first call is always treated as
        // expired.
        val lastRequestTime = PromotionCache2.getSupplierTimestamps()[secondCls.supplierNo] ?: 0L

        // 超过 5 分钟刷新一次
        val cacheExpired = currentTime - lastRequestTime >= 5 * 60 * 1000
        // Example: last request at 1,000,000 ms and now 1,200,000 ms gives a gap of 200,000, below
        // 300,000 (5 × 60 × 1000). The cache is still fresh and the request is skipped.
        if (!cacheExpired) {
            loadGoodsList(secondCls, showProgress)
            return
        }

        // 3. 需要请求接口
        val params = SupplierUrls.getCommonParams()
        params["supplierNo"] = secondCls.supplierNo
        ApiClient.request(
            fragment, SupplierUrls.getSupplierAllPromotionUrl(), params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    loadGoodsList(secondCls, showProgress)
                }

                override fun onBizError(baseBean: BaseBean) {
                    loadGoodsList(secondCls, showProgress)
                }

                // A JSONException while updating PromotionCache2 is only logged. The goods still
                // load, using whatever promotion cache is already there.
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // 请求成功，更新缓存
                        val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // 更新对应供应商的缓存和时间戳
                        PromotionCache2.loadAllSuppliers(jsonObject, secondCls.supplierNo)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // 加载商品列表
                    loadGoodsList(secondCls, showProgress)
                }
            })
    }

    /**
     * Shows goods for one second-level class. The cache key is supplierNo followed directly by
     * clsNo; for example, supplier "S1" and class "02" give the key "S102".
     */
    fun loadGoodsList(secondCls: GoodsClsSecond, showProgress: Boolean) {
        // Captured before the request and stored later as the cache timestamp, so the five-minute
        // window starts when the request was sent. Within the window, the cached list is reused
        // only if it is not empty; otherwise a new request is made.
        val currentTime = System.currentTimeMillis()
        // 获取上次请求的时间
        val lastRequestTime = AppState.lastRequestTimes[secondCls.supplierNo + secondCls.clsNo] ?: 0L

        // 如果距离上次请求不到 5 分钟
        if (currentTime - lastRequestTime < 5 * 60 * 1000) {
            // 获取当前缓存数据
            goodsList = AppState.goodsCache[secondCls.supplierNo + secondCls.clsNo]!! as MutableList<Goods>

            // 如果缓存数据不为空，则不需要再发请求
            if (!CollectionUtils.isListEmpty(goodsList)) {
                // A cache hit sends no request and relies on applyFilters to hide any loading
                // indicator.
                applyFilters()
                return
            }
        }
        // 若不是5min内，重新清空数据
        if (showProgress) {
            attachedView?.showLoading()
        }
        // A new empty list replaces the old goods, so failure callbacks show an empty list rather
        // than stale goods. requestList keeps this object's identity so the response can check
        // whether a later call has replaced goodsList in the meantime.
        goodsList = ArrayList<Goods>()
        val requestList = goodsList


        // 准备请求参数
        val params = SupplierUrls.getCommonParams()
        params["itemClsNo"] = secondCls.clsNo
        // 若当前没有选中某个二级供应商，则直接加载分布的二级分类下的商品
        if (!StringUtils.isBlank(secondCls.supplierNo)) {
            // Supplier requests add supcustNo with empty condition and modifyDate. Branch requests
            // send only the class number and paging.
            params["supcustNo"] = secondCls.supplierNo
            params["condition"] = ""
            params["modifyDate"] = ""
        }
        // Only page 1, with up to 2000 items, is requested. Further pages are never fetched.
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"

        // The URL follows the same blank-supplierNo test that sets the supplier parameters, so the
        // parameters always match the endpoint.
        val url = if (StringUtils.isBlank(secondCls.supplierNo)) SupplierUrls.itemSearchUrl() else SupplierUrls.supplierItemSearchUrl()
        ApiClient.request(fragment, url, params,
            object : ApiObserver() {
                // Shows the current goodsList, normally the empty list assigned above, after
                // hiding the loading indicator.
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    ToastUtil.showToast(errorMeg)
                    attachedView?.showGoods(goodsList)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                    attachedView?.showGoods(goodsList)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    val parsedList = ArrayList<Goods>()
                    // The Observable never emits a value; the subscriber only reacts to completion
                    // or error. Parsing runs on the io scheduler, and the list is handed to the UI
                    // on the main thread.
                    Observable.create<String> { emitter ->
                        try {
                            //解析每一个分类下的商品
                            val obj = JSONObject(ApiClient.gson.toJson(baseBean.data))
                            // A parse exception stops the loop but keeps the items added so far.
                            // That partial list is still cached below.
                            val itemArray = obj.getJSONArray("itemData")
                            for (j in 0..<itemArray.length()) {
                                val item = ApiClient.getGson()
                                    .fromJson<Goods>(itemArray.getJSONObject(j).toString(), Goods::class.java)
                                // Branch goods are skipped when shopStewardDisplay is "0", or when
                                // pubStatus is not "0" and hasList is false. For example,
                                // pubStatus "1" with hasList false is skipped, while pubStatus "0"
                                // is kept whatever hasList is.
                                if (StringUtils.isBlank(secondCls.supplierNo)) {
                                    //上下架状态过滤
                                    if ("0" == (item.shopStewardDisplay) || ("0" != (item.pubStatus) && !item.hasList)) {
                                        continue
                                    }

                                    // sourceNo and sourceType mark where each goods came from: "0"
                                    // for the admin's branch, "1" for a supplier.
                                    item.sourceNo = AppState.admin.dbBranchNo
                                    item.sourceType = "0"
                                    //处理商品
                                    GoodsUtil.initGoods(item)
                                    parsedList.add(item)
                                } else {
                                    // 供应商
                                    if ("1" != (item.status)) {
                                        // Supplier goods are kept only when status is "1".
                                        continue
                                    }
                                    item.sourceNo = secondCls.supplierNo
                                    item.sourceType = "1"
                                    //处理商品
                                    GoodsUtil.initGoods(item)
                                    parsedList.add(item)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        //更新时间戳
                        AppState.goodsCache.set(secondCls.supplierNo + secondCls.clsNo, parsedList)
                        // The timestamp is written even when parsing produced nothing. Because a
                        // cache hit needs a non-empty list, an empty result is requested again on
                        // the next call.
                        AppState.lastRequestTimes.set(secondCls.supplierNo + secondCls.clsNo, currentTime)
                        // Promotions are applied before the combination goods are appended, so the
                        // PromotionCache.bdGoods entries are not passed through the applier.
                        // parsedList is the same object held in goodsCache, so the cached entry
                        // also ends up containing those combination goods.
                        PromotionApplier.applyAllPromotionsToList(parsedList)
                        //再添加组合商品
                        parsedList.addAll(PromotionCache.bdGoods.filter { it.itemClsno == secondCls.clsNo })
                        emitter.onComplete()
                    }.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<String> {
                            override fun onSubscribe(d: Disposable) {
                            }

                            override fun onNext(value: String) {
                            }

                            override fun onError(e: Throwable) {
                                // The parsed list is installed only if no later call has replaced
                                // goodsList since this request began. applyFilters still runs
                                // either way, on whichever list is current.
                                if (goodsList === requestList) goodsList = parsedList
                                applyFilters()
                            }

                            override fun onComplete() {
                                if (goodsList === requestList) goodsList = parsedList
                                applyFilters()
                            }
                        })
                }
            })
    }


    /**
     * Builds the two-level category tree. First-level classes from "firstCls" and
     * "firstSupplierCls" go into firstClsList, and each second-level class is attached to the
     * first-level entry it matches.
     */
    fun searchGoodsClassification() {
        // Cleared before the request, so a failure shows an empty tree instead of the previous
        // one.
        firstClsList.clear()
        // 准备请求参数
        val params = SupplierUrls.getCommonParams()

        ApiClient.request(
            fragment, SupplierUrls.searchItemClsUrl(), params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.showCategories(firstClsList)
                    ToastUtil.showToast(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.showCategories(firstClsList)
                    ToastUtil.showMessage(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))

                        // 解析 firstCls 列表
                        val firstClsArray = jsonObject.getJSONArray("firstCls")
                        // "firstCls" and "secondCls" are read with getJSONArray, so a missing key
                        // throws. The catch below then shows whatever was parsed before the error.
                        for (i in 0..<firstClsArray.length()) {
                            val item = firstClsArray.getJSONObject(i)
                            val firstCls =
                                ApiClient.getGson().fromJson<GoodsClsFirst>(item.toString(), GoodsClsFirst::class.java)
                            firstCls.isExpanded = false
                            firstClsList.add(firstCls)
                        }

                        // 解析 firstSupplierCls 列表
                        if (jsonObject.has("firstSupplierCls")) {
                            val firstSupplierClsArray = jsonObject.getJSONArray("firstSupplierCls")
                            for (i in 0..<firstSupplierClsArray.length()) {
                                val item = firstSupplierClsArray.getJSONObject(i)
                                val firstSupplierCls = ApiClient.getGson()
                                    .fromJson<GoodsClsFirst>(item.toString(), GoodsClsFirst::class.java)
                                firstSupplierCls.isExpanded = false
                                firstClsList.add(firstSupplierCls)
                            }
                        }

                        // 处理 secondSupplierCls
                        if (jsonObject.has("secondSupplierCls")) {
                            // A supplier second-level class joins the first entry in firstClsList
                            // with the same supplierNo and a clsNo equal to its clsParent. It is
                            // dropped if no entry matches or if that entry's goodsClsSecondList is
                            // null.
                            val secondSupplierClsArray = jsonObject.getJSONArray("secondSupplierCls")
                            for (i in 0..<secondSupplierClsArray.length()) {
                                val secondSupplierClsJson =
                                    secondSupplierClsArray.getJSONObject(i)
                                val secondSupplierCls = ApiClient.getGson()
                                    .fromJson<GoodsClsSecond>(secondSupplierClsJson.toString(), GoodsClsSecond::class.java)

                                // 从 firstClsList 中找到 supplierNo 相同的 firstCls
                                var firstSupplierCls: GoodsClsFirst? = null
                                for (firstCls in firstClsList) {
                                    // supplierNo 相同且父分类编号一致时，即为所属的一级分类
                                    if (secondSupplierCls.supplierNo == (firstCls.supplierNo) &&
                                        secondSupplierCls.clsParent == (firstCls.clsNo)
                                    ) {
                                        firstSupplierCls = firstCls
                                        break
                                    }
                                }
                                if (firstSupplierCls != null) {
                                    val goodsClsSecondList = firstSupplierCls.goodsClsSecondList
                                    if (goodsClsSecondList != null) {
                                        goodsClsSecondList.add(secondSupplierCls)
                                    }
                                }
                            }
                        }

                        // 处理 secondCls
                        val secondClsArray = jsonObject.getJSONArray("secondCls")
                        // A second-level class joins the first entry whose clsNo is a prefix of
                        // its own and whose supplierNo is equal; for example, "0102" goes under
                        // "01". List order decides ties, so an earlier shorter prefix such as "0"
                        // would take "0102" first.
                        for (i in 0..<secondClsArray.length()) {
                            val secondClsJson = secondClsArray.getJSONObject(i)
                            val secondCls =
                                ApiClient.getGson().fromJson<GoodsClsSecond>(secondClsJson.toString(), GoodsClsSecond::class.java)
                            // 查找对应的 firstCls
                            var firstSecondCls: GoodsClsFirst? = null
                            for (firstCls in firstClsList) {
                                if (secondCls.clsNo.startsWith(firstCls.clsNo) && secondCls.supplierNo == (firstCls.supplierNo)
                                ) {
                                    firstSecondCls = firstCls
                                    break
                                }
                            }
                            if (firstSecondCls != null) {
                                val goodsClsSecondList = firstSecondCls.goodsClsSecondList
                                if (goodsClsSecondList != null) {
                                    goodsClsSecondList.add(secondCls)
                                }
                            }
                        }
                    } catch (e1: JSONException) {
                        e1.printStackTrace()
                    }
                    // Runs after full or partial parsing, so the view always receives the tree.
                    attachedView?.showCategories(firstClsList)
                }
            }
        )
    }

    /**
     * 应用所有筛选条件
     */
    fun applyFilters(brandNos: String="") {
        // Every goods loading path ends here, so hiding the loading indicator here covers cache
        // hits and finished requests alike.
        attachedView?.hideLoading()
        //加载品牌数据
        brandList.clear()
        // 筛选品牌列表（去重并过滤空品牌）
        val distinctBrands = goodsList
            .distinctBy { it.itemBrandname }
            .filter { !StringUtils.isBlank(it.itemBrandname) }
        // Brands are deduplicated by name before blank names are removed. Each brand takes its
        // itemBrandno from the first goods carrying that name.
        brandList.addAll(distinctBrands.map {
            Brand(it.itemBrandno, it.itemBrandname, false)
        })

        // "其它"品牌
        val otherBrand = Brand("其它", "其它", false)
        // This entry lets the brand filter in case 2 select goods whose brand number is blank.
        brandList.add(otherBrand)
        //设置商品按缺货状态 下架状态再按商品排序进行排序
        screenedGoodsList.clear()
        if (stockFilter) {
            screenedGoodsList.addAll(goodsList.filter { item ->
                (item.fillState != "1") && (item.stockQty >= item.minSupplyQty)
            })
        } else {
            screenedGoodsList.addAll(goodsList)
        }

        //按排序+金额再排序
        when (sortType) {
            // The three sorts are stable and run in sequence, so the last sort decides the main
            // order. The result is in-stock goods before unavailable ones, then goods with
            // promotions before those without, then by ascending serialNo. Goods with a blank
            // serialNo are mapped to Double.MAX_VALUE and fall to the end of their group.
            0 -> { //不做筛选，按排名，促销情况
                //排名
                if (screenedGoodsList.size > 1) {
                    screenedGoodsList.sortWith { o1, o2 ->
                        val serialNo1 =
                            if (StringUtils.isBlank(o1.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(o1.serialNo)
                        val serialNo2 =
                            if (StringUtils.isBlank(o2.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(o2.serialNo)
                        compareValues<Double>(serialNo1, serialNo2)
                    }
                }
                //促销
                screenedGoodsList.sortWith(
                    compareBy(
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

                        { it.rewardPoint<=0 } //积分
                    )
                )
                // 缺货或补货中的商品排到最后
                if (screenedGoodsList.size > 1) {
                    // false sorts before true, so goods below minSupplyQty or with fillState "1"
                    // move last. This only changes the order when stockFilter is false, because
                    // otherwise those goods were already removed.
                    screenedGoodsList.sortWith { oo1, oo2 ->
                        val buildBdGoods1 =
                            (oo1.stockQty < oo1.minSupplyQty) || (oo1.fillState == "1")
                        val buildBdGoods2 =
                            (oo2.stockQty < oo2.minSupplyQty) || (oo2.fillState == "1")
                        compareValues(buildBdGoods1, buildBdGoods2)
                    }
                }
                attachedView?.showGoods(screenedGoodsList)
            }

            // The price sort runs first, and the stable stock sort below keeps that price order
            // within the available and unavailable groups.
            1 -> { //按价格排序
                if (priceAscending) {
                    // 按价格升序排序
                    if (screenedGoodsList.size > 1) {
                        screenedGoodsList.sortWith { o1, o2 ->
                            compareValues(o1.price, o2.price)
                        }
                    }
                } else {
                    // 按价格降序排序
                    if (screenedGoodsList.size > 1) {
                        screenedGoodsList.sortWith { o1, o2 ->
                            compareValues(o2.price, o1.price)
                        }
                    }
                }
                // 处理下架
                if (screenedGoodsList.size > 1) {
                    screenedGoodsList.sortWith { oo1, oo2 ->
                        val buildBdGoods1 =
                            (oo1.stockQty < oo1.minSupplyQty) || (oo1.fillState == "1")
                        val buildBdGoods2 =
                            (oo2.stockQty < oo2.minSupplyQty) || (oo2.fillState == "1")
                        compareValues(buildBdGoods1, buildBdGoods2)
                    }
                }
                attachedView?.showGoods(screenedGoodsList)
            }

            // brandNos is a comma-separated list of brand numbers, and may include "其它".
            2 -> { //按品牌进行筛选
                // With no brands chosen, all screened goods are shown in their goodsList order,
                // with no extra sorting.
                if(StringUtils.isBlank(brandNos)){
                    attachedView?.showGoods(screenedGoodsList)
                }else{
                    // 返回品牌筛选结果
                    brandFilteredGoodsList.clear()
                    for (goods: Goods in screenedGoodsList) {
                        // A goods with a non-blank brand number matches when that number is one
                        // of the comma-separated brandNos.
                        if (!StringUtils.isBlank(goods.itemBrandno) && brandNos.split(",").contains(goods.itemBrandno)) {
                            brandFilteredGoodsList.add(goods)
                        }
                    }
                    // This is a substring test on the whole brandNos string. Goods with a blank
                    // brand number can only be added here, never by the loop above, so no goods is
                    // added twice.
                    if (brandNos.contains("其它")) {
                        brandFilteredGoodsList.addAll(screenedGoodsList.filter {
                            StringUtils.isBlank(it.itemBrandno)
                        })
                    }
                    attachedView?.showGoods(brandFilteredGoodsList)
                }
            }
        }
    }
}
