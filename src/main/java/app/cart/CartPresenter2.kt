/*
 * Loads coupon and goods data through ApiClient and reports each outcome to the attached CartView.
 * loadCoupons clears and refills three coupon lists, then calls showCoupons whether the request
 * succeeds or fails. loadGoods fills goodsList with displayable, listed items, orders them and
 * opens a selection popup. That popup's CartPopupCallback later asks the view to refresh the cart.
 * Every callback dereferences attachedView with !!, so a view must stay attached while a request
 * is in flight.
 */
package app.cart

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.dialog.SelectPopup
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.base.BasePresenter
import app.common.CollectionUtils
import app.common.DateUtils
import app.goods.promo.PromotionApplier
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import org.json.JSONObject

/**
 * @Describe: 购物车列表处理
 */
class CartPresenter2(  var activity: RxAppCompatActivity): BasePresenter<CartView>() {
    /**
     * Filled only by loadGoods and handed to the popup's adapter; it is cleared at the start of
     * each load.
     */
    val goodsList = mutableListOf<Goods>()
    /**
     * Holds coupons that are valid right now and have a quantity above zero, each preset to count
     * 1.
     */
    val couponList = mutableListOf<Goods>()
    val logList = mutableListOf<Goods>()    // 优惠券日志列表
    val expiredList = mutableListOf<Goods>()     // 过期优惠券列表

    /**
     * All three lists are cleared before the request, so a failed call leaves the view with empty
     * lists.
     */
    fun loadCoupons() {
        couponList.clear()
        logList.clear()
        expiredList.clear()
        val params = SupplierUrls.getCommonParams()
        ApiClient.request(activity, SupplierUrls.getOrderMeetingCouponsUrl(), params, object:
            ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                // showCoupons is also called on failure, so the view redraws with the cleared
                // lists.
                attachedView!!.showCoupons()
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                attachedView!!.showCoupons()
            }

            override fun onSucceed(baseBean: BaseBean) {
                val json = ApiClient.gson.toJson(
                    baseBean.data
                )
                val dataObj = JSONObject(json)
                // Coupons and logs are parsed in separate try blocks, so a failure in one does not
                // stop the other; a bad entry keeps whatever was added before it.
                try {
                    val couponArray = dataObj.getJSONArray("coupons")
                    // Every coupon is checked against this same moment.
                    val maxCanUseTime = System.currentTimeMillis()
                    var i = 0
                    val count = couponArray.length()
                    while (i < count) {
                        val goods = ApiClient.gson.fromJson(
                            couponArray.getJSONObject(i).toString(),
                            Goods::class.java
                        )
                        val couponStartTime = DateUtils.parseMillis(goods.validStartDate, DateUtils.millisPattern)
                        val couponEndTime = DateUtils.parseMillis(goods.validEndDate, DateUtils.millisPattern)
                        // Example with now at 1000: start 500 and end 2000 is inside the window;
                        // end 900 goes to expiredList; start 1500 is not valid yet and lands in no
                        // list.
                        if (couponStartTime <= maxCanUseTime && maxCanUseTime <= couponEndTime) {
                            // In-window coupons with zero quantity are dropped.
                            if (goods.couponsQnty > 0) {
                                goods.sourceNo = AppState.instance.admin.dbBranchNo
                                goods.sourceType = "0"
                                goods.count = 1.0 // 默认使用1张券，
                                couponList.add(goods)
                            }
                        } else if (maxCanUseTime > couponEndTime) {
                            expiredList.add(goods)
                        }

                        i++
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                try {
                    // Log entries are added as they are, with no date or quantity filter.
                    val couponArray = dataObj.getJSONArray("logs")
                    var i = 0
                    val count = couponArray.length()
                    while (i < count) {
                        val goods = ApiClient.gson.fromJson(
                            couponArray.getJSONObject(i).toString(),
                            Goods::class.java
                        )
                        logList.add(goods)
                        i++
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
                // Reached even if both parses failed.
                attachedView!!.showCoupons()
            }
        })
    }

    /**
     * 根据 编号 获取对应的商品数据。
     */
    fun loadGoods(itemNo: String, speceType: String) {
        // Loading is hidden again on every outcome, including when parsing throws.
        attachedView!!.showLoading()
        goodsList.clear()
        val params = SupplierUrls.getCommonParams()

        // Type "2" searches by parent item number; any other value searches by the given item
        // numbers.
        if ("2" == speceType) {
            params["parentItemNo"] = itemNo
        } else {
            params["searchItemNos"] = itemNo
        }
        // Only one page of up to 2000 items is requested; no further pages are fetched.
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"
        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), params, object :
            ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                ToastUtil.showError(errorMeg)
                attachedView!!.hideLoading()
            }

            override fun onBizError(baseBean: BaseBean) {
                ToastUtil.showMessage(baseBean.msg)
                attachedView!!.hideLoading()
            }

            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json = ApiClient.gson.toJson(
                        baseBean.data
                    )
                    val dataObj = JSONObject(json)
                    val goodsArray = dataObj.getJSONArray("itemData")
                    var i = 0
                    val count = goodsArray.length()
                    while (i < count) {
                        val goods = ApiClient.gson.fromJson(
                            goodsArray.getJSONObject(i).toString(),
                            Goods::class.java
                        )
                        // 若在未显示 或者已经下架的商品,则不显示
                        if ("0" != goods.shopStewardDisplay && goods.pubStatus == "0") {
                            // Each kept item gets the admin's branch as its source and is
                            // initialised before promotions are applied.
                            goods.sourceNo = AppState.instance.admin.dbBranchNo
                            goods.sourceType = "0"
                            GoodsUtil.initGoods(goods)
                            goodsList.add(goods)
                        }
                        i++
                    }
                    PromotionApplier.applyAllPromotionsToList(goodsList)
                    if (goodsList.size > 1) {
                        goodsList.sortWith(PromotionComparator())
                    }
                    if (goodsList.size > 1) {
                        // sortWith is stable, so after this sort promoted items still come first
                        // within each stock group.
                        goodsList.sortWith(StockFirstComparator())
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                attachedView!!.hideLoading()
                // 没有通过筛选的商品，显示给用户
                if (CollectionUtils.isListEmpty(goodsList)) {
                    // An empty list, whether caused by filtering or by a parse failure, ends here
                    // with only a toast and no popup.
                    ToastUtil.showMessage("未找商品")
                } else {
                    if (goodsList.size > 1) {
                        // Serial number becomes the primary key here; because the sort is stable,
                        // items with equal serial numbers keep the stock and promotion order from
                        // above.
                        goodsList.sortWith(SerialNoComparator())
                    }
                    // Promotions are applied again, this time to the list in its final order,
                    // before it reaches the adapter.
                    PromotionApplier.applyAllPromotionsToList(goodsList)
                    val goodsListAdapter = GoodsAdapter.createGoodsAdapter(activity, 1)
                    goodsListAdapter.setList(goodsList)
                    // Finishing a selection in this popup triggers CartPopupCallback, which calls
                    // refreshCart on this presenter's view.
                    val selectPopup = SelectPopup<Goods>(
                        activity,
                        CartPopupCallback(this@CartPresenter2)
                    )
                    selectPopup.show3("加入购物车", goodsListAdapter, true)
                }
            }
        })
    }
}
