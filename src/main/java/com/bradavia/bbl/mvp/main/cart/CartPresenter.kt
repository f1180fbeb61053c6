/*
 * Loads, edits and submits the shopping cart, keeping the in-memory groups in
 * AppState.goodsByCategory and the LitePal UpdataGoods and CartSelect tables in step with the
 * server. loadCart starts a chain of requests: an optional replenishment check, then the branch
 * promotion fetch if the own-branch group exists, then the supplier promotion fetch if any other
 * group exists, and last submitCart. Each callback of each step, whether success, failure or
 * business error, hands on to the next step, so a failed promotion fetch only leaves that cache
 * unrefreshed. deleteCartGoods and clearCart are single requests outside that chain.
 */
package com.bradavia.bbl.mvp.main.cart

import app.base.BasePresenter
import app.cart2.CartView
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2 as SupplierPromotionCache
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

class CartPresenter(val fragment: BaseFragment) : BasePresenter<CartView>() {
    /**
     * The two sheet numbers and two statuses start empty and are only written by loadCart's
     * replenishment response. They are never reset, so they keep values from an earlier load when
     * a later response omits them.
     */
    var normalSheetNo = ""
    var coldSheetNo = ""
    var normalStatus = ""
    var coldStatus = ""

    /**
     * Sends the one item with realQty 0.0 to the same endpoint submitCart uses. Memory and tables
     * change only in onSucceed, so a failed request leaves everything as it was and shows no
     * message.
     */
    fun deleteCartGoods(goods: Goods) {
        val map = SupplierUrls.getCommonParams()
        val `object` = JSONObject()
        try {
            `object`.put("itemNo", goods.itemNo)
            `object`.put("realQty", 0.0)
            `object`.put("sourceNo", goods.sourceNo)
            `object`.put("origPrice", goods.origPrice)
            `object`.put("validPrice", goods.price)
            `object`.put("sourceType", goods.sourceType)
            `object`.put("specType", goods.specType)
            `object`.put("branchNo", AppState.admin.branchNo)
            `object`.put("parentItemNo", goods.parentItemNo)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The items field holds a JSON array with just this one object, shaped like
        // buildGoodsJson's entries but without createDate and currentPromotionNo.
        val jsonArray = JSONArray().put(`object`).toString()
        map["items"] = jsonArray
        ApiClient.postFragment(fragment, SupplierUrls.getShoppingCartInfoUrl(), map,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    // Groups are keyed by sourceNo. If no group exists, nothing is removed in
                    // memory, but the table rows below are still deleted.
                    val goods1 = AppState.goodsByCategory[goods.sourceNo]
                    // Drops the entry with this itemNo and sourceType from the group.
                    goods1?.removeAll { old: Goods -> old.itemNo == goods.itemNo && old.sourceType == goods.sourceType }
                    LitePal.deleteAll(
                        UpdataGoods::class.java,
                        "itemNo = ? and sourceNo = ? and sourceType = ?",
                        goods.itemNo,
                        goods.sourceNo,
                        goods.sourceType
                    )
                    // The selection row is matched on sourceType as well, like the UpdataGoods
                    // delete above.
                    LitePal.deleteAll(
                        CartSelect::class.java,
                        "itemNo = ? and sourceNo = ? and sourceType = ?",
                        goods.itemNo,
                        goods.sourceNo,
                        goods.sourceType
                    )
                }

                override fun onFailed(errorCode: Int, errorMeg: String) {
                }

                override fun onBizError(baseBean: BaseBean) {
                }
            })
    }

    /**
     * Sends blank item, source and type fields with the common params. Local state is cleared only
     * after the server accepts, and only then is the view switched to its empty state.
     */
    fun clearCart() {
        attachedView?.showLoading()
        val map = SupplierUrls.getCommonParams()
        map["itemNo"] = ""
        map["sourceNo"] = ""
        map["sourceType"] = ""

        ApiClient.postFragment(fragment, SupplierUrls.emptyTheShoppingCartUrl(), map,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                }

                // Memory and both tables are wiped before showEmpty, so the view finds nothing
                // left to draw.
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
     * The own-branch group is the one keyed by AppState.admin.dbBranchNo. Branch promotions are
     * fetched only when that group exists; otherwise the chain goes straight on to the supplier
     * step.
     */
    fun checkBranchCart() {
        var hasBranchCart = false
        for (key in AppState.goodsByCategory.keys) {
            if (key == AppState.admin.dbBranchNo) {
                hasBranchCart = true
                break
            }
        }

        if (!hasBranchCart) {
            syncSupplierCarts()
            return
        }

        val branchMap = SupplierUrls.getCommonParams()
        branchMap["dbranchNo"] = AppState.admin.dbBranchNo

        ApiClient.postFragment(fragment, SupplierUrls.getAllPromotionUrl(), branchMap,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    syncSupplierCarts()
                }

                override fun onBizError(baseBean: BaseBean) {
                    syncSupplierCarts()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // The response data is re-serialized with Gson and parsed back into a
                        // JSONObject for PromotionCache. A JSONException is printed and the chain
                        // still continues.
                        val promoObj: JSONObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        PromotionCache.parsePromotion(promoObj)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    syncSupplierCarts()
                }
            })
    }

    /**
     * showLoading only opens the spinner. It is closed in submitCart's callbacks at the end of the
     * chain that this call starts.
     */
    fun loadCart(showLoading: Boolean) {
        if (showLoading) {
            attachedView?.showLoading()
        }

        // Any replenishFlag other than "1" skips the replenishment request and goes directly to
        // the branch check.
        if ("1" != AppState.commonSetting.replenishFlag) {
            checkBranchCart()
        } else {
            val map = SupplierUrls.getCommonParams()

            ApiClient.postFragment(
                fragment,
                SupplierUrls.couldReplenishmentUrl(),
                map,
                object : ApiObserver() {
                    override fun onFailed(errorCode: Int, errorMeg: String) {
                        checkBranchCart()
                    }

                    override fun onBizError(baseBean: BaseBean) {
                        checkBranchCart()
                    }

                    // getString throws when "cold" or "normal" is missing. The catch then skips
                    // the rest, so a status read before the throw stays updated while the sheet
                    // numbers keep their old values.
                    override fun onSucceed(baseBean: BaseBean) {
                        try {
                            val `object` = JSONObject(ApiClient.gson.toJson(baseBean.data))
                            coldStatus = `object`.getString("cold")
                            normalStatus = `object`.getString("normal")
                            //补货状态
                            if ("1" == AppState.commonSetting.replenishSheet) {
                                // A sheet number is taken only when its status is "0" and its data
                                // array is non-empty, and then only from the first element. Later
                                // elements are ignored.
                                if ("0" == normalStatus) {
                                    val normalArray = `object`.getJSONArray("normalData")
                                    if (normalArray.length() > 0) {
                                        val normalObject = normalArray.getJSONObject(0)
                                        val normalSheet =
                                            ApiClient.getGson()
                                                .fromJson(
                                                    normalObject.toString(),
                                                    Sheet::class.java
                                                ) as Sheet
                                        normalSheetNo = normalSheet.sheetNo
                                    }
                                }
                                if ("0" == coldStatus) {
                                    val coldArray = `object`.getJSONArray("coldData")
                                    if (coldArray.length() > 0) {
                                        val coldObject = coldArray.getJSONObject(0)
                                        val coldSheet =
                                            ApiClient.gson.fromJson(
                                                coldObject.toString(),
                                                Sheet::class.java
                                            ) as Sheet
                                        coldSheetNo = coldSheet.sheetNo
                                    }
                                }
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        checkBranchCart()
                    }
                }
            )
        }
    }

    /**
     * Only goods flagged isChange are sent, from every group. For example, three goods across two
     * groups with one changed give a one-element array. With isClearCarts true, each sent item
     * carries realQty 0.0 instead of its count. With no changed goods the result is "[]".
     */
    fun buildGoodsJson(isClearCarts: Boolean): String {
        val googItems = JSONArray()

        for (entry in AppState.goodsByCategory.entries) {
            for (goods in entry.value) {
                if (goods.isChange) {
                    val `object` = JSONObject()
                    try {
                        `object`.put("itemNo", goods.itemNo)
                        `object`.put("realQty", if (isClearCarts) 0.0 else goods.count)
                        `object`.put("sourceNo", goods.sourceNo)
                        `object`.put("origPrice", goods.origPrice)
                        `object`.put("validPrice", goods.price)
                        `object`.put("sourceType", goods.sourceType)
                        `object`.put("createDate", goods.createDate)
                        `object`.put("currentPromotionNo", PromotionHelper.checkCurrentPromotion(goods))
                        `object`.put("specType", goods.specType)
                        `object`.put("branchNo", AppState.admin.branchNo)
                        `object`.put("parentItemNo", goods.parentItemNo)
                        // The object is added only after all puts succeed, so an item whose put
                        // throws is left out and logged rather than sent half-filled.
                        googItems.put(`object`)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return googItems.toString()
    }

    /**
     * Posts every changed item in one request, ends the chain started by loadCart, and closes the
     * loading state on every outcome.
     */
    fun submitCart() {
        val carts = AppState.goodsByCategory
        val map2 = SupplierUrls.getCommonParams()
        map2["items"] = buildGoodsJson(false)
        ApiClient.postFragment(fragment, SupplierUrls.getShoppingCartInfoUrl(), map2,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    // A non-blank message is shown in a dialog even when the request succeeds.
                    if (!StringUtils.isBlank(baseBean.msg)) {
                        val confirmDialog = ConfirmDialog(this@CartPresenter.fragment.getContext()!!)

                        confirmDialog.showDownRightSimple(baseBean.msg, "确定")
                    }

                    // The server's response data is imported through GoodsUtil before the view
                    // redraws its groups from the shared state.
                    GoodsUtil.importGoods(baseBean.data)
                    attachedView?.hideLoading()
                    attachedView?.showGroups()
                }

                // On failure, showGroups still runs, so the view redraws from the current local
                // cart.
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView?.hideLoading()
                    ToastUtil.showError(errorMeg)
                    attachedView?.showGroups()
                }

                // Business errors are shown in the same dialog used for success messages, and the
                // groups are still redrawn.
                override fun onBizError(baseBean: BaseBean) {
                    attachedView?.hideLoading()
                    val confirmDialog = ConfirmDialog(this@CartPresenter.fragment.getContext()!!)

                    confirmDialog.showDownRightSimple(baseBean.msg, "确定")
                    attachedView?.showGroups()
                }
            })
    }

    /**
     * Fetches promotions for every supplier group in one request, then always moves on to
     * submitCart. With no supplier groups, that request is skipped.
     */
    fun syncSupplierCarts() {
        // Every cart group keyed by something other than the own branch belongs to a supplier
        var hasSuppCart = false
        for (key in AppState.goodsByCategory.keys) {
            if (key != AppState.admin.dbBranchNo) {
                hasSuppCart = true
                break
            }
        }

        if (!hasSuppCart) {
            submitCart()
            return
        }

        // Joins the supplier keys with commas. For example, groups keyed by the own branch, "S01"
        // and "S02" give "S01,S02" once the trailing comma is cut. That cut is only reached when
        // at least one supplier key was found above, so the buffer is never empty there.
        val sb = StringBuffer()
        for (entry in AppState.goodsByCategory.entries) {
            if (entry.key != AppState.admin.dbBranchNo) {
                sb.append(entry.key + ",")
            }
        }

        // Drop the trailing comma
        val supplierNo = sb.substring(0, sb.length - 1)
        val supplierMap = SupplierUrls.getCommonParams()
        supplierMap["supplierNo"] = supplierNo


        // The fragment is passed to ApiClient with each request, as in the other methods.
        ApiClient.postFragment(this.fragment, SupplierUrls.getSupplierAllPromotionUrl(),
            supplierMap, object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    submitCart()
                }

                override fun onBizError(baseBean: BaseBean) {
                    submitCart()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val suppObj = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // The joined supplier list is passed along with the data, so the cache
                        // receives the same supplier numbers that were requested.
                        SupplierPromotionCache.loadAllSuppliers(suppObj, supplierNo)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    submitCart()
                }
            })
    }
}
