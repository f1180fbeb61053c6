/*
 * Drives a settlement screen. It loads promotions, either for the whole branch or for one
 * supplier. It then loads the cart goods, reprices each row by its promotion and, where needed,
 * splits rows that exceed a promotion limit. Redeemable coupon goods are matched to the rows, and
 * the coupons usable for the result are queried. Every step runs in an ApiClient callback and
 * changes the shared goods, exchangeGoods, couponGoods and coupons lists, so the chain loadGoods →
 * applyPromotionPrices → loadCoupons → uploadCartData must finish before these lists are read. The
 * promotion queries fill promotionGoods, settlementLists and giftGoods and end with onFinish.
 * submitPayment reports the order result through onProgress.
 */
package com.bradavia.bbl.mvp.settlement.pay

import app.base.BasePresenter
import app.callback.Callback
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.SharedPrefs
import app.common.StringUtils
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionHelper
import app.goods.promo.PromotionCache2 as SupplierPromotionCache
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Coupon
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.bean.SettlementSZBF
import com.bradavia.bbl.bean.UpdataGoods
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal
import java.util.Comparator

/**
 * The activity is passed to every ApiClient.post call. The view is reached through attachedView
 * with !!, so each callback expects a view to be attached when the response arrives.
 */
class PayPresenter(val activity: RxAppCompatActivity) : BasePresenter<Callback>() {
    /**
     * Set only when loadAccountBalance succeeds, so it stays 0.0 until then and keeps its old
     * value after a failed request.
     */
    var accountBalance = 0.0
    /**
     * Filled from "sheetAmt" in a successful loadGoods response.
     */
    var sheetAmount = 0.0
    /**
     * Stored by loadAccountBalance and read by loadGoods to mark recommended items, so it only has
     * an effect when loadAccountBalance runs before loadGoods.
     */
    private var recommendNos = "" //商品推荐

    /** 商品列表  */
    val goods: MutableList<Goods> = ArrayList()
    /** 优惠券 商品信息  */
    val couponGoods: MutableList<Goods> = ArrayList()
    /** 兑换商品信息  */
    val exchangeGoods: MutableList<Goods> = ArrayList()
    /** 优惠券 列表  */
    val coupons: MutableList<Coupon> = ArrayList()
    /** 可用促销活动  */
    val promotionGoods: MutableList<PromotionGoods> = ArrayList()
    /** 赠品  */
    val giftGoods: MutableList<Goods> = ArrayList()
    /** 买满（送）赠（优惠券） 活动  */
    val settlementLists: MutableList<MutableList<SettlementSZBF>> = ArrayList()

    /**
     * 计算兑换商品数量
     */
    fun computeExchangeCounts() {
        //首先先从原始集合中去除兑换量为0的对象
        exchangeGoods.removeAll { it.exchangeCount <= 0.0 }

        // Rebuilds every row's exchange quantity from scratch by summing the matching exchange
        // rows. For example, exchange rows for item A holding 2 and 3 give A's row 5, and a row
        // with no match is reset to 0.
        for (item in goods) {
            var count = 0.0
            for (exchange in exchangeGoods) {
                count += if (item.itemNo == exchange.itemNo) exchange.exchangeCount else 0.0
            }
            item.exchangeCount = count
        }
        // The coupon query runs again because the net quantities it sends depend on exchangeCount.
        uploadCartData()
    }

