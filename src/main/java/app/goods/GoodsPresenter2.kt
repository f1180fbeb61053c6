/*
 * Loads first-order special-price goods through two chained requests. The promotion request fills
 * PromotionCache, and its success callback turns the fsGoods keys into a comma list for the item
 * search request. The search callback rebuilds goodsList from the response, filters and
 * initialises each item, applies promotions, then sorts twice. Every path ends by hiding loading
 * and passing goodsList to the view. Each callback dereferences attachedView with !!, so a view
 * must be attached when responses arrive.
 */
package app.goods

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.base.BasePresenter
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionCache
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.common.StringUtils
import app.session.AppState
import toast.ToastUtil
import org.json.JSONObject

/**
 * 首单特价商品列表加载器。
 *
 * 业务流程：
 * 1. 拉取促销数据并写入 {@link PromotionCache}；
 * 2. 取缓存中的首单特价商品编号；
 * 3. 用编号集合调用 {@link SupplierUrls#itemSearchUrl} 拉取商品详情；
 * 4. 过滤、补齐商品字段（GoodsUtil.initGoods）、应用促销（PromotionApplier）并排序。
 */
class GoodsPresenter2(var activity: RxAppCompatActivity) : BasePresenter<GoodsView>() {

    /**
     * Cleared at the start of each loadGoods and again before loadGoodsByItemNos fills it.
     */
    val goodsList = mutableListOf<Goods>()

    /**
     * 加载首单特价商品列表（refresh=true 时展示 loading）。
     */
    fun loadGoods(refresh: Boolean) {
        if (refresh) {
            attachedView!!.showLoading()
        }
        // Clearing here means a failure in either request shows an empty list rather than the
        // previous result.
        goodsList.clear()

        val params = SupplierUrls.getCommonParams()
        // 按 dbranchNo 拉取促销数据
        params["dbranchNo"] = AppState.admin.dbBranchNo

        ApiClient.request(activity, SupplierUrls.getAllPromotionUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                attachedView!!.hideLoading()
                ToastUtil.showError(errorMeg)
                attachedView!!.showGoods(goodsList)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                ToastUtil.showMessage(baseBean.msg)
                attachedView!!.showGoods(goodsList)
            }

            override fun onSucceed(baseBean: BaseBean) {
                // 解析促销数据并写入缓存
                PromotionCache.parsePromotion(JSONObject(ApiClient.gson.toJson(baseBean.data)))

                // 收集首单特价商品编号，逗号分隔
                val itemNoSB = StringBuffer()
                // Only the keys are used. For example, keys A and B build "A,B,", and the trailing
                // comma is cut below to give "A,B".
                for ((itemNo, _) in PromotionCache.fsGoods) {
                    itemNoSB.append("$itemNo,")
                }
                val itemNoList = itemNoSB.toString()
                // An empty fsGoods leaves the string empty, so the search request is never sent.
                if (StringUtils.isBlank(itemNoList)) {
                    attachedView!!.hideLoading()
                    ToastUtil.showMessage("未找到首单特价商品")
                    attachedView!!.showGoods(goodsList)
                } else {
                    loadGoodsByItemNos(itemNoList.substring(0, itemNoList.length - 1))
                }
            }
        })
    }

    /**
     * 按商品编号批量拉取商品详情，过滤后补齐商品字段、应用促销并排序。
     *
     * @param itemNos 逗号分隔的商品编号
     */
    fun loadGoodsByItemNos(itemNos: String) {
        val params = SupplierUrls.getCommonParams()
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        // Only one page of up to 2000 items is requested, and no further pages are fetched.
        params["pageSize"] = "2000"

        ApiClient.request(activity, SupplierUrls.itemSearchUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                attachedView!!.hideLoading()
                ToastUtil.showError(errorMeg)
                attachedView!!.showGoods(goodsList)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                ToastUtil.showMessage(baseBean.msg)
                attachedView!!.showGoods(goodsList)
            }

            override fun onSucceed(baseBean: BaseBean) {
                goodsList.clear()
                try {
                    val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    val goodsArray = json.getJSONArray("itemData")
                    val len = goodsArray.length()
                    for (i in 0 until len) {
                        val itemJson = goodsArray.getJSONObject(i)
                        val goods = ApiClient.gson.fromJson(itemJson.toString(), Goods::class.java)
                        // 只保留店长展示且 pubStatus 为 0 的商品
                        if ("0" == goods.shopStewardDisplay) {
                            continue
                        } else if (goods.pubStatus != "0") {
                            continue
                        }
                        goods.sourceNo = AppState.admin.dbBranchNo
                        // 设置商品来源类型
                        goods.sourceType = "0"
                        // 初始化商品字段
                        GoodsUtil.initGoods(goods)
                        goodsList.add(goods)
                    }
                    // 应用促销
                    PromotionApplier.applyAllPromotionsToList(goodsList)
                    // 按单据号倒序排序
                    if (goodsList.size > 1) {
                        // Passes the whole list through the sheet-number comparator, which orders
                        // it descending.
                        goodsList.sortWith(PromotionSheetComparator())
                    }
                    // 库存低于起订量或 fillState 为 1 的商品排在后面
                    if (goodsList.size > 1) {
                        // This second sort moves goods that are short of stock or have fillState
                        // "1" to the end. Because sortWith is stable, the sheet-number order from
                        // the first sort is kept inside each group.
                        goodsList.sortWith(GoodsStockComparator())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                attachedView!!.hideLoading()
                attachedView!!.showGoods(goodsList)
            }
        })
    }
}
