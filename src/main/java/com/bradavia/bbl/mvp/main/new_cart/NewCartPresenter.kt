/*
 * Keeps the cart screen in step with the server through one chain of requests. refreshCart
 * optionally reads replenish sheet data and then calls syncDbBranch, which calls
 * updateSupplierNos, which calls submitCart. Each step moves on to the next whether its request
 * succeeds or fails, so the chain always ends at submitCart, which tells the view. The steps share
 * the cart map from AppCache, which is keyed by source number. clearCart and deleteCartGoods are
 * separate requests that trim that map and the local LitePal tables only after the server
 * succeeds.
 */
package com.bradavia.bbl.mvp.main.new_cart

import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.CartSelect
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.bean.UpdataGoods
import com.bradavia.bbl.goods_utils.GoodsUtil

import d.f.a.a.c.s
import d.s.a.e.a.a
import base.mall.core.net.ApiConfig
import app.net.ApiClient
import base.mall.core.net.RequestCallback
import base.mall.core.helper.DbBranchCartHelper
import base.mall.core.helper.PromotionHelper
import base.mall.core.helper.SupplierCartHelper
import base.mall.core.dialog.MessageDialog
import base.mall.core.mvp.base.BasePresenter
import base.mall.core.mvp.view.cart.CartView
import base.mall.core.data.cache.AppCache
import base.mall.core.data.util.StringUtil

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

class NewCartPresenter(val fragment: a): BasePresenter<CartView>() {

    /**
     * Only refreshCart writes these four strings. The types come from the replenish response. A
     * sheet number keeps its previous value when its type is not "0" or its data array is empty.
     */
    var normalSheetNo = ""
    var coldSheetNo = ""
    var normalType = ""
    var coldType = ""