    /**
     * 执行结算下单
     * @param map     参数
     * @param amount  金额
     */
    fun submitPayment(map: HashMap<String, String?>, amount: Double) {
        // The view receives onProgress with code 1 on success (carrying the data as text), 2 on a
        // business error (carrying the message) and 3 on a transport failure. The same amount is
        // passed back in every case.
        ApiClient.post(activity,
            SupplierUrls.saveOrderUrl(),
            map,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    attachedView!!.onProgress(1, amount, baseBean.data.toString())
                }

                override fun onFailed(code: Int, errorMeg: String) {
                    attachedView!!.onProgress(3, amount, errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.onProgress(2, amount, baseBean.msg)
                }
            })
    }

    /**
     * 优惠券 查询
     * 设置可用优惠券（去除过期和无效优惠券，按面值降序）
     */
    fun uploadCartData() {
        // Rows over their promotion limit are split first, so the quantities and prices sent below
        // match the rows that will be ordered.
        splitGoods()
        // The list is cleared before the request, so a failed or rejected query leaves no coupons.
        coupons.clear()
        val array = JSONArray()
        try {
            for (item in goods) {
                val dataObj = JSONObject()
                dataObj.put("itemNo", item.itemNo)
                // Sends the quantity net of coupon exchange. For example, realQty 10 with
                // exchangeCount 3 sends the formatted 7.
                dataObj.put("qty", NumberFormatter.formatDouble(item.realQty - item.exchangeCount))
                dataObj.put("price", item.price.toString())
                //捆绑下单
                if ("2" == item.isBind) {
                    dataObj.put("clsNo", item.itemClsno)
                    dataObj.put("brandNo", item.itemBrandno)
                }
                array.put(dataObj)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val map = SupplierUrls.getCommonParams()
        map["dbranchNo"] = AppState.admin.dbBranchNo
        map["data"] = array.toString()
        ApiClient.post(
            activity,
            SupplierUrls.searchSupplyCouponsUrl(),
            map,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // The parsed data object is serialized back to JSON text with Gson so that
                        // it can be walked as an org.json array.
                        val array =    JSONArray(ApiClient.gson.toJson(baseBean.data))
                        val now = System.currentTimeMillis()
                        for (i in 0 until array.length()) {
                            val result = ApiClient.gson.fromJson(
                                array.getJSONObject(i).toString(),
                                Coupon::class.java)
                            val startDate =    DateUtils.parseMillis(result.startDate, DateUtils.dateTimePattern)
                            val endDate =       DateUtils.parseMillis(result.endDate, DateUtils.dateTimePattern)
                            // The raw filterData array is kept on the coupon as text. If the key
                            // is missing, getJSONArray throws, the loop ends in the catch below,
                            // and the coupons added before it remain.
                            result.filterDatas = array.getJSONObject(i).getJSONArray("filterData").toString()
                            // Keeps a coupon only when its status is "2" and the current time lies
                            // inside the start and end times, both ends included.
                            if ("2" == result.status && now >= startDate && now <= endDate) { //取状态为可用的
                                coupons.add(result)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (!CollectionUtils.isListEmpty(coupons)) {
                        // The two sorts are stable, so the second sort orders by face value,
                        // largest first, and coupons of equal value keep the earlier order by end
                        // date. For example, A(value 10, ends day 9), B(value 10, ends day 3) and
                        // C(value 20, ends day 30) become B, A, C after the first sort and C, B, A
                        // after the second.
                        if (coupons.size > 1) coupons.sortWith(CouponEndDateComparator()) //优先快过期的
                        if (coupons.size > 1) coupons.sortWith(CouponSubAmtComparator()) //优先面额大的-》快过期的
                    }
                    // onCancel is the view's completion signal for this chain and is sent on every
                    // outcome.
                    attachedView!!.onCancel()
                }

                override fun onFailed(code: Int, errorMeg: String) {
                    attachedView!!.onCancel()
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.onCancel()
                }
            })
    }

    /**
     * 执行促销活动 ,只对当前的所有商品标记可用的促销
     */
    fun applyPromotionPrices() {
        // The shared promotion applier runs on the whole list before the per-row price rules
        // below.
        PromotionApplier.applyAllPromotionsToList(goods)

        for (item in goods){
            // 实际购买数量（扣除兑换量）
            item.count = item.realQty - item.exchangeCount
            // 未标记促销时检查当前可用促销
            if (StringUtils.isBlank(item.currentPromotionNo)) PromotionHelper.checkCurrentPromotion(item)

            // This setting is read for each row. When it is not stored, StatusChecker.getStatusGroup()
            // is used.
            val spCartType = SharedPrefs.instance.getIntOr("spCartType", StatusChecker.getStatusGroup())
            // For cart types 0 and 1 the sheet number fields decide the price, with priority FS,
            // then SD, then ZK. FS and SD apply only up to limitedQty. For example, with
            // limitedQty 5, a count of 5 gets promotionPrice, while a count of 6 only clears
            // currentPromotionNo and leaves price as this branch found it.
            if(spCartType == 1 || spCartType == 0){//采购下单价格及参与促销商品逻辑
                if (!StringUtils.isBlank(item.fsPromotionSheetNo)) {
                    if (item.count <= item.limitedQty) {
                        item.price = item.promotionPrice  //促销价
                        item.currentPromotionNo = item.fsPromotionSheetNo
                    } else item.currentPromotionNo = ""
                } else if (!StringUtils.isBlank(item.sdPromotionSheetNo)) { //满折
                    if (item.count <= item.limitedQty) {
                        item.price = item.promotionPrice  //促销价
                        item.currentPromotionNo = item.sdPromotionSheetNo
                    } else item.currentPromotionNo = ""
                } else if (!StringUtils.isBlank(item.zkPromotionSheetNo)) { //单品折扣
                    item.price = item.promotionPrice
                    item.currentPromotionNo = item.zkPromotionSheetNo
                } else item.currentPromotionNo = ""

                // The seckill check runs after that chain. Within msLimitedQty it overrides both
                // price and promotion number. Above that limit it clears currentPromotionNo, even
                // when FS, SD or ZK had just set it.
                if (!StringUtils.isBlank(item.msPromotionSheetNo)) {//整点秒杀
                    if (item.count <= item.msLimitedQty) {
                        item.price = item.msPromotionPrice //促销价
                        item.currentPromotionNo = item.msPromotionSheetNo
                    } else item.currentPromotionNo = ""
                }
            }else{//批发其他业务下单价格及参与促销商品逻辑
                // For other cart types the existing promotion number decides the price, by
                // substring, in the order MS, FS, SD, ZK, BD. The MS to ZK cases also require the
                // matching promotion-goods object to be non-null. For example, a number containing
                // "SD" whose sdPromotionGoods is null falls through to the later checks and can
                // end at orgiPrice.
                if(item.msPromotionGoods!=null && (item.currentPromotionNo.contains("MS"))){//秒杀
                    item.price = item.msPromotionPrice
                }else if(item.fsPromotionGoods!=null && (item.currentPromotionNo.contains("FS"))){
                    item.price = item.promotionPrice
                }else if(item.sdPromotionGoods!=null && (item.currentPromotionNo.contains("SD"))){//满折
                    item.price = item.promotionPrice
                }else if(item.zkPromotionGoods!=null && (item.currentPromotionNo.contains("ZK"))){//单品折扣
                    item.price = item.promotionPrice
                }else if(item.currentPromotionNo.contains("BD")){//捆绑
                    item.price = item.price //捆绑价格保持不变
                }else{
                    item.price = item.orgiPrice
                }
            }


        }
    }

    /**
     * 清除已结算商品在购物车中的记录
     */
    fun clearUpdatedGoods() {
        // Nothing to clear for an empty cart.
        if (CollectionUtils.isListEmpty(goods)) {
            return
        }

        // Only the first row's sourceNo selects the cached category list, and every row is looked
        // up in that one list.
        val sourceNo = goods[0].sourceNo
        // A missing or empty cached list ends the method, so no stored rows are deleted either.
        val updatas = AppState.goodsByCategory[sourceNo] as List<Goods>?
        if (CollectionUtils.isListEmpty(updatas)) {
            return
        }
        for (updata in goods) {
            for (good in updatas!!) {
                // Each cached entry matching a settled row is zeroed and flagged as changed. Its
                // stored UpdataGoods rows are deleted by item number and source number.
                if (good.itemNo == updata.itemNo) {
                    good.count = 0.0
                    good.realQty = 0.0
                    good.isChange = true
                    LitePal.deleteAll(UpdataGoods::class.java,
                        "itemNo = ? and sourceNo = ?",
                        updata.itemNo, updata.sourceNo)
                }
            }
        }
    }

    /**
     * 按促销拆分商品：根据不同切分条件把同一商品拆分开
     */
    fun splitGoods() {
        // The size is captured before the loop, so rows appended during this pass are not visited
        // again in it.
        val size = goods.size
        for (i in 0 until size) {
            val item = goods[i]
            // The net quantity is taken once, before the row is changed, and both limit checks
            // below use this same value.
            val count = item.realQty - item.exchangeCount

            val spCartType = SharedPrefs.instance.getIntOr("spCartType", StatusChecker.getStatusGroup())
            if(spCartType == 0 || spCartType == 1){
                // For example, with realQty 10, no exchange and msLimitedQty 3, the row becomes 3
                // at the seckill price under the MS number, and a new row of 7 at orgiPrice with
                // no promotion is appended.
                if (!StringUtils.isBlank(item.msPromotionSheetNo) && count > item.msLimitedQty) {
                    item.price = item.msPromotionPrice
                    item.realQty = item.msLimitedQty
                    item.currentPromotionNo = item.msPromotionSheetNo
                    // The copy is taken after the original row is updated, and then its price,
                    // quantity and promotion number are overwritten for the part above the limit.
                    val news = item.copy()
                    news.price = item.orgiPrice
                    news.realQty = count - item.msLimitedQty
                    news.currentPromotionNo = ""
                    goods.add(news)
                }

                // When FS and SD are both set, the FS number wins for the capped row, the same
                // priority as in applyPromotionPrices.
                if ((!StringUtils.isBlank(item.sdPromotionSheetNo) || !StringUtils.isBlank(item.fsPromotionSheetNo))
                    && count > item.limitedQty
                ) {
                    item.price = item.promotionPrice
                    item.realQty = item.limitedQty
                    item.currentPromotionNo = if (StringUtils.isBlank(item.fsPromotionSheetNo)) item.sdPromotionSheetNo else item.fsPromotionSheetNo
                    val news = item.copy()
                    news.price = item.orgiPrice
                    news.realQty = count - item.limitedQty
                    news.currentPromotionNo = ""
                    goods.add(news)
                }
            }else if (spCartType == 2 || spCartType == 3){
                if (item.currentPromotionNo.contains("MS") && count > item.msLimitedQty) {//整点秒杀
                    item.price = item.msPromotionPrice
                    item.realQty = item.msLimitedQty
                    val news = item.copy()
                    news.price = item.orgiPrice
                    news.realQty = count - item.msLimitedQty
                    news.currentPromotionNo = ""
                    goods.add(news)
                }

                if ((item.currentPromotionNo.contains("SD") || item.currentPromotionNo.contains("FS"))
                    && count > item.limitedQty) {//FS/满折（SD）
                    item.price = item.promotionPrice
                    item.realQty = item.limitedQty
                    val news = item.copy()
                    news.price = item.orgiPrice
                    news.realQty = count - item.limitedQty
                    news.currentPromotionNo = ""
                    goods.add(news)
                }
            }
        }
    }

    /** 获取账户余额  */
    fun loadAccountBalance(recommendNos: String) {
        // Kept for loadGoods, which marks these item numbers.
        this.recommendNos = recommendNos

        val map: MutableMap<String, String?> = SupplierUrls.getCommonParams()
        val url = SupplierUrls.getAccBranchInfoAmtUrl()

        ApiClient.post(activity, url, map, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val obj =
                        JSONObject(ApiClient.gson.toJson(baseBean.data))
                    // When the ERP version scaled by NumberFormatter reaches the site factor
                    // value, the balance is availableAccAmt; otherwise it is czAmt. A missing key
                    // counts as 0.0.
                    val majorVersion =
                        NumberFormatter.scaleString(AppState.commonSetting.erpVersion)
                    val availableAccAmt =
                        if (obj.has("availableAccAmt")) obj.getDouble("availableAccAmt") else 0.0
                    val czAmt = if (obj.has("czAmt")) obj.getDouble("czAmt") else 0.0

                    accountBalance = if (majorVersion >= StatusChecker.getSiteFactorValue()) availableAccAmt else czAmt //达到版本：可用余额，否则：充值金额
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // Failures leave accountBalance unchanged and send nothing to the view.
            override fun onFailed(code: Int, errorMeg: String) {
            }

            override fun onBizError(baseBean: BaseBean) {
            }
        })
    }

    /** 加载全部促销后加载商品  */
    fun checkStockThenLoad(items: String, itemNos: String, stockType: String) {
        // On success the branch's promotions are parsed into PromotionCache before the goods load,
        // so applyPromotionPrices can use them. Goods still load after a failure or a business
        // error.
        val map: MutableMap<String, String?> = SupplierUrls.getCommonParams()
        map["dbranchNo"] = AppState.admin.dbBranchNo
        ApiClient.post(activity,
            SupplierUrls.getAllPromotionUrl(),
            map,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    val promotionBag =
                        JSONObject(ApiClient.gson.toJson(baseBean.data))
                    PromotionCache.parsePromotion(promotionBag)
                    loadGoods(items, itemNos, stockType)
                }

                override fun onFailed(code: Int, errorMeg: String) {
                    loadGoods(items, itemNos, stockType)
                }

                override fun onBizError(baseBean: BaseBean) {
                    loadGoods(items, itemNos, stockType)
                }
            })
    }

    /**
     *商品 数量价格折扣
     */
    fun loadGoods(items: String, itemNos: String, stockType: String) {
        // Cleared at once, before the response, so the list is empty while the request is in
        // flight and stays empty if it fails.
        goods.clear()

        val map: MutableMap<String, String?> = SupplierUrls.getCommonParams()
        map.put("items", items)
        map.put("itemNos", itemNos)

        val spCartType = SharedPrefs.instance.getIntOr("spCartType", StatusChecker.getStatusGroup())
        // Every cart type other than 0 and 1 asks for promotionType "1".
        if(spCartType!=1 && spCartType!=0){
            map.put("promotionType", "1")
        }
        //推荐商品编号列表
        val ids = if (recommendNos.contains(",")) recommendNos.split(",")
        else listOf(recommendNos)

        ApiClient.post(activity,
            SupplierUrls.getSettlementPageInfoUrl(),
            map,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    if (!StringUtils.isBlank(baseBean.msg)) ToastUtil.show(baseBean.msg)

                    try {
                        val obj =
                            JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // sheetAmt is read before the items. If it is missing, the JSONException
                        // ends the parse with no goods added.
                        sheetAmount = obj.getDouble("sheetAmt") //订单总金额
                        val array = obj.getJSONArray("items")
                        for (i in 0 until array.length()) {
                            val jsonObject = array.getJSONObject(i)
                            // These source-level fields are copied onto every goods row in the
                            // source's datas array.
                            val sourceNo = jsonObject.getString("sourceNo")
                            val branchNo = jsonObject.getString("branchNo")
                            val sourceName = jsonObject.getString("sourceName")
                            val sourceType = jsonObject.getString("sourceType")
                            val startPrice = jsonObject.getDouble("startPrice")
                            val normalTemperature =
                                jsonObject.getDouble("normalTemperature")
                            val refrigeration =
                                jsonObject.getDouble("refrigeration")

                            val datas = jsonObject.getJSONArray("datas") //商品
                            for (j in 0 until datas.length()) {
                                val jo = datas.getJSONObject(j).toString()
                                val result =
                                    ApiClient.gson.fromJson(jo, Goods::class.java)

                                result.sourceNo = sourceNo
                                result.branchNo = branchNo
                                result.sourceName = sourceName
                                result.sourceType = sourceType
                                result.startPrice = startPrice
                                result.normalTemperature = normalTemperature
                                result.refrigeration = refrigeration

                                val currentTime =    DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.millisPattern)
                                // For stock types "0" and "1", recommended items get expireDate
                                // set to the current time, formatted with millisPattern.
                                if ((stockType == "0" || stockType == "1") && ids.contains(result.itemNo)
                                ) {
                                    result.expireDate = currentTime
                                }
                                goods.add(result)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Ordered by createDate, oldest first. compareValues puts null dates first.
                    if (goods.size > 1) goods.sortWith(CreateDateComparator()) //优先建单早的

                    // Prices are set before any split, and splitGoods reads the promotion numbers
                    // these steps write.
                    applyPromotionPrices()
                    if ("2" == stockType) splitGoods()
                    // Stock type "2" ends here with onCancel and no coupon steps. Every other
                    // stock type binds promotion sheets and continues to loadCoupons, which ends
                    // with uploadCartData and its onCancel.
                    if ("2" == stockType) attachedView!!.onCancel() else {
                        // 写入促销号后加载优惠券
                        PromotionApplier.bindPromotionSheets(goods)
                        loadCoupons()
                    }
                }

                // Failures report a message and skip onCancel.
                override fun onFailed(code: Int, errorMeg: String) {
                    attachedView!!.onMessage(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.onMessage(baseBean.msg)
                }
            },
        )
    }

    /** 查询可兑换的优惠券商品  */
    fun loadCoupons() {
        // Only the coupon goods are reset here. exchangeGoods keeps earlier entries until
        // computeExchangeCounts drops the zero ones.
        couponGoods.clear()

        val map: MutableMap<String, String?> = SupplierUrls.getCommonParams()

        map["dbranchNo"] = AppState.admin.dbBranchNo
        ApiClient.post(activity,
            SupplierUrls.getOrderMeetingCouponsUrl(),
            map,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val obj =
                            JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val array = obj.getJSONArray("coupons")
                        val today = System.currentTimeMillis()

                        for (i in 0 until array.length()) {
                            val result = ApiClient.gson.fromJson(
                                array.getJSONObject(i).toString(),
                                Goods::class.java)

                            // Type "3" marks a coupon-exchange row. The exchange copies below use
                            // the same value.
                            result.type = "3"
                            val start =
                                DateUtils.parseMillis(result.validStartDate,
                                    DateUtils.millisPattern)
                            val end =
                                DateUtils.parseMillis(result.validEndDate,
                                    DateUtils.millisPattern)

                            //时间段内并数量在范围内的
                            if (start <= today && today <= end && result.couponsQnty > 0.0
                            ) {
                                couponGoods.add(result)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    if (CollectionUtils.isListEmpty(couponGoods)) {
                        uploadCartData()
                    } else {
                        // Both sorts are stable, so the final order is by validEndDate, earliest
                        // first, and specType orders entries with equal end dates.
                        if (couponGoods.size > 1) couponGoods.sortWith(
                            SpecTypeComparator())

                        if (couponGoods.size > 1) couponGoods.sortWith(
                            ValidEndDateComparator())

                        //按商品匹配优惠券计算兑换量
                        for (good in goods) {
                            for (coupon in couponGoods) {
                                if (good.itemNo == coupon.itemNo || good.parentItemNo == coupon.itemNo) {
                                    //比较用券量到兑换量
                                    val exchange =
                                        if ((coupon.couponsQnty - coupon.exchangeCount > good.realQty)
                                        ) good.realQty else (coupon.couponsQnty - coupon.exchangeCount)

                                    //向优惠券商品添加兑换信息
                                    coupon.exchangeCount += exchange
                                    // For example, a coupon of 5 units meeting a row of 3
                                    // exchanges 3. A later row of 4 meeting the same coupon gets
                                    // the remaining 2.
                                    coupon.unit = good.unit

                                    //向购物车原商品添加兑换信息
                                    good.exchangeCount = exchange
                                    good.batchNo = coupon.batchNo //单据
                                    good.flowNo = coupon.flowNo

                                    //兑换商品创建,用于订单商品列表显示
                                    val dup = good.copy()
                                    dup.type = "3"
                                    exchangeGoods.add(dup)

                                    break
                                }
                            }
                        }
                        // The coupon query still runs when no coupon goods apply, so the chain
                        // always reaches onCancel.
                        uploadCartData()
                    }
                }

                // Failures skip the exchange matching and go straight to the coupon query.
                override fun onFailed(code: Int, errorMeg: String) {
                    uploadCartData()
                }

                override fun onBizError(baseBean: BaseBean) {
                    uploadCartData()
                }
            })
    }

    /**
     * 解析 促销商品
     * @param bean        接口返回数据
     * @param sourceType
     */
    private fun parsePromotions(bean: BaseBean, sourceType: String) {
        // Entries are appended to promotionGoods, settlementLists and giftGoods. Nothing here
        // clears them, so each call adds to what the lists already hold.
        try {
            val array =
                JSONArray(ApiClient.gson.toJson(bean.data))
            for (i in 0 until array.length()) {
                val promotionType = array.getJSONObject(i).getString("promotionType")
                val promotionSheetNo = array.getJSONObject(i).getString("promotionSheetNo")
                // message and memo are optional and default to empty strings. promotionType and
                // promotionSheetNo are required, and a missing one ends the parse.
                val message =
                    if (array.getJSONObject(i).has("message")) array.getJSONObject(i).getString("message") else ""
                val memo =
                    if (array.getJSONObject(i).has("memo")) array.getJSONObject(i).getString("memo") else ""

                // Spend-threshold promotions are kept as whole PromotionGoods objects.
                if (promotionType == "MJ" || promotionType == "RMJ" || promotionType == "MQ") { /** 满减/满抵/满券  */
                    val hdgoods = ApiClient.gson.fromJson(
                        array.getJSONObject(i).toString(),
                        PromotionGoods::class.java)

                    promotionGoods.add(hdgoods)
                } else if (promotionType == "BF" || promotionType == "RBF" || promotionType == "SZ") {   /**满送优惠券/满送优惠券/满赠  */
                    /** 赠品逻辑  */
                    val gifts = ArrayList<SettlementSZBF>()
                    // Each entry in "items" is one tier. The tiers of one promotion form one inner
                    // list of settlementLists.
                    val bf_szs = array.getJSONObject(i).getJSONArray("items")
                    for (j in 0 until bf_szs.length()) {
                        val bfBean = bf_szs.getJSONObject(j)
                        val settlementGift = ApiClient.gson.fromJson(
                            bfBean.toString(),
                            SettlementSZBF::class.java)

                        settlementGift.promotionSheetNo = promotionSheetNo
                        settlementGift.promotionType = promotionType
                        settlementGift.message = message
                        settlementGift.memo = memo

                        val items = bfBean.getJSONArray("items")
                        for (k in 0 until items.length()) {
                            val jsonObject = items.getJSONObject(k)
                            val goods = Goods()
                            goods.id = jsonObject.getString("id")
                            goods.itemNo = jsonObject.getString("itemNo")
                            goods.promotionSheetNo = promotionSheetNo
                            goods.itemName = jsonObject.getString("itemName")
                            goods.groupNo = settlementGift.groupNo
                            goods.reachVal = settlementGift.reachVal
                            goods.realQty = jsonObject.getDouble("qty")

                            // The gift type separates SZ gifts ("4") from BF and RBF gifts ("5").
                            goods.type = if (promotionType == "SZ") "4" else "5" //赠品  "4"：满赠 “5”：满送

                            if (jsonObject.has("unitNo")) {
                                goods.unit = jsonObject.getString("unitNo")
                            }
                            if (jsonObject.has("imgName")) {
                                goods.picUrl = jsonObject.getString("imgName")
                            }
                            if (jsonObject.has("giftType")) {
                                goods.giftType = jsonObject.getString("giftType")
                            }

                            if (goods.realQty > 0.0) { //赠品数量为 0的过滤掉
                                settlementGift.giftList += goods
                            }
                        }
                        // When isValidStatus holds, the first tier of each promotion is
                        // preselected.
                        if (StatusChecker.isValidStatus()
                            && j == 0
                        ) {
                            settlementGift.isChoose = true
                        }
                        gifts.add(settlementGift)
                    }

                    settlementLists.add(gifts)
                } else if (promotionType == "BG") {  // 满赠赠品
                    val bf_bgs = array.getJSONObject(i).getJSONArray("items")
                    for (j in 0 until bf_bgs.length()) {
                        val bfBean = bf_bgs.getJSONObject(j)
                        val items = bfBean.getJSONArray("items")
                        for (k in 0 until items.length()) {
                            val item = items.getJSONObject(k)
                            val id = item.getString("id")

                            //取方案明细
                            val bg = PromotionCache.promotionGoodsById.get(id)!!

                            val goods = Goods()
                            goods.id = bg.id
                            goods.itemName = bg.giftName
                            goods.itemNo = item.getString("itemNo")
                            goods.realQty = item.getDouble("qty")

                            if (item.has("unitNo")) goods.unit = item.getString("unitNo")

                            goods.promotionSheetNo = bg.sheetNo
                            goods.type = "1"
                            goods.price = bg.price
                            // Joins giftQty and orderedQty with a colon, giving the gift-to-order
                            // ratio used for the main-gift binding.
                            goods.parentItemQty = bg.giftQty.toString() + ":" + bg.orderedQty //主赠绑
                            goods.picUrl = bg.giftImgName
                            goods.itemSize = bg.itemSize

                            // For example, a parentItemNoSet of [A, B] gives "A,B", and an empty
                            // set gives an empty string.
                            run {
                                val sb = StringBuffer()
                                val itemNoSet = item.getJSONArray("parentItemNoSet")
                                if (itemNoSet.length() > 0) {
                                    for (m in 0 until itemNoSet.length()) {
                                        sb.append(itemNoSet.getString(m))
                                        if (m < itemNoSet.length() - 1) sb.append(",")
                                    }
                                }
                                goods.parentItemNo = sb.toString() //主赠绑
                            }

                            // Gifts with a zero quantity are dropped.
                            if (goods.realQty > 0.0) { //赠品数量为 0的过滤掉
                                giftGoods.add(goods)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any parse error stops the remaining entries, and entries already appended stay.
            e.printStackTrace()
        }
    }

    fun loadPromotionsByStock(stockType: String, showProgress: Boolean = false) {
        // When requested, the progress text is shown through onError, and hideLoading clears it in
        // every callback below.
        if (showProgress) attachedView!!.onError("\u6b63\u5728\u83b7\u53d6\u4fc3\u9500...")

        val array = JSONArray()
        for (item in goods) {
            // Only rows with a positive net quantity are sent. Unlike uploadCartData, clsNo is
            // sent for every row.
            if (item.realQty > item.exchangeCount) {
                val obj = JSONObject()
                obj.put("itemNo", item.itemNo)
                obj.put("qty",
                    NumberFormatter.formatDouble(item.realQty - item.exchangeCount))
                obj.put("price", item.price.toString())
                obj.put("clsNo", item.itemClsno)
                array.put(obj)
            }
        }

        val map = SupplierUrls.getCommonParams()
        val url = SupplierUrls.getSettlementPromotionUrl()
        map.put("dbranchNo", AppState.admin.dbBranchNo)
        map.put("stockType", stockType)
        map.put("data", array.toString())

        // Promotions are parsed only on success. Every outcome ends with onFinish.
        ApiClient.post(activity, url, map, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                parsePromotions(baseBean, stockType)

                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }

            override fun onFailed(code: Int, errorMeg: String) {
                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }

            override fun onBizError(baseBean: BaseBean) {
                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }
        })
    }

    fun loadPromotionsBySupplier(stockType: String, supplierNo: String, showProgress: Boolean = false) {
        if (showProgress) attachedView!!.onError("\u6b63\u5728\u83b7\u53d6\u4fc3\u9500...")

        val dataObj = JSONObject()
        for (item in goods) {
            // Only rows whose promotion number contains MJ, BF, SZ, BG or MQ are sent, grouped
            // under their full promotion number. For example, two rows with the same number become
            // one key holding an array of two entries.
            if (item.realQty > item.exchangeCount && (item.currentPromotionNo.contains("MJ")
                        || item.currentPromotionNo.contains("BF") || item.currentPromotionNo.contains(
                    "SZ") || item.currentPromotionNo.contains("BG")
                        || item.currentPromotionNo.contains("MQ"))
            ) {
                val obj = JSONObject()
                obj.put("itemNo", item.itemNo)
                obj.put("qty",
                    NumberFormatter.formatDouble(item.realQty - item.exchangeCount))
                obj.put("price", item.price.toString())
                obj.put("clsNo", item.itemClsno)

                if (dataObj.has(item.currentPromotionNo)) {
                    val array = dataObj.getJSONArray(item.currentPromotionNo)
                    array.put(obj)
                } else {
                    val array = JSONArray()
                    array.put(obj)
                    dataObj.put(item.currentPromotionNo, array)
                }
            }
        }

        val map = SupplierUrls.getCommonParams()
        val url = SupplierUrls.getSettlementPromotionNewUrl()
        map.put("dbranchNo", AppState.admin.dbBranchNo)
        map.put("stockType", stockType)
        // supplierNo is sent only for stock type "2".
        if (stockType == "2") map.put("supplierNo", supplierNo)
        map.put("data", dataObj.toString())

        ApiClient.post(activity, url, map, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                parsePromotions(baseBean, stockType)

                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }

            override fun onFailed(code: Int, errorMeg: String) {
                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }

            override fun onBizError(baseBean: BaseBean) {
                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }
        })
    }

    fun loadSupplierThenGoods(supplierNo: String, items: String, itemNos: String, stockType: String) {
        val map = SupplierUrls.getCommonParams()
        map.put("supplierNo", supplierNo)
        // The callback fills the supplier promotion cache and then calls loadGoods, which also
        // runs on failure.
        ApiClient.post(activity, SupplierUrls.getSupplierAllPromotionUrl(), map, StockSupplierCallback(supplierNo, this, items, itemNos, stockType))
    }

    /**
     * The source number is sent as supplierNo, and the result is parsed as stock type "2".
     */
    fun loadPromotionsBySource(sourceNo: String, showProgress: Boolean = false) {
        if (showProgress) attachedView!!.onError("\u6b63\u5728\u83b7\u53d6\u4fc3\u9500...")

        val array = JSONArray()
        // Uses the same row filter as loadPromotionsByStock: only positive net quantities are
        // sent.
        for (item in goods) {
            if (item.realQty > item.exchangeCount) {
                val obj = JSONObject()
                obj.put("itemNo", item.itemNo)
                obj.put("qty",
                    NumberFormatter.formatDouble(item.realQty - item.exchangeCount))
                obj.put("price", item.price.toString())
                obj.put("clsNo", item.itemClsno)
                array.put(obj)
            }
        }

        val map = SupplierUrls.getCommonParams()
        map.put("dbranchNo", AppState.admin.dbBranchNo)
        map.put("supplierNo", sourceNo)
        map.put("data", array.toString())

        ApiClient.post(activity, SupplierUrls.getSupplierSettlementPromotionUrl(), map, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                parsePromotions(baseBean, "2")

                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }

            override fun onFailed(code: Int, errorMeg: String) {
                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }

            override fun onBizError(baseBean: BaseBean) {
                if (showProgress) attachedView!!.hideLoading()
                attachedView!!.onFinish()
            }
        })
    }

    /**
     * compareValues puts null fields first. A null element throws because of the !! on the
     * arguments.
     */
    private class SpecTypeComparator : Comparator<Goods?> {
        /**
         * 按规格排序
         */
        override fun compare(o1: Goods?, o2: Goods?): Int {
            return compareValues(o1!!.specType, o2!!.specType)
        }
    }

    private class ValidEndDateComparator : Comparator<Goods?> {
        /**
         * 快过期的优先处理
         */
        override fun compare(o1: Goods?, o2: Goods?): Int {
            return compareValues(o1!!.validEndDate, o2!!.validEndDate)
        }
    }

    private class CreateDateComparator : Comparator<Goods?> {
        /**
         * 先建单的优先
         */
        override fun compare(o1: Goods?, o2: Goods?): Int {
            return compareValues(o1!!.createDate, o2!!.createDate)
        }
    }

    private class CouponEndDateComparator : Comparator<Coupon?> {
        /**
         * 快过期的优先使用
         */
        override fun compare(o1: Coupon?, o2: Coupon?): Int {
            return compareValues(o1!!.endDate, o2!!.endDate)
        }
    }

    private class CouponSubAmtComparator : Comparator<Coupon?> {
        /**
         * 优先用面值大的
         */
        override fun compare(o1: Coupon?, o2: Coupon?): Int {
            // The arguments are swapped, so larger subAmt values sort first.
            return compareValues(o2!!.subAmt, o1!!.subAmt)
        }
    }

    /** 加载供应商促销后加载商品  */
    class StockSupplierCallback(private val supplierNo: String, private val presenter: PayPresenter, private val items: String, private val itemNos: String, private val stockType: String) : ApiObserver() {
        /**
         * On success the supplier promotions are loaded into the supplier cache before goods load.
         * Goods also load after a failure or a business error, so the chain always continues.
         */
        override fun onSucceed(baseBean: BaseBean) {
            val obj =
                JSONObject(ApiClient.gson.toJson(baseBean.data))
            SupplierPromotionCache.loadAllSuppliers(obj, supplierNo)
            presenter.loadGoods(items, itemNos, stockType)
        }

        override fun onFailed(code: Int, errorMeg: String) {
            presenter.loadGoods(items, itemNos, stockType)
        }

        override fun onBizError(baseBean: BaseBean) {
            presenter.loadGoods(items, itemNos, stockType)
        }
    }
}
