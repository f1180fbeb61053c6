/*
 * Drives the cart screen's server work, where a refresh is a fixed chain of requests and each step
 * moves on to the next whether it succeeds or fails. refreshCart may check replenishment sheets,
 * then syncDbranch loads promotions for the admin's dbBranchNo. After that, uploadOtherSuppliers
 * loads promotions for the other cart keys, and submitCart posts the changed goods and shows them.
 * The in-memory cart is AppState.goodsByCategory, keyed by sourceNo, mirrored by UpdataGoods and
 * CartSelect rows in LitePal. deleteCartGoods and clearCart update all three only after the server
 * accepts the change.
 */
package com.bradavia.bbl.mvp.main.cart_new_all

import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.bean.UpdataGoods
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.net.ApiObserver
import app.net.ApiClient
import app.net.SupplierUrls
import app.dialog.ConfirmDialog
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import app.session.AppState
import app.common.StringUtils
import app.base.BasePresenter
import cart2.CartNewAllView
import app.base.BaseFragment
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

/**
 * Every request is bound to this fragment, whose context is also used for dialogs.
 */
class CartNewAllPresenter(var fragment: BaseFragment) : BasePresenter<CartNewAllView>() {

    /**
     * Set only when replenishSheet is "1", the matching flag is "0" and its data array is
     * non-empty; otherwise they keep their earlier value, initially empty.
     */
    var normalSheetNo = ""
    var coldSheetNo = ""
    /**
     * Raw "normal" and "cold" values from the replenishment check; they stay empty if
     * replenishFlag is not "1" or that request fails.
     */
    var normalFlag = ""
    var coldFlag = ""

    /**
     * Deletes one item by posting it to the cart update URL with realQty 0, in the same item shape
     * submitCart sends. Failures are ignored and the view is not touched.
     */
    fun deleteCartGoods(goods: Goods) {
        val params = SupplierUrls.getCommonParams()
        val goodsJson = JSONObject()
        try {
            goodsJson.put("itemNo", goods.itemNo)
            goodsJson.put("realQty", 0.0)
            goodsJson.put("sourceNo", goods.sourceNo)
            goodsJson.put("origPrice", goods.origPrice)
            goodsJson.put("validPrice", goods.price)
            goodsJson.put("sourceType", goods.sourceType)
            goodsJson.put("specType", goods.specType)
            goodsJson.put("branchNo", AppState.admin.branchNo)
            goodsJson.put("parentItemNo", goods.parentItemNo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The server takes a JSON array string, so the single item is wrapped.
        params["items"] = JSONArray().put(goodsJson).toString()
        ApiClient.postFragment(
            fragment,
            SupplierUrls.getShoppingCartInfoUrl(),
            params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {}
                override fun onBizError(baseBean: BaseBean) {}
                // Local copies are removed only on success, so a failed request leaves memory and
                // database as they were.
                override fun onSucceed(baseBean: BaseBean) {
                    AppState.goodsByCategory[goods.sourceNo]?.removeAll { it.itemNo == goods.itemNo }
                    LitePal.deleteAll(
                        UpdataGoods::class.java,
                        "itemNo = ? and sourceNo = ?",
                        goods.itemNo, goods.sourceNo
                    )
                    // CartSelect rows also match on sourceType, while UpdataGoods rows match only
                    // on itemNo and sourceNo.
                    LitePal.deleteAll(
                        CartSelect::class.java,
                        "itemNo = ? and sourceNo = ? and sourceType = ?",
                        goods.itemNo,
                        goods.sourceNo,
                        goods.sourceType
                    )
                }
            })
    }

    /**
     * Blank itemNo, sourceNo and sourceType are sent for a whole-cart clear. Loading is dismissed
     * on every outcome.
     */
    fun clearCart() {
        attachedView?.showLoading()
        val params = SupplierUrls.getCommonParams()
        params["itemNo"] = ""
        params["sourceNo"] = ""
        params["sourceType"] = ""
        ApiClient.postFragment(
            fragment, SupplierUrls.emptyTheShoppingCartUrl(), params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.dismissLoading()
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.dismissLoading()
                    ToastUtil.showMessage(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    attachedView?.dismissLoading()
                    AppState.goodsByCategory.clear()
                    LitePal.deleteAll(UpdataGoods::class.java)
                    LitePal.deleteAll(CartSelect::class.java)
                    attachedView?.showEmpty()

                }
            })
    }

