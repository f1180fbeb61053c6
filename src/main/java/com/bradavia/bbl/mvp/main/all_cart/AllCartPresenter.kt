/*
 * Posts cart changes to the server and mirrors each successful result into the per-supplier goods
 * map from CartRepository and the LitePal tables UpdataGoods and CartSelect. Submitting is a
 * chain: checkDbBranch may refresh distribution-branch data, then syncOtherSuppliers may refresh
 * the other suppliers, then submitCart posts every changed item. Each link moves on to the next
 * one whether its request succeeds, fails or errors. Deleting one item and clearing the cart are
 * separate single-request paths. View calls go through the nullable view, so they are skipped when
 * no view is attached.
 */
package com.bradavia.bbl.mvp.main.all_cart

import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.UpdataGoods
import com.bradavia.bbl.goods_utils.GoodsUtil
import toast.ToastUtil
import app.base.BaseFragment
import shared.app.core.net.ApiUrls
import shared.app.core.net.ResultCallback
import shared.app.core.net.http.HttpClient
import shared.app.core.dialog.MessageDialog
import shared.app.core.data.CartCache
import shared.app.core.data.PromotionUtil
import shared.app.core.data.SupplierStore
import shared.app.core.mvp.base.BasePresenter
import shared.app.core.mvp.main.cart.CartView
import shared.app.core.util.store.CartRepository
import shared.app.core.util.text.ValidationUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

/**
 * The fragment is passed to HttpClient as the request owner, and its context is used for dialogs.
 */
class AllCartPresenter(val fragment: BaseFragment) : BasePresenter<CartView>() {

