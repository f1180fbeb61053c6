/*
 * Runs a supplier item search and hands the matching goods to the attached view. itemSearch clears
 * the shared goodsList, numbers the request and sends one page of up to 2000 items. The success
 * callback filters the items, marks each with the admin branch as its source, applies promotions
 * and sorts them in three passes. Every outcome ends in onGoodsLoaded with goodsList, which is
 * empty after an error.
 */
package com.bradavia.bbl.mvp.home.promotion_goods

import app.base.BasePresenter
import app.common.NumberFormatter
import app.common.StringUtils
import app.goods.promo.PromotionApplier
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import goodslist.GoodsListCallback
import org.json.JSONObject

class PromotionGoodsPresenter(var activity: RxAppCompatActivity) : BasePresenter<GoodsListCallback>() {

    val goodsList: MutableList<Goods> = ArrayList()

    /**
     * Raised by each search; callbacks that carry an older number return without touching
     * goodsList or the view.
     */
    private var searchSeq = 0

    //关键词查询
    fun itemSearch(filterType: String, keyword: String) {
        this.goodsList.clear()
        // Captured per request so a slow reply from an earlier search cannot fill or overwrite the
        // list of a newer one.
        val seq = ++searchSeq
        val encryptMap = SupplierUrls.getCommonParams()
        encryptMap["pageIndex"] = "1"
        encryptMap["pageSize"] = "2000"

        // 根据筛选类型设置相应的参数
        when (filterType) {
            "1" -> {
                encryptMap["itemClsNo"] = keyword
            }

            "2" -> {
                encryptMap["itemBrandnos"] = keyword
            }

            "3" -> {
                encryptMap["searchItemNos"] = keyword
            }
        }

        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), encryptMap, object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                if (seq != searchSeq) return
                ToastUtil.showError(errorMeg)
                attachedView!!.onGoodsLoaded(goodsList)
            }

            override fun onBizError(baseBean: BaseBean) {
                if (seq != searchSeq) return
                ToastUtil.showMessage(baseBean.msg)
                attachedView!!.onGoodsLoaded(goodsList)
            }

            override fun onSucceed(baseBean: BaseBean) {
                if (seq != searchSeq) return
                try {
                    // The response data is reserialized with gson to read the "itemData" array; if
                    // the array is missing, the JSONException is caught below.
                    val itemDataList = JSONObject(ApiClient.gson.toJson(baseBean.data)).getJSONArray("itemData")
                    for (i in 0 until itemDataList.length()) {
                        val itemData = ApiClient.gson.fromJson(itemDataList.getJSONObject(i).toString(), Goods::class.java)
                        // Skipped items: status "0", shopStewardDisplay "0", any pubStatus other
                        // than "0", or specType "2".
                        if ("0" == itemData.status || "0" == itemData.shopStewardDisplay || "0" != itemData.pubStatus || "2" == itemData.specType)
                            continue
                        itemData.sourceNo = AppState.admin.dbBranchNo
                        itemData.sourceType = "0"
                        GoodsUtil.initGoods(itemData)
                        goodsList.add(itemData)
                    }

                    // Promotions are applied before sorting because the promotion sheet numbers
                    // used by the second sort are read afterwards.
                    PromotionApplier.applyAllPromotionsToList(goodsList)

                    // 首先按serialNo升序排列
                    if (goodsList.size > 1) {
                        // Items with a blank serialNo are placed at Double.MAX_VALUE, so they end
                        // up after the numbered ones.
                        goodsList.sortWith(Comparator<Goods> { o1, o2 ->
                            val str1 = if (StringUtils.isBlank(o1.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(o1.serialNo)
                            val str2 = if (StringUtils.isBlank(o2.serialNo)) Double.MAX_VALUE else NumberFormatter.scaleString(o2.serialNo)
                            compareValues(str1, str2)
                        })
                    }

                    // 然后按是否有促销单号排序，有促销的在前
                    goodsList.sortWith(compareBy<Goods>(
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
                    ))

                    // 库存不足或fillState为1的商品排在后面
                    goodsList.sortWith(compareBy(
                        { it.stockQty < it.minSupplyQty || it.fillState == "1" }
                    ))


                } catch (e: Exception) {
                    // The exception is swallowed, so goods added before the failure are still
                    // delivered below.
                    e.printStackTrace()
                }

                attachedView!!.onGoodsLoaded(goodsList)

            }
        })
    }


}