    /**
     * Starts the refresh chain. The loading shown here is hidden by submitCart, which every
     * callback path of the chain reaches.
     */
    fun refreshCart(needLoading: Boolean) {
        if (needLoading){
            view?.showLoading()
        }
        if ("1" == AppCache.getSysConfig().replenishFlag){
            val baseParam = ApiConfig.getBaseParams()
            // A failure or business error skips the sheet parsing, but the refresh still continues
            // to syncDbBranch.
            ApiClient.request(fragment, ApiConfig.replenishUrl(), baseParam, object : RequestCallback() {
                override fun onFailed(code: Int, errorMeg: String) {
                    syncDbBranch()
                }

                override fun onBizError(baseBean: BaseBean) {
                    syncDbBranch()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // getString throws JSONException when a key is missing. The catch below
                        // then skips the rest of the parsing and keeps any fields already
                        // assigned, and syncDbBranch still runs.
                        coldType = json.getString("cold")
                        normalType = json.getString("normal")
                        // Sheet numbers are read only when both the replenishFlag and
                        // replenishSheet settings are "1".
                        if ("1" == AppCache.getSysConfig().replenishSheet){
                            if ("0" == normalType){
                                val normalArr = json.getJSONArray("normalData")
                                if (normalArr.length() > 0) {
                                    val normalBean = ApiClient.gson.fromJson(normalArr.getJSONObject(0).toString(), Sheet::class.java) as Sheet
                                    normalSheetNo = normalBean.sheetNo
                                }

                            }

                            if ("0" == coldType){
                                val coldArr = json.getJSONArray("coldData")
                                if (coldArr.length() > 0) {
                                    val coldBean = ApiClient.gson.fromJson(coldArr.getJSONObject(0).toString(), Sheet::class.java) as Sheet

                                    coldSheetNo = coldBean.sheetNo
                                }

                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    syncDbBranch()
                }
            })
        }else {
            syncDbBranch()
        }
    }

    /**
     * 同步主配数据是否在购物车中
     */
    fun syncDbBranch(){
        // The distribution branch request is sent only if one of the cart map's keys equals the
        // user's dbBranchNo.
        if (AppCache.getCartGoods().any { it.key == AppCache.getUserInfo().dbBranchNo }){
            val baseParam = ApiConfig.getBaseParams()
            baseParam.put("dbranchNo", AppCache.getUserInfo().dbBranchNo)
            ApiClient.request(fragment, ApiConfig.dbBranchCartUrl(), baseParam, object : RequestCallback() {
                override fun onFailed(code: Int, errorMeg: String) {
                    updateSupplierNos()
                }

                override fun onBizError(baseBean: BaseBean) {
                    updateSupplierNos()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        DbBranchCartHelper.saveDbBranchCart(JSONObject(ApiClient.gson.toJson(baseBean.data)))
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    // This call sits after the catch, so a malformed response still lets the chain
                    // reach the supplier step.
                    updateSupplierNos()
                }
            })
        }else{
            updateSupplierNos()
        }
    }

    /**
     * 提交购物车商品信息
     */
    fun submitCart() {
        AppCache.getCartGoods()

        val baseParam = ApiConfig.getBaseParams()
        // Only changed goods are uploaded, with their real quantities, because ignoreValue is
        // false.
        baseParam.put("items", buildChangedGoodsJson(false))
        ApiClient.request(fragment, ApiConfig.updateCartUrl(), baseParam, object : RequestCallback() {
            // Every outcome hides loading and calls onSubmitCart, so the view is released whether
            // or not the update went through.
            override fun onFailed(code: Int, errorMeg: String) {
                view?.hideLoading()
                s.b(errorMeg)
                view?.onSubmitCart()
            }

            override fun onBizError(baseBean: BaseBean) {
                view?.hideLoading()
                MessageDialog(fragment.context!!).showMessage(baseBean.msg, "确定")
                view?.onSubmitCart()
            }

            override fun onSucceed(baseBean: BaseBean) {
                if (!StringUtil.isEmpty(baseBean.msg)){
                    MessageDialog(fragment.context!!).showMessage(baseBean.msg, "确定")
                }

                // On success the response data is handed to GoodsUtil.updateCartGoods after any
                // message from the server has been shown.
                GoodsUtil.updateCartGoods(baseBean.data)
                view?.hideLoading()
                view?.onSubmitCart()
            }
        })
    }

    /**
     * Turns every cart item whose isChange is set, across all source groups, into a JSON array
     * string. With ignoreValue true, each realQty is sent as 0.0. A cart with no changed items
     * gives "[]".
     */
    fun buildChangedGoodsJson(ignoreValue: Boolean): String {
        val baseArr = JSONArray()
        for ((_, value) in AppCache.getCartGoods()) {
            for (goods in value) {
                if (goods.isChange) { //判断当前数据是否有改变
                    var baseJson: JSONObject

                    try {
                        baseJson = JSONObject();
                        baseJson.put("itemNo", goods.itemNo) //商品编号
                        baseJson.put("realQty", if (ignoreValue) 0.0 else goods.count)
                        baseJson.put("sourceNo", goods.sourceNo) //下单地点编号
                        baseJson.put("origPrice", goods.origPrice)
                        baseJson.put("validPrice", goods.price)
                        baseJson.put("sourceType", goods.sourceType) //商品类型
                        baseJson.put("createDate", goods.createDate)
                        baseJson.put("currentPromotionNo", PromotionHelper.getPromotionNo(goods))
                        baseJson.put("specType", goods.specType)
                        baseJson.put("branchNo", AppCache.getUserInfo().branchNo)
                        baseJson.put("parentItemNo", goods.parentItemNo)
                        baseArr.put(baseJson)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        return baseArr.toString()
    }

    fun updateSupplierNos() {
        // Supplier groups are all cart keys other than dbBranchNo. The supplier request is skipped
        // when there are none.
        if (AppCache.getCartGoods().any { it.key != AppCache.getUserInfo().dbBranchNo }) {
            val buffer = StringBuffer()
            for ((key) in AppCache.getCartGoods()) {
                if (key != AppCache.getUserInfo().dbBranchNo) {
                    buffer.append(key + ",")
                }
            }

            // Removes the trailing comma. The check above makes sure at least one key was
            // appended, so the buffer is never empty here. For keys S1, S2 and D, with D as
            // dbBranchNo, the buffer "S1,S2," becomes "S1,S2".
            val supplierNos = buffer.substring(0, buffer.length - 1)
            val baseParam = ApiConfig.getBaseParams()
            baseParam.put("supplierNo", supplierNos)
            ApiClient.request(fragment, ApiConfig.supplierCartUrl(), baseParam, object : RequestCallback() {
                override fun onFailed(code: Int, errorMeg: String) {
                    submitCart()
                }

                override fun onBizError(baseBean: BaseBean) {
                    submitCart()
                }

                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        // The joined supplierNos string is passed along with the response so the
                        // helper can store the cart data for these suppliers.
                        SupplierCartHelper.saveSupplierCart(json, supplierNos)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    submitCart()
                }
            })
        } else {
            submitCart()
        }
    }

    /**
     * Clears the cart on the server. Only on success does it empty the in-memory cart and both
     * local tables and then notify the view. Failures leave all local data in place.
     */
    fun clearCart(){
        view?.showLoading()
        val baseParam = ApiConfig.getBaseParams()
        baseParam.put("itemNo", "")
        baseParam.put("sourceNo", "")
        baseParam.put("sourceType","")
        ApiClient.request(fragment, ApiConfig.clearCartUrl(), baseParam, object : RequestCallback() {
            override fun onFailed(code: Int, errorMeg: String) {
                view?.hideLoading()
                s.b(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                view?.hideLoading()
                s.c(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                view?.hideLoading()
                // The memory cache is cleared before the database rows, and the view hears of it
                // only after both are gone.
                AppCache.getCartGoods().clear()
                LitePal.deleteAll(UpdataGoods::class.java)
                LitePal.deleteAll(CartSelect::class.java)
                view?.onClearCart()
            }
        })
    }



    /**
     * 删除购物车中的单个商品
     */
    fun deleteCartGoods(goods: Goods){
        // Removes one item by sending it to the cart update endpoint with realQty 0.0, the same
        // payload shape buildChangedGoodsJson produces.
        val baseParam = ApiConfig.getBaseParams()

        val goodsJson = JSONObject()
        try {
            goodsJson.put("itemNo", goods.itemNo)
            goodsJson.put("realQty", 0.0);
            goodsJson.put("sourceNo", goods.sourceNo) //客户下单地点
            goodsJson.put("origPrice", goods.origPrice) //商品原价
            goodsJson.put("validPrice", goods.price) //折后价
            goodsJson.put("sourceType", goods.sourceType) //商品类型
            goodsJson.put("specType", goods.specType) //下单规格
            goodsJson.put("branchNo", AppCache.getUserInfo().branchNo) //店号
            goodsJson.put("parentItemNo", goods.parentItemNo) //上级商品编号
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The single item is wrapped in an array so the items parameter matches what submitCart
        // sends.
        baseParam.put("items", JSONArray().put(goodsJson).toString())

        ApiClient.request(fragment, ApiConfig.updateCartUrl(), baseParam, object : RequestCallback() {
            // Both error callbacks are empty, so on failure the local cart and database keep the
            // item and the view is not told.
            override fun onFailed(code: Int, errorMeg: String) {
            }

            override fun onBizError(baseBean: BaseBean) {
            }

            override fun onSucceed(baseBean: BaseBean) {
                val list = AppCache.getCartGoods()[goods.sourceNo]
                // Removes every entry with this itemNo in the item's source group, whatever its
                // specType or parentItemNo. If that group is missing, nothing happens.
                list?.removeAll { it.itemNo == goods.itemNo }

                //数据库中也数据进行删除
                LitePal.deleteAll(UpdataGoods::class.java, "itemNo = ? and sourceNo = ?", goods.itemNo, goods.sourceNo)
                // CartSelect rows are matched on sourceType as well, while UpdataGoods rows are
                // matched only on itemNo and sourceNo.
                LitePal.deleteAll(CartSelect::class.java, "itemNo = ? and sourceNo = ? and sourceType = ?", goods.itemNo, goods.sourceNo, goods.sourceType)
            }


        })
    }
}
