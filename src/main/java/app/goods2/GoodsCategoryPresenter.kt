/*
 * Loads the branch's goods list from the server, derives a category list from it and hands the
 * view a copy filtered by the chosen category. loadGoods empties allGoods and categories, requests
 * the data, parses each item, applies promotions, then calls sortGoods in every outcome (success,
 * failure and business error). sortGoods reorders allGoods so low-stock or flagged items go last,
 * then refills filteredGoods from it and passes that list to the view. All three lists are mutated
 * in place and shared across calls, and a view must be attached before loadGoods runs, because
 * every callback uses attachedView!!.
 */
package app.goods2

import app.base.BasePresenter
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
import org.json.JSONArray

class GoodsCategoryPresenter(var activity: RxAppCompatActivity) : BasePresenter<GoodsCategoryView>() {

    val allGoods: MutableList<Goods> = ArrayList()
    var selectedCategory = "全部类别"
    val categories: MutableList<String> = ArrayList()
    val filteredGoods: MutableList<Goods> = ArrayList()

    /**
     * type is sent to the server as the "type" parameter and is passed unchanged to sortGoods.
     */
    fun loadGoods(showLoad: Boolean, type: Int) { // type 0:日期 1:频率 2:数量
        if(showLoad)attachedView!!.showMessage("正在加载...")
        // Both lists are emptied before the request, so a failed load leaves no goods from an
        // earlier call and the view is shown an empty list.
        allGoods.clear()
        categories.clear()
        // The first entry equals the initial selectedCategory, the value sortGoods treats as "show
        // everything".
        categories.add("全部类别")

        val urls = SupplierUrls
        val params = urls.getCommonParams().apply {
            put("pageIndex", "1")
            // Only page 1 is requested, so no more than pageSize items are ever loaded.
            put("pageSize", "9999")
            put("type", type.toString())
            put("branchNo", AppState.admin.branchNo)
        }

        ApiClient.request(activity, urls.getHotItemNewUrl(), params, object: ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The data is turned back into JSON text so each item can be read as a Goods.
                    // If parsing fails partway, the exception is caught and the items already
                    // added stay in allGoods.
                    val dataArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                    for (i in 0 until dataArray.length()) {
                        val jsonObj = dataArray.getJSONObject(i)
                        val goods = ApiClient.gson.fromJson(jsonObj.toString(), Goods::class.java).apply {
                            // The source number comes from dbBranchNo, not from the branchNo sent
                            // in the request.
                            sourceNo = AppState.admin.dbBranchNo
                            sourceType = "0"
                        }
                        GoodsUtil.initGoods(goods)
                        allGoods.add(goods)
                        // Categories keep first-seen order and hold no duplicates.
                        if(!categories.contains(goods.itemClsName)){
                            categories.add(goods.itemClsName)
                        }
                    }
                    PromotionApplier.applyAllPromotionsToList(allGoods)
                } catch (e: Exception) { e.printStackTrace() }
                // This runs even when parsing threw, because the catch above swallows the
                // exception.
                attachedView!!.hideLoading()
                sortGoods(type)

            }

            override fun onFailed(rssCode: Int, errorMeg: String) {
                attachedView!!.hideLoading()
                ToastUtil.showError(errorMeg)
                sortGoods(type)

            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                ToastUtil.showToast(baseBean.msg)
                sortGoods(type)

            }
        })
    }

    fun sortGoods(type: Int){
        when(type){   //0:日期 1:频率 2:数量
            0 -> {
                allGoods
                    .distinctBy { it.lastPurchaseDate }
            }
            1 -> {
                allGoods
                    .distinctBy { it.purchaseTimes }
            }
            2 -> {
                allGoods
                    .distinctBy { it.purchaseQuantity }
            }
        }

        // List.sort is stable, so items within each group keep their server order.
        if (allGoods.size > 1) allGoods.sortWith(StockPriorityComparator())
        filteredGoods.clear()
        // Only an exact match with this value shows all goods. Any other value keeps only goods
        // whose itemClsName equals it.
        if (selectedCategory == "全部类别") filteredGoods.addAll(allGoods)
        else {
            for (goods in allGoods) if (goods.itemClsName == selectedCategory) filteredGoods.add(goods)
        }

        // The same filteredGoods instance is passed on every call and is cleared on the next sort.
        attachedView!!.showGoods(filteredGoods)

    }

    /**
     * Ranks goods by a single flag: "needs attention" if stock is below minSupplyQty or fillState
     * is "1". Example: stock 2 with a minimum of 5 is low, so it sorts after stock 10 with a
     * minimum of 5 and fillState "0".
     */
    class StockPriorityComparator : Comparator<Goods> {
        override fun compare(g1: Goods, g2: Goods): Int {
            val isLow1 = g1.stockQty < g1.minSupplyQty
            val isAvoid1 = g1.fillState == "1"
            val isLow2 = g2.stockQty < g2.minSupplyQty
            val isAvoid2 = g2.fillState == "1"

             // Boolean compareTo orders false before true, so flagged goods move to the end.
             return (isLow1 || isAvoid1).compareTo(isLow2 || isAvoid2)
        }
    }
}
