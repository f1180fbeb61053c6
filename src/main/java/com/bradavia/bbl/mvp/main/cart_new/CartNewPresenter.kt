/*
 * Runs the cart screen's network work on top of shared cart state. That state is
 * AppState.goodsByCategory, keyed by source number, mirrored in the LitePal tables UpdataGoods and
 * CartSelect. loadCart starts a fixed chain. It runs an optional replenishment check, then
 * syncDbBranch (delivery-branch promotions), then loadSupplierData (supplier promotions), then
 * submitChangedGoods, which posts edited quantities and refreshes the view. Every callback of each
 * step calls the next step, so a failed promotion or replenishment request does not stop the final
 * submit. deleteCartGoods and clearCart stand alone and update memory and the database only after
 * the server succeeds.
 */
package com.bradavia.bbl.mvp.main.cart_new

import cart.CartView
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.bean.UpdataGoods
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.net.ApiObserver
import app.net.ApiClient
import app.net.SupplierUrls
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal
import app.base.BasePresenter
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import app.session.AppState
import toast.ToastUtil
import app.base.BaseFragment

/**
 * The fragment is passed to every ApiClient.postFragment call and supplies the context for
 * ConfirmDialog.
 */
class CartNewPresenter(val fragment: BaseFragment) : BasePresenter<CartView>() {
    /**
     * These four fields are written only by loadCart's replenishment callback and are never reset
     * in this class, so a later load that finds no sheet keeps the earlier value.
     */
    var normalSheetNo = ""
    var coldSheetNo = ""
    var normalFlag = ""
    var coldFlag = ""

