/*
 * Loads the goods for a set of item numbers from the supplier item search and hands them, filtered
 * and sorted, to the attached GoodsListView. itemSearch clears the shared goodsList and posts one
 * request for up to 2000 items on page 1. Each callback ends by hiding loading and calling
 * showGoods with that same list.
 */
package com.bradavia.bbl.mvp.home.activity

import app.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.common.StringUtils
import app.goodslist.GoodsListView
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import org.json.JSONObject
import app.goods.promo.PromotionApplier
import app.session.AppState
import toast.ToastUtil

class ActivityPresenter(var activity: RxAppCompatActivity) : BasePresenter<GoodsListView>() {

    /**
     * Reused across searches and passed by reference to the view; cleared at the start of every
     * itemSearch and again on success.
     */
    val goodsList = mutableListOf<Goods>()

    fun itemSearch(itemNos: String, refresh: Boolean){
        // The loading dialog is shown only on refresh; every callback hides it again.
        if (refresh){attachedView?.showLoading()}
        goodsList.clear()

        val url = SupplierUrls.getCommonParams().apply {
            put("searchItemNos", itemNos)
            put("pageIndex", "1")
            put("pageSize", "2000")
        }

        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), url, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                attachedView?.hideLoading()
                ToastUtil.showError(errorMeg)
                // The list was cleared before the request, so an error leads the view to show its
                // empty state.
                attachedView?.showGoods(goodsList)
            }

            override fun onBizError(bean: BaseBean) {
                attachedView?.hideLoading()
                ToastUtil.showMessage(bean.msg)
                attachedView?.showGoods(goodsList)
            }

            override fun onSucceed(bean: BaseBean) {
                goodsList.clear()
                try {
                    // bean.data is re-serialized with Gson so its "itemData" array can be read as
                    // JSON; a missing key or bad element jumps to the catch, and whatever was
                    // added before that is still shown.
                    val root = JSONObject(ApiClient.gson.toJson(bean.data))
                    val arr = root.getJSONArray("itemData")

                    for (i in 0 until arr.length()) {
                        val goods = ApiClient.gson.fromJson(
                            arr.getJSONObject(i).toString(), Goods::class.java
                        )

                        // An item is dropped when shopStewardDisplay is "0" or when pubStatus is
                        // anything other than "0".
                        if ("0" == goods.shopStewardDisplay) continue
                        if (goods.pubStatus != "0") continue

                        // Each kept item is tagged with the current branch and source type "0"
                        // before GoodsUtil initializes it.
                        goods.sourceNo = AppState.admin.dbBranchNo
                        goods.sourceType = "0"

                        GoodsUtil.initGoods(goods)
                        goodsList.add(goods)

                    }

                    // Applied before sorting so the sort reads the promotion sheet numbers as they
                    // stand afterwards.
                    PromotionApplier.applyAllPromotionsToList(goodsList)

                    // Goods with promotions come first
                    goodsList.sortWith(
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

                    // Goods short of stock or with fill state "1" go last
                    if (goodsList.size > 1){
                        // sortWith is stable, so within each group the promotion order from the
                        // first sort is kept. Example: stockQty 0 with minSupplyQty 1 gives true,
                        // and true sorts after false, so that item moves behind every in-stock
                        // one.
                        goodsList.sortWith { o1, o2 ->
                            compareValues(
                                (o1.stockQty < o1.minSupplyQty || o1.fillState == "1"),
                                (o2.stockQty < o2.minSupplyQty || o2.fillState == "1")
                            )
                        }

                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                attachedView?.hideLoading()
                attachedView?.showGoods(goodsList)
            }
        })
    }

}
