/*
 * Loads a supplier, its displayable categories and its goods through ApiClient and passes each
 * result to the attached SupplierView. The category flow is chained: loadMaintainCls refills and
 * sorts clsList, then always calls loadClsList. loadClsList caches the supplier's promotions in
 * PromotionCache2 and only then shows the categories, whatever the outcome of either request.
 * loadGoods refills goodsList, applies promotions and orders the goods with three successive
 * sorts. Both lists are mutable state that is reused across calls, and every callback dereferences
 * attachedView with !!, so a view must be attached when responses arrive.
 */
package app.supplier

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsClsFirst
import com.bradavia.bbl.bean.Supplier
import com.bradavia.bbl.goods_utils.GoodsUtil

import app.base.BasePresenter
import app.common.NumberFormatter
import app.common.StringUtils
import app.goods.promo.PromotionApplier
import app.goods.promo.PromotionCache2
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls

import toast.ToastUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SupplierPresenter(var activity: RxAppCompatActivity) : BasePresenter<SupplierView>() {

    /**
     * Cleared at the start of each loadGoods call and filled only in its success callback; the
     * view receives this same list object.
     */
    val goodsList: MutableList<Goods> = ArrayList()
    /**
     * Holds only categories flagged for display, ordered by sortNo; it is cleared by
     * loadMaintainCls and shown by loadClsList.
     */
    val clsList: MutableList<GoodsClsFirst> = ArrayList()

    /**
     * Nothing is returned; the parsed promotions are stored in PromotionCache2 under the supplier
     * number. Every outcome ends in showClsList, so this call is what publishes the categories.
     */
    fun loadClsList(supplier: Supplier) {
        val params = SupplierUrls.getCommonParams()
        params["supplierNo"] = supplier.supplierNo

        ApiClient.post(
            activity,
            SupplierUrls.getSupplierAllPromotionUrl(),
            params,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // The data is turned back into JSON text with Gson so org.json can parse
                        // it; a parse failure is only logged and the categories are still shown.
                        val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        PromotionCache2.loadAllSuppliers(jsonObject, supplier.supplierNo)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    attachedView!!.showClsList(clsList)
                }

                // On a business error or network failure the categories are shown without any
                // promotions being cached.
                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.showClsList(clsList)
                }

                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView!!.showClsList(clsList)
                }
            })
    }

    /**
     * Sends the supplier number under the key supcustNo, whereas loadClsList uses supplierNo.
     * loadClsList is called on success, business error and failure alike.
     */
    fun loadMaintainCls(supplier: Supplier) {
        clsList.clear()

        val params = SupplierUrls.getCommonParams()
        params["supcustNo"] = supplier.supplierNo

        ApiClient.post(
            activity,
            SupplierUrls.searchItemClsUrl(),
            params,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // getJSONArray throws JSONException when maintainCls is absent; categories
                        // parsed before an exception stay in clsList.
                        val jsonArray = jsonObject.getJSONArray("maintainCls")
                        val count = jsonArray.length()
                        for (i in 0 until count) {
                            val jo = jsonArray.getJSONObject(i).toString()
                            val maintainCls =
                                ApiClient.gson.fromJson(jo, GoodsClsFirst::class.java)

                            // Putting the literal first means a null isDisPlay is simply not
                            // equal, so that category is skipped.
                            if ("1" == maintainCls.isDisPlay) {
                                clsList.add(maintainCls)
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // sortList is the same object as clsList, so this sort reorders clsList in
                    // place.
                    val sortList = clsList

                    if (sortList.isNotEmpty() && sortList.size > 1) {
                        sortList.sortWith(object :
                            Comparator<GoodsClsFirst> {
                            override fun compare(
                                o1: GoodsClsFirst,
                                o2: GoodsClsFirst
                            ): Int {
                                // compareValues puts a null sortNo, where one occurs, before any
                                // value; for example, sortNo 3, null, 1 becomes null, 1, 3.
                                return compareValues(o1.sortNo, o2.sortNo)
                            }
                        })
                    }

                    // Runs after the list is sorted, so showClsList in loadClsList sees the final
                    // order.
                    loadClsList(supplier)
                }

                override fun onBizError(baseBean: BaseBean) {
                    loadClsList(supplier)
                }

                override fun onFailed(errorCode: Int, errorMeg: String) {
                    loadClsList(supplier)
                }
            })
    }

    /**
     * Expects data to be a JSON array whose first element is the supplier; on success only
     * showSupplier is called.
     */
    fun loadSupplier(supplierNo: String) {
        attachedView!!.showLoading()
        val params = SupplierUrls.getCommonParams()
        params["supplierNo"] = supplierNo

        ApiClient.post(
            activity,
            SupplierUrls.searchSupcustUrl(),
            params,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    var supplier: Supplier? = null
                    try {
                        val array = JSONArray(ApiClient.gson.toJson(baseBean.data))
                        // An empty array makes getJSONObject(0) throw JSONException, so
                        // showSupplier receives null.
                        val jo = array.getJSONObject(0).toString()
                        supplier = ApiClient.gson.fromJson(jo, Supplier::class.java)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    attachedView!!.showSupplier(supplier)
                }

                // Errors hide the loading indicator and show a toast without calling showSupplier.
                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                }

                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView!!.hideLoading()
                    ToastUtil.showError(errorMeg)
                }
            })
    }

    /**
     * Every outcome hides loading and ends in showGoodsList, so the view always gets a list back.
     */
    fun loadGoods(supplier: Supplier, clsNo: String) {
        goodsList.clear()

        val params = SupplierUrls.getCommonParams()
        params["supcustNo"] = supplier.supplierNo
        params["itemClsNo"] = clsNo
        // Empty condition and modifyDate, with page 1 of size 2000: items past the first 2000 are
        // not requested by this call.
        params["condition"] = ""
        params["modifyDate"] = ""
        params["pageIndex"] = "1"
        params["pageSize"] = "2000"

        ApiClient.post(
            activity,
            SupplierUrls.supplierItemSearchUrl(),
            params,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val array = jsonObject.getJSONArray("itemData")
                        val count = array.length()

                        for (i in 0 until count) {
                            val jo = array.getJSONObject(i).toString()
                            val goods = ApiClient.gson.fromJson(jo, Goods::class.java)

                            // Only goods with status "1" are kept. Each one is tagged with this
                            // supplier as its source, sourceType "1" and the supplier's
                            // validateStock value before GoodsUtil.initGoods.
                            if ("1" == goods.status) {
                                goods.sourceNo = supplier.supplierNo
                                goods.sourceType = "1"
                                goods.validateStock = supplier.validateStock
                                GoodsUtil.initGoods(goods)

                                goodsList.add(goods)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // Loading is hidden before promotions are applied and before sorting.
                    attachedView!!.hideLoading()

                    // Runs before the sorts, and the second sort reads promotionNos.
                    PromotionApplier.applyAllPromotionsToList(goodsList)

                    // Successive stable sorts: by serial number, then promoted goods first,
                    // then goods short of stock or marked "1" in fillState last
                    val sortList2 = goodsList

                    if (sortList2.isNotEmpty() && sortList2.size > 1) {
                        sortList2.sortWith(object :
                            Comparator<Goods> {
                            override fun compare(
                                o1: Goods,
                                o2: Goods
                            ): Int {
                                // A blank serialNo becomes Double.MAX_VALUE, so it sorts after any
                                // serial number; for example, blank and "5" order as "5", then
                                // blank.
                                val Double1 = if (StringUtils.isBlank(o1.serialNo)) {
                                    Double.MAX_VALUE
                                } else {
                                    NumberFormatter.formatString(o1.serialNo)
                                }
                                val Double2 = if (StringUtils.isBlank(o2.serialNo)) {
                                    Double.MAX_VALUE
                                } else {
                                    NumberFormatter.formatString(o2.serialNo)
                                }
                                return compareValues(Double1, Double2)
                            }
                        })
                    }

                    val sortList3 = goodsList

                    if (sortList3.isNotEmpty() && sortList3.size > 1) {
                        sortList3.sortWith(object :
                            Comparator<Goods> {
                            override fun compare(
                                o1: Goods,
                                o2: Goods
                            ): Int {
                                // The arguments are swapped on purpose: for o1 promoted and o2
                                // not, compareValues(false, true) is negative, so promoted goods
                                // move first while the serial order within each group is kept.
                                return compareValues(!StringUtils.isBlank(o2.promotionNos), !StringUtils.isBlank(o1.promotionNos))
                            }
                        })
                    }

                    val sortList4 = goodsList

                    if (sortList4.isNotEmpty() && sortList4.size > 1) {
                        sortList4.sortWith(object :
                            Comparator<Goods> {
                            override fun compare(
                                o1: Goods,
                                o2: Goods
                            ): Int {
                                // false sorts before true, so goods with stockQty below
                                // minSupplyQty, for example 0 against 1, or with fillState "1"
                                // move to the end. The final order is available promoted goods,
                                // then available unpromoted goods, then these, each group still in
                                // serial order.
                                return compareValues(o1.stockQty < o1.minSupplyQty || o1.fillState == "1", o2.stockQty < o2.minSupplyQty || o2.fillState == "1")
                            }
                        })
                    }

                    attachedView!!.showGoodsList(goodsList)
                }

                // goodsList was cleared when this call started, so the view is given an empty list
                // here.
                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                    attachedView!!.showGoodsList(goodsList)
                }

                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView!!.hideLoading()
                    ToastUtil.showError(errorMeg)
                    attachedView!!.showGoodsList(goodsList)
                }
            })
    }
}