    /**
     * 删除购物车商品
     */
    fun deleteCartGoods(goods: Goods) {
        val map = SupplierUrls.getCommonParams()
        val json = JSONObject()
        try {
            json.put("itemNo", goods.itemNo)
            // Deletion posts a quantity of 0.0 for the single item to the same endpoint that
            // submitChangedGoods uses for edits.
            json.put("realQty", 0.0)
            json.put("sourceNo", goods.sourceNo)
            json.put("origPrice", goods.origPrice)
            json.put("validPrice", goods.price)
            json.put("sourceType", goods.sourceType)
            json.put("specType", goods.specType)
            json.put("branchNo", AppState.admin.branchNo)
            json.put("parentItemNo", goods.parentItemNo)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val jsonArray = JSONArray().put(json)
        map.put("items", jsonArray.toString())
        ApiClient.postFragment(fragment, SupplierUrls.getShoppingCartInfoUrl(), map, object :
            ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                // Local state changes only here; onFailed and onBizError leave memory and both
                // tables untouched.
                val list = AppState.goodsByCategory[goods.sourceNo]
                if (list != null) {
                    // The in-memory list is matched by itemNo and sourceType, like the CartSelect
                    // delete below.
                    list.removeAll { it.itemNo == goods.itemNo && it.sourceType == goods.sourceType }
                }
                // UpdataGoods rows match on itemNo and sourceNo only, so every sourceType of that
                // item under the source is removed, while the CartSelect delete below also matches
                // sourceType.
                LitePal.deleteAll(
                    UpdataGoods::class.java, "itemNo = ? and sourceNo = ?",
                    goods.itemNo,
                    goods.sourceNo
                )
                LitePal.deleteAll(
                    CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?",
                    goods.itemNo,
                    goods.sourceNo,
                    goods.sourceType
                )
            }

            override fun onFailed(code: Int, errorMeg: String) {
            }

            override fun onBizError(baseBean: BaseBean) {
            }
        }
        )
    }

    /**
     * 清空购物车
     */
    fun clearCart() {
        // Every callback hides the loading indicator, so it cannot stay visible after the request
        // ends.
        attachedView?.showLoading()
        val urls = SupplierUrls
        val map = urls.getCommonParams()
        map.put("itemNo", "")
        map.put("sourceNo", "")
        map.put("sourceType", "")
        ApiClient.postFragment(fragment, urls.emptyTheShoppingCartUrl(), map, object :
            ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                attachedView?.hideLoading()
                // Memory, both tables and the view are emptied together, only after the server
                // confirms.
                AppState.goodsByCategory.clear()
                LitePal.deleteAll(UpdataGoods::class.java)
                LitePal.deleteAll(CartSelect::class.java)
                attachedView?.showEmpty()
            }

            override fun onFailed(code: Int, errorMeg: String) {
                attachedView?.hideLoading()
                ToastUtil.showToast(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView?.hideLoading()
                ToastUtil.showMessage(baseBean.msg)
            }
        })
    }

    /**
     * 购物车含有当前配送门店的商品时先拉取促销数据，然后加载供应商数据
     */
    fun syncDbBranch() {
        val currentBranchGoods = AppState.goodsByCategory
        val branchNo = AppState.admin.dbBranchNo
        // Branch promotions are fetched only when the cart holds goods keyed by the delivery
        // branch number; otherwise the chain skips straight to supplier data.
        val containsKey = !currentBranchGoods.isEmpty() && currentBranchGoods.containsKey(branchNo)
        if (!containsKey) {
            loadSupplierData()
            return
        }
        val urls = SupplierUrls
        val map = urls.getCommonParams()
        map.put("dbranchNo", AppState.admin.dbBranchNo)
        ApiClient.postFragment(fragment, urls.getAllPromotionUrl(), map, object :
            ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The Gson-typed data is re-serialized and parsed into an org.json object
                    // because PromotionCache.parsePromotion takes a JSONObject; a parse error is
                    // printed and the chain still continues.
                    val fromJson2 = ApiClient.gson.toJson(baseBean.data)
                    PromotionCache.parsePromotion(JSONObject(fromJson2))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                loadSupplierData()
            }

            override fun onFailed(code: Int, errorMeg: String) {
                loadSupplierData()
            }

            override fun onBizError(baseBean: BaseBean) {
                loadSupplierData()
            }
        }
        )
    }

    /**
     * 加载购物车数据
     */
    fun loadCart(isLoading: Boolean) {
        // The indicator shown here is hidden only in submitChangedGoods' callbacks at the end of
        // the chain, which call hideLoading even when isLoading was false.
        if (isLoading) {
            attachedView?.showLoading()
        }
        // The replenishment query runs only when replenishFlag is "1"; any other value goes
        // directly to syncDbBranch.
        if (AppState.commonSetting.replenishFlag != "1") {
            syncDbBranch()
            return
        }
        val urls = SupplierUrls
        val map = urls.getCommonParams()
        ApiClient.postFragment(fragment, urls.couldReplenishmentUrl(), map, object :
            ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val json2 = ApiClient.gson.toJson(baseBean.data)
                    val jsonObject = JSONObject(json2)
                    // getString throws JSONException when a key is missing, which skips the rest
                    // of this block and leaves the flags partly updated before the chain
                    // continues.
                    coldFlag = jsonObject.getString("cold")
                    normalFlag = jsonObject.getString("normal")
                    // A sheet number is taken only when replenishSheet is "1", that kind's flag is
                    // "0" and its array is non-empty; with cold "0" and coldData holding two
                    // sheets, coldSheetNo becomes the first sheet's sheetNo.
                    val showSheet = "1" == AppState.commonSetting.replenishSheet
                    if (showSheet) {
                        if ("0" == normalFlag) {
                            val normalData = jsonObject.getJSONArray("normalData")
                            if (normalData.length() > 0) {
                                val optJSONObject = normalData.getJSONObject(0)
                                val sheet: Sheet = ApiClient.gson.fromJson(
                                    optJSONObject.toString(),
                                    Sheet::class.java
                                )
                                normalSheetNo = sheet.sheetNo
                            }
                        }
                        if ("0" == coldFlag) {
                            val coldData = jsonObject.getJSONArray("coldData")
                            if (coldData.length() > 0) {
                                val optJSONObject1 = coldData.getJSONObject(0)
                                val sheet: Sheet = ApiClient.gson.fromJson(
                                    optJSONObject1.toString(),
                                    Sheet::class.java
                                )
                                coldSheetNo = sheet.sheetNo
                            }
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                syncDbBranch()
            }

            override fun onFailed(code: Int, errorMeg: String) {
                syncDbBranch()
            }

            override fun onBizError(baseBean: BaseBean) {
                syncDbBranch()
            }
        })
    }

    /**
     * 组装有改变的商品数据
     */
    fun buildChangedGoodsJson(isClear: Boolean): String {
        // Only goods with isChange set are serialized, across every category; with nothing changed
        // the result is "[]". Passing isClear true sends realQty 0.0 instead of each count.
        val jsonArray = JSONArray()
        for (entry in AppState.goodsByCategory.entries) {
            for (goods: Goods in entry.value) {
                if (goods.isChange) {
                    val json = JSONObject()
                    try {
                        json.put("itemNo", goods.itemNo)
                        json.put("realQty", if (isClear) 0.0 else goods.count)
                        json.put("sourceNo", goods.sourceNo)
                        json.put("origPrice", goods.origPrice)
                        json.put("validPrice", goods.price)
                        json.put("sourceType", goods.sourceType)
                        json.put("createDate", goods.createDate)
                        // The promotion number comes from PromotionHelper per item, so promotion
                        // caches loaded earlier in the chain can affect what is sent.
                        json.put("currentPromotionNo", PromotionHelper.checkCurrentPromotion(goods))
                        json.put("specType", goods.specType)
                        json.put("branchNo", AppState.admin.branchNo)
                        json.put("parentItemNo", goods.parentItemNo)
                        jsonArray.put(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return jsonArray.toString()
    }

    /**
     * 提交有改变的商品
     */
    fun submitChangedGoods() {
        val currentBranchGoods = AppState.goodsByCategory
        val urls = SupplierUrls
        val map = urls.getCommonParams()
        // Current counts are sent (isClear false), so this posts edits rather than removals.
        map.put("items", buildChangedGoodsJson(false))
        ApiClient.postFragment(fragment, urls.getShoppingCartInfoUrl(), map, object :
            ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                // A non-blank message is shown in a dialog even on success, before the response
                // goods are imported.
                if (!StringUtils.isBlank(baseBean.msg)) {
                    ConfirmDialog(fragment.requireContext()).showDownRightSimple(baseBean.msg, "确定")
                }
                // The server's goods data is imported before refreshGoodsGroups, so the view
                // redraws from the updated state; each callback refreshes, including on failure.
                GoodsUtil.importGoods(baseBean.data)
                attachedView?.hideLoading()
                attachedView?.refreshGoodsGroups()
            }

            override fun onFailed(code: Int, errorMeg: String) {
                attachedView?.hideLoading()
                ToastUtil.showToast(errorMeg)
                attachedView?.refreshGoodsGroups()
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView?.hideLoading()
                ConfirmDialog(fragment.requireContext()).showDownRightSimple(baseBean.msg, "确定")
                attachedView?.refreshGoodsGroups()
            }
        })
    }

    /**
     * 拉取供应商促销数据，并提交有改变的商品
     */
    fun loadSupplierData() {
        val currentBranchGoods = AppState.goodsByCategory
        val branchNo = AppState.admin.dbBranchNo

        // 仅当购物车中存在 dbBranchNo 以外的供应商时才拉取供应商促销数据
        val containsKey = !currentBranchGoods.isEmpty() && currentBranchGoods.keys.any { it != branchNo }
        if (!containsKey) {
            submitChangedGoods()
            return
        }
        // This builds a comma-joined list of the non-branch keys: keys D1, S1 and S2 with
        // dbBranchNo D1 give "S1,S2," here.
        val stringBuilder = StringBuffer()
        for ((key) in AppState.goodsByCategory.entries) {
            if (key != AppState.admin.dbBranchNo) {
                stringBuilder.append(key + ",")
            }
        }
        // Dropping the last character removes the trailing comma, so "S1,S2," becomes "S1,S2".
        val supplierStr = stringBuilder.substring(0, stringBuilder.length - 1)
        val urls = SupplierUrls
        val map = urls.getCommonParams()
        map.put("supplierNo", supplierStr)
        ApiClient.postFragment(fragment, urls.getSupplierAllPromotionUrl(), map, object :
            ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    val fromJson2 = ApiClient.gson.toJson(baseBean.data)
                    val jsonObject = JSONObject(fromJson2)
                    // The same joined string is passed to PromotionCache2 along with the response
                    // so it can work per supplier; a JSON error is printed and submission still
                    // follows.
                    PromotionCache2.loadAllSuppliers(jsonObject, supplierStr)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                submitChangedGoods()
            }

            override fun onFailed(code: Int, errorMeg: String) {
                submitChangedGoods()
            }

            override fun onBizError(baseBean: BaseBean) {
                submitChangedGoods()
            }
        })
    }
}
