/*
 * Runs the cart screen's network flow as a chain. loadCartData may first ask for replenishment
 * sheets, then syncBranchCart loads own-branch promotions, loadSupplierCarts loads promotions for
 * the other suppliers, and commitCart posts the changed goods and redraws the list. Each step
 * starts the next from its failure, business-error and success callbacks, so a failed request only
 * skips its own data. The chain always reaches commitCart, which hides the loading indicator.
 * deleteCartGoods and clearCart change the shared AppState.goodsByCategory map and the LitePal
 * tables only after the server accepts the change.
 */
package com.bradavia.bbl.mvp.main.cart_all

import app.base.BasePresenter
import app.cart3.CartAllView
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.goods.promo.PromotionHelper
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.bean.UpdataGoods
import com.bradavia.bbl.goods_utils.GoodsUtil
import toast.ToastUtil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal
import app.base.BaseFragment

/** 购物车页面的 Presenter：删除商品、清空购物车、查询补货单、加载促销并提交购物车。*/
class CartAllPresenter(val fragment: BaseFragment) : BasePresenter<CartAllView>() {


    /**
     * Set only inside loadCartData's success path and never reset, so a later call that skips the
     * lookup keeps the sheet number from the previous call.
     */
    var normalSheetNo="" //普通补货单
    var coldSheetNo="" //冷藏补货单
    /**
     * These hold the raw "normal" and "cold" strings from the server; a sheet number is read only
     * when the matching flag is "0".
     */
    var normalFlag="" //是否能补普通
    var coldFlag="" //是否能补冷藏

    /**
     * Deletes one item by posting it with realQty 0 to the same cart endpoint commitCart uses. On
     * failure nothing local changes and no message is shown.
     */
    fun deleteCartGoods(goods: Goods) {
        val params = SupplierUrls.getCommonParams()
        val json = JSONObject()
        // An exception here is only printed, and the partly filled object is still sent.
        try {
            json.put("itemNo", goods.itemNo)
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

        // The endpoint reads a JSON array string under "items", so the single object is wrapped in
        // a one-element array.
        params["items"] = JSONArray().put(json).toString()

        ApiClient.postFragment(fragment, SupplierUrls.getShoppingCartInfoUrl(), params, object :
            ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {

            }

            override fun onBizError(baseBean: BaseBean) {

            }

            override fun onSucceed(baseBean: BaseBean) {
                // Only the list under the goods' sourceNo is pruned, and the map key stays even
                // when that list becomes empty. That key still counts in syncBranchCart and
                // loadSupplierCarts.
                AppState.goodsByCategory[goods.sourceNo]?.removeAll { it.itemNo == goods.itemNo }
                // UpdataGoods rows match on itemNo and sourceNo, while CartSelect rows must also
                // match sourceType.
                LitePal.deleteAll(
                    UpdataGoods::class.java, "itemNo = ? and sourceNo = ?",
                    goods.itemNo, goods.sourceNo
                )
                LitePal.deleteAll(
                    CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?",
                    goods.itemNo, goods.sourceNo, goods.sourceType
                )
            }
        })
    }

    /**
     * Every callback hides the loading indicator. Only success wipes the map and both tables and
     * shows the empty view.
     */
    fun clearCart() {
        attachedView?.showLoading()

        val params = SupplierUrls.getCommonParams()
        params["itemNo"] = ""
        params["sourceNo"] = ""
        params["sourceType"] = ""

        ApiClient.postFragment(
            fragment, SupplierUrls.emptyTheShoppingCartUrl(),
            params,
            object : ApiObserver() {
                override fun onFailed(i: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    AppState.goodsByCategory.clear()
                    LitePal.deleteAll(UpdataGoods::class.java)
                    LitePal.deleteAll(CartSelect::class.java)
                    attachedView?.showEmpty()
                }
            })
    }