    /**
     * Deletes an item by posting it to the update endpoint with realQty 0.0. Local state changes
     * only on success; failure and error are ignored, so the local cart keeps the item.
     */
    fun deleteCartGoods(goods: Goods) {
        val params = ApiUrls.params()
        val goodsObj = JSONObject()
        try {
            goodsObj.put("itemNo", goods.itemNo)
            goodsObj.put("realQty", 0.0)
            goodsObj.put("sourceNo", goods.sourceNo)
            goodsObj.put("origPrice", goods.origPrice)
            goodsObj.put("validPrice", goods.price)
            goodsObj.put("sourceType", goods.sourceType)
            goodsObj.put("specType", goods.specType)
            goodsObj.put("branchNo", CartRepository.branchInfo().branchNo)
            goodsObj.put("parentItemNo", goods.parentItemNo)
        } catch (e: Exception) { e.printStackTrace() }
        val itemsJson = JSONArray().put(goodsObj).toString()

        params["items"] = itemsJson
        HttpClient.post(fragment, ApiUrls.cartUpdateUrl(), params, object : ResultCallback() {
            override fun onSuccess(baseBean: BaseBean) {
                val goodsMap = CartRepository.goodsBySupplier()
                // Only the list under the item's own sourceNo is touched, and every entry with the
                // same itemNo is removed; if that supplier key is absent, nothing happens.
                goodsMap[goods.sourceNo]?.removeAll { it.itemNo == goods.itemNo }

                LitePal.deleteAll(UpdataGoods::class.java, "itemNo = ? and sourceNo = ?", goods.itemNo, goods.sourceNo)
                // Unlike the UpdataGoods delete above, this one also requires a matching
                // sourceType.
                LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?",
                    goods.itemNo, goods.sourceNo, goods.sourceType)
            }
            override fun onFailure(baseBean: BaseBean) {}
            override fun onError(code: Int, errorMeg: String) {}
        })
    }

    /**
     * The in-memory map and both tables are emptied only after the server confirms. hideLoading
     * runs on every outcome so the loading state never stays on.
     */
    fun clearCart() {
        view?.showLoading()
        val params = ApiUrls.params()
        params["itemNo"] = ""
        params["sourceNo"] = ""
        params["sourceType"] = ""
        HttpClient.post(fragment, ApiUrls.cartClearUrl(), params, object : ResultCallback() {
            override fun onSuccess(baseBean: BaseBean) {
                view?.hideLoading()
                CartRepository.goodsBySupplier().clear()
                LitePal.deleteAll(UpdataGoods::class.java)
                LitePal.deleteAll(CartSelect::class.java)
                view?.onCartCleared()
            }
            override fun onFailure(baseBean: BaseBean) {
                view?.hideLoading()
                ToastUtil.showMessage(baseBean.msg)
            }
            override fun onError(code: Int, errorMeg: String) {
                view?.hideLoading()
                ToastUtil.showError(errorMeg)
            }
        })
    }

    /**
     * First link of the submit chain. If no supplier key equals dbBranchNo, including when the map
     * is empty, it skips the request and goes straight to syncOtherSuppliers.
     */
    fun checkDbBranch() {
        val goodsMap = CartRepository.goodsBySupplier()
        // Only refresh the distribution branch data when the cart holds goods of that branch
        if (goodsMap.keys.none { it == CartRepository.branchInfo().dbBranchNo }) {
            syncOtherSuppliers()
            return
        }

        val params = ApiUrls.params()
        params["dbranchNo"] = CartRepository.branchInfo().dbBranchNo
        HttpClient.post(fragment, ApiUrls.dbBranchUrl(), params, object : ResultCallback() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    // The response data is serialized with gson and parsed back into a JSONObject
                    // for CartCache. A JSONException is printed, and the chain still continues.
                    CartCache.store.update(JSONObject(HttpClient.gson().toJson(baseBean.data)))
                } catch (e: JSONException) { e.printStackTrace() }
                syncOtherSuppliers()
            }
            override fun onFailure(baseBean: BaseBean) { syncOtherSuppliers() }
            override fun onError(code: Int, errorMeg: String) { syncOtherSuppliers() }
        })
    }

    /**
     * Collects only goods flagged isChange across all suppliers. For example, changed goods with
     * counts 3 and 1 give realQty 3 and 1 when zeroQty is false, and 0.0 for both when it is true.
     * If nothing changed, the result is an empty JSON array.
     */
    fun buildChangedGoodsJson(zeroQty: Boolean): String {
        val itemsArray = JSONArray()
        for ((_, goodsList) in CartRepository.goodsBySupplier()) {
            for (goods in goodsList) {
                if (goods.isChange) {
                    val obj = JSONObject()
                    try {
                        obj.put("itemNo", goods.itemNo)
                        obj.put("realQty", if (zeroQty) 0.0 else goods.count)
                        obj.put("sourceNo", goods.sourceNo)
                        obj.put("origPrice", goods.origPrice)
                        obj.put("validPrice", goods.price)
                        obj.put("sourceType", goods.sourceType)
                        obj.put("createDate", goods.createDate)
                        obj.put("currentPromotionNo", PromotionUtil.currentPromotionNo(goods))
                        obj.put("specType", goods.specType)
                        obj.put("branchNo", CartRepository.branchInfo().branchNo)
                        obj.put("parentItemNo", goods.parentItemNo)
                        // Because the add sits inside the try, an object whose puts throw part way
                        // is left out.
                        itemsArray.put(obj)
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }
        }
        return itemsArray.toString()
    }

    /**
     * Last link of the chain, sending real counts. Every outcome hides loading and calls
     * refreshCart. The context!! calls require the fragment to still be attached when the response
     * arrives.
     */
    fun submitCart() {
        CartRepository.goodsBySupplier()
        val params = ApiUrls.params()
        params["items"] = buildChangedGoodsJson(false)
        HttpClient.post(fragment, ApiUrls.cartUpdateUrl(), params, object : ResultCallback() {
            override fun onSuccess(baseBean: BaseBean) {
                // A dialog appears on success only when ValidationUtil.check rejects the message;
                // the returned data is applied through GoodsUtil either way.
                if (!ValidationUtil.check(baseBean.msg))
                    MessageDialog(fragment.context!!).show(baseBean.msg, "确定")
                GoodsUtil.updateGoods(baseBean.data)
                view?.hideLoading()
                view?.refreshCart()
            }
            override fun onFailure(baseBean: BaseBean) {
                view?.hideLoading()
                MessageDialog(fragment.context!!).show(baseBean.msg, "确定")
                view?.refreshCart()
            }
            override fun onError(code: Int, errorMeg: String) {
                view?.hideLoading()
                ToastUtil.showError(errorMeg)
                view?.refreshCart()
            }
        })
    }

    /**
     * Example: with keys A, B and D and dbBranchNo D, supplierNo is sent as "A,B". When no key
     * other than dbBranchNo exists, it calls submitCart directly.
     */
    fun syncOtherSuppliers() {
        val goodsMap = CartRepository.goodsBySupplier()
        // Suppliers other than the distribution branch need their data refreshed before submitting
        if (goodsMap.keys.none { it != CartRepository.branchInfo().dbBranchNo }) {
            submitCart()
            return
        }
        val supplierNos = goodsMap.keys
            .filter { it != CartRepository.branchInfo().dbBranchNo }
            .joinToString(",")
        val params = ApiUrls.params()
        params["supplierNo"] = supplierNos
        HttpClient.post(fragment, ApiUrls.supplierSyncUrl(), params, object : ResultCallback() {
            override fun onSuccess(baseBean: BaseBean) {
                try {
                    val dataObj = JSONObject(HttpClient.gson().toJson(baseBean.data))
                    // The same comma-joined list that was sent is passed along, so the saved data
                    // lines up with the request.
                    SupplierStore.saveSuppliers(dataObj, supplierNos)
                } catch (e: JSONException) { e.printStackTrace() }
                submitCart()
            }
            override fun onFailure(baseBean: BaseBean) { submitCart() }
            override fun onError(code: Int, errorMeg: String) { submitCart() }
        })
    }
}