    /**
     * Promotions for dbBranchNo are fetched only when the cart holds goods under that key. On
     * every path, control continues to uploadOtherSuppliers.
     */
    fun syncDbranch() {
        if (!AppState.goodsByCategory.containsKey(AppState.admin.dbBranchNo)) {
            uploadOtherSuppliers()
            return
        }
        val params = SupplierUrls.getCommonParams()
        params["dbranchNo"] = AppState.admin.dbBranchNo
        ApiClient.postFragment(fragment, SupplierUrls.getAllPromotionUrl(), params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) { uploadOtherSuppliers() }
                override fun onBizError(baseBean: BaseBean) { uploadOtherSuppliers() }
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // The data is re-serialized with Gson and parsed as org.json for
                        // PromotionCache. A parse error is logged and the chain still continues.
                        val data = ApiClient.gson.toJson(baseBean.data)
                        PromotionCache.parsePromotion(JSONObject(data))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    uploadOtherSuppliers()
                }
            })
    }

    /**
     * Starts the refresh chain; progress only decides whether loading is shown, and submitCart
     * dismisses it at the end. The replenishment check runs only when replenishFlag is "1".
     */
    fun refreshCart(progress: Boolean) {
        if (progress) attachedView?.showLoading()
        if ("1" != AppState.commonSetting.replenishFlag) {
            syncDbranch()
            return
        }
        ApiClient.postFragment(fragment, SupplierUrls.couldReplenishmentUrl(), SupplierUrls.getCommonParams(),
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) { syncDbranch() }
                override fun onBizError(baseBean: BaseBean) { syncDbranch() }
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val josn = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // getString throws if a key is missing, and the catch then skips the
                        // remaining fields, but syncDbranch still runs.
                        coldFlag = josn.getString("cold")
                        normalFlag = josn.getString("normal")
                        // Only the first element of each data array is read. For example,
                        // normalData [{sheetNo: A}, {sheetNo: B}] with normal "0" sets
                        // normalSheetNo to A.
                        if ("1" == AppState.commonSetting.replenishSheet) {
                            if ("0" == normalFlag) {
                                val normalData = josn.getJSONArray("normalData")
                                if (normalData.length() > 0) {
                                    normalSheetNo = ApiClient.gson.fromJson(normalData.getJSONObject(0).toString(), Sheet::class.java).sheetNo
                                }
                            }
                            if ("0" == coldFlag) {
                                val coldData = josn.getJSONArray("coldData")
                                if (coldData.length() > 0) {
                                    coldSheetNo = ApiClient.gson.fromJson(coldData.getJSONObject(0).toString(), Sheet::class.java).sheetNo
                                }
                            }
                        }
                    } catch (e: JSONException) { e.printStackTrace() }
                    syncDbranch()
                }
            })
    }

    // 将有改动的商品转换为 JSON 数组，isDelete 为 true 时数量置 0
    fun buildGoodsJson(isDelete: Boolean): String {
        // Only goods flagged isChange across all cart lists are included; for example, two lists
        // holding three goods with one changed give a one-element array. An item that fails to
        // serialize is logged and left out.
        val goodsArray = JSONArray()
        AppState.goodsByCategory.values.forEach { list ->
            list.forEach { goods ->
                if (goods.isChange) {
                    val obj = JSONObject()
                    try {
                        obj.put("itemNo", goods.itemNo)
                        obj.put("realQty", if (isDelete) 0.0 else goods.count)
                        obj.put("sourceNo", goods.sourceNo)
                        obj.put("origPrice", goods.origPrice)
                        obj.put("validPrice", goods.price)
                        obj.put("sourceType", goods.sourceType)
                        obj.put("createDate", goods.createDate)
                        // Unlike deleteCartGoods, this also sends createDate and a promotion
                        // number worked out per item at build time.
                        obj.put("currentPromotionNo", PromotionHelper.checkCurrentPromotion(goods))
                        obj.put("specType", goods.specType)
                        obj.put("branchNo", AppState.admin.branchNo)
                        obj.put("parentItemNo", goods.parentItemNo)
                        goodsArray.put(obj)
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }
        }
        return goodsArray.toString()
    }


    /**
     * Final step of the chain. Every outcome dismisses loading and calls showGoods, so the screen
     * always leaves the loading state.
     */
    fun submitCart() {
        val params = SupplierUrls.getCommonParams()
        params["items"] = buildGoodsJson(false)

        ApiClient.postFragment(fragment, SupplierUrls.getShoppingCartInfoUrl(), params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.dismissLoading()
                    ToastUtil.showError(errorMeg)
                    attachedView?.showGoods()
                }
                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.dismissLoading()
                    // Business errors appear in a confirm dialog, while network failures appear as
                    // a toast.
                    ConfirmDialog(fragment.context!!).showDownRightSimple(baseBean.msg, "确定")
                    attachedView?.showGoods()
                }
                override fun onSucceed(baseBean: BaseBean) {
                    // A successful reply may still carry a message; it is shown when not blank,
                    // before the returned data is handed to GoodsUtil.importGoods.
                    if (!StringUtils.isBlank(baseBean.msg)) {
                        ConfirmDialog(fragment.context!!).showDownRightSimple(baseBean.msg, "确定")
                    }
                    GoodsUtil.importGoods(baseBean.data)
                    attachedView?.dismissLoading()
                    attachedView?.showGoods()
                }
            })
    }

    /**
     * Loads promotions for every cart key other than dbBranchNo, then always submits the cart.
     */
    fun uploadOtherSuppliers() {
        // 购物车中没有除本配送中心以外的供应商时直接提交
        if (AppState.goodsByCategory.none { it.key != AppState.admin.dbBranchNo }) {
            submitCart()
            return
        }
        // Keys are joined with commas and the trailing comma is cut off; for example, keys
        // dbBranchNo, S1 and S2 give "S1,S2". The check above guarantees at least one key, so the
        // substring end is never negative.
        val strBuilder = StringBuffer()
        for ((key) in AppState.goodsByCategory) {
            if (key != AppState.admin.dbBranchNo) strBuilder.append("$key,")
        }
        val supplierNos = strBuilder.substring(0, strBuilder.length - 1)
        val params = SupplierUrls.getCommonParams()
        params["supplierNo"] = supplierNos
        ApiClient.postFragment(
            fragment,
            SupplierUrls.getSupplierAllPromotionUrl(),
            params,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) { submitCart() }
                override fun onBizError(baseBean: BaseBean) { submitCart() }
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // The same supplier list is passed with the data. A parse error is logged
                        // and submission still happens.
                        PromotionCache2.loadAllSuppliers(json, supplierNos)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    submitCart()
                }
            })
    }

}