    /**
     * 购物车含本品牌商品时先加载本品牌促销，再加载各供应商促销。
     */
    fun syncBranchCart() {
        // Example: with keys {"B01","S07"} and dbBranchNo "B01" the own-branch promotions are
        // requested first; with only {"S07"} the flow goes straight to the supplier promotions.
        val hasBranch =
            AppState.goodsByCategory.isNotEmpty() && AppState.goodsByCategory.any { it.key == AppState.admin.dbBranchNo }
        if (!hasBranch) {
            loadSupplierCarts()
            return
        }
        val params = SupplierUrls.getCommonParams()
        params["dbranchNo"] = AppState.admin.dbBranchNo
        ApiClient.postFragment(
            fragment,
            SupplierUrls.getAllPromotionUrl(),
            params,
            object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String) {
                    loadSupplierCarts()
                }

                override fun onBizError(baseBean: BaseBean) {
                    loadSupplierCarts()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    // When the data parses, the promotion cache is refreshed before supplier
                    // promotions load, so it is filled by the time commitCart runs.
                    try {
                        // The response data is serialized back to JSON through gson and reparsed
                        // as a JSONObject. A JSONException is only logged.
                        PromotionCache.parsePromotion(JSONObject(ApiClient.gson.toJson(baseBean.data)))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    loadSupplierCarts()
                }
            })
    }

    // 开启补货时先查询可补货单，再加载促销
    fun loadCartData(bShowLoading: Boolean) {
        // The loading indicator shown here is hidden at the end of commitCart, which every path of
        // the chain reaches.
        if (bShowLoading) attachedView?.showLoading()
        // The replenishment lookup runs only when replenishFlag is exactly "1". Any other value,
        // including null, skips it.
        if ("1" != AppState.commonSetting.replenishFlag) {
            syncBranchCart()
            return
        }
        val params = SupplierUrls.getCommonParams()
        ApiClient.postFragment(
            fragment, SupplierUrls.couldReplenishmentUrl(),
            params,
            object : ApiObserver() {
                override fun onFailed(i: Int, errorMeg: String) {
                    syncBranchCart()
                }

                override fun onBizError(baseBean: BaseBean) {
                    syncBranchCart()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // getString throws if a key is missing. The catch then skips the rest, so
                        // both flags and sheet numbers keep their earlier values.
                        coldFlag=json.getString("cold")
                        normalFlag=json.getString("normal")

                        // Example: replenishSheet "1", normal "0" and normalData [{sheetNo "N1"},
                        // {sheetNo "N2"}] give normalSheetNo "N1", because only the first entry is
                        // read. With cold "1", coldData is not read and coldSheetNo stays as it
                        // was.
                        if ("1" == AppState.commonSetting.replenishSheet) {
                            if ("0" == normalFlag) {
                                val normalJsonArray = json.getJSONArray("normalData")
                                if (normalJsonArray.length() > 0) {
                                    normalSheetNo = ApiClient.gson.fromJson(
                                        normalJsonArray.getJSONObject(0).toString(),
                                        Sheet::class.java
                                    ).sheetNo
                                }
                            }
                            if ("0" == coldFlag) {
                                val coldJsonArray = json.getJSONArray("coldData")
                                if (coldJsonArray.length() > 0) {
                                    coldSheetNo = ApiClient.gson.fromJson(
                                        coldJsonArray.getJSONObject(0).toString(),
                                        Sheet::class.java
                                    ).sheetNo
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Placed after the try so that a parse error still continues the chain.
                    syncBranchCart()
                }
            })
    }


    /**
     * Collects every goods with isChange set across all categories into a JSON array string, and
     * returns "[]" when none changed. With bClearSelf true each entry carries realQty 0, the same
     * quantity deleteCartGoods sends; otherwise it carries the current count. currentPromotionNo
     * comes from PromotionHelper, which is why the promotion loads run before commitCart.
     */
    fun buildChangedGoodsJson(bClearSelf:Boolean):String{
        val jsonArray = JSONArray()
        for ((_, value) in AppState.goodsByCategory) {
            for (goods in value) {
                if (goods.isChange) {
                    val jsonObject = JSONObject()
                    try {
                        jsonObject.put("itemNo", goods.itemNo)
                        jsonObject.put("realQty", if (bClearSelf) 0.0 else goods.count)
                        jsonObject.put("sourceNo", goods.sourceNo)
                        jsonObject.put("origPrice", goods.origPrice)
                        jsonObject.put("validPrice", goods.price)
                        jsonObject.put("sourceType", goods.sourceType)
                        jsonObject.put("createDate", goods.createDate)
                        jsonObject.put("currentPromotionNo", PromotionHelper.checkCurrentPromotion(goods))
                        jsonObject.put("specType", goods.specType)
                        jsonObject.put("branchNo", AppState.admin.branchNo)
                        jsonObject.put("parentItemNo", goods.parentItemNo)
                        jsonArray.put(jsonObject)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
        return jsonArray.toString()
    }

    // 最后一步：提交购物车
    fun commitCart() {
        AppState.goodsByCategory

        // Sends current quantities for the changed goods only.
        val params2 = SupplierUrls.getCommonParams()
        params2.put("items",buildChangedGoodsJson(false))

        ApiClient.postFragment(fragment, SupplierUrls.getShoppingCartInfoUrl(), params2,
            object : ApiObserver() {
                // Every callback hides the loading indicator and redraws the list, so local edits
                // are shown again even when the commit fails.
                override fun onFailed(code: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    ToastUtil.showError(errorMeg)
                    attachedView?.refreshGoodsList()
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    // Business errors appear in a confirm dialog, where plain failures use a
                    // toast.
                    ConfirmDialog(fragment.requireContext()).showDownRightSimple(baseBean.msg,"确定")
                    attachedView?.refreshGoodsList()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    // The server may return a notice together with success, and the notice is
                    // shown only when it is not blank.
                    if (!StringUtils.isBlank(baseBean.msg)) {
                        ConfirmDialog(fragment.requireContext()).showDownRightSimple(baseBean.msg,"确定")
                    }
                    // The returned data is imported before the list is refreshed, so the redraw
                    // shows the server's view of the cart.
                    GoodsUtil.importGoods(baseBean.data)
                    attachedView?.hideLoading()
                    attachedView?.refreshGoodsList()
                }
            })
    }

    // 获取各个供应商的商品促销信息
    fun loadSupplierCarts() {
        // When the map is empty or its only key is the own branch, no supplier request is made.
        // Example: keys {"B01"} with dbBranchNo "B01" go directly to commitCart.
        if (AppState.goodsByCategory.isEmpty() || AppState.goodsByCategory.none { it.key != AppState.admin.dbBranchNo }) {
            commitCart()
            return
        }


        // Comma-separated supplier list. Example: keys B01, S07, S09 with own branch B01 build
        // "S07,S09," and then "S07,S09".
        val sb = StringBuffer()
        // 拼接除本品牌外的供应商编号
        for ((key) in AppState.goodsByCategory) {
            if (key != AppState.admin.dbBranchNo) {
                sb.append("$key,")
            }
        }

        // Dropping the trailing comma needs at least one appended key, and the guard above ensures
        // one exists.
        val suppliers = sb.substring(0, sb.length - 1)

        val params = SupplierUrls.getCommonParams()
        params.put("supplierNo", suppliers)

        ApiClient.postFragment(fragment, SupplierUrls.getSupplierAllPromotionUrl(), params,
            object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String) {
                    commitCart()
                }

                override fun onBizError(baseBean: BaseBean) {
                    commitCart()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val jObj = JSONObject(ApiClient.gson.toJson(baseBean.data))

                        // The same supplier string sent in the request goes to PromotionCache2
                        // together with the response.
                        PromotionCache2.loadAllSuppliers(jObj, suppliers)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // Runs whether or not parsing succeeded, so the commit always follows.
                    commitCart()
                }
            })
    }
}
