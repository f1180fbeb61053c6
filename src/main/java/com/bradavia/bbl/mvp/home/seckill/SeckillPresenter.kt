/*
 * Loads flash-sale activities and searches goods for a view, keeping the results in two lists that
 * the view reads through the getters. getMsData fetches activities and parses each one, with its
 * nested "item" array, into goods. It then sorts them by start date, drops ended ones, shows them
 * and hides the loading state. itemSearch fetches up to 2000 items for the given numbers, keeps
 * the displayable and published ones, tags and initializes them, applies promotions and sorts
 * them. A sequence counter discards replies from searches that a newer search has replaced.
 */
package com.bradavia.bbl.mvp.home.seckill

import app.base.BasePresenter
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.Seckill
import com.bradavia.bbl.goods_utils.GoodsUtil
import app.seckill.SeckillView
import app.net.ApiObserver
import app.net.ApiClient
import app.net.SupplierUrls
import org.json.JSONArray
import org.json.JSONObject
import app.goods.promo.PromotionApplier
import app.session.AppState
import toast.ToastUtil
import app.common.DateUtils
import app.common.StringUtils

class SeckillPresenter(private val activity: RxAppCompatActivity) : BasePresenter<SeckillView>() {
    private val seckills = mutableListOf<Seckill>()
    private val goods = mutableListOf<Goods>()
    /**
     * Incremented by each itemSearch call; a reply acts only if the number it captured still
     * equals this value, so only the newest search fills goods.
     */
    private var searchSeq = 0

    /**
     * Returns the live backing list, so anything the presenter later clears or adds is seen
     * through this same reference.
     */
    fun getSeckills(): MutableList<Seckill> = seckills

    fun getGoods(): MutableList<Goods> = goods

    /** 获取秒杀活动数据 */
    fun getMsData() {
        seckills.clear()
        ApiClient.request(
            activity,
            SupplierUrls.getMsDataUrl(),
            SupplierUrls.getCommonParams(),
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // The data is serialized back to JSON text and reread with org.json so the
                        // nested "item" array can be walked by index; each activity object is
                        // parsed into Seckill and each of its items into Goods.
                        val json = JSONArray(ApiClient.gson.toJson(baseBean.data))
                        for (i in 0 until json.length()) {
                            val obj = json.getJSONObject(i)
                            val activity = ApiClient.gson.fromJson(obj.toString(), Seckill::class.java)
                            // getJSONArray throws if "item" is absent, which reaches the catch and
                            // empties the whole list rather than skipping one activity.
                            val itemArr = obj.getJSONArray("item")
                            for (j in 0 until itemArr.length()) {
                                val good = ApiClient.gson.fromJson(
                                    itemArr.getJSONObject(j).toString(), Goods::class.java
                                )
                                activity.goodsList.add(good)
                            }
                            seckills.add(activity)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Partial results are dropped, so a parse error leaves an empty list, and
                        // the code below still runs and shows it.
                        seckills.clear()
                        ToastUtil.showError("数据解析失败")
                    }

                    // 按开始日期排序
                    if (seckills.size > 1) {
                        // compareValues orders null start dates before non-null ones.
                        seckills.sortWith { o1, o2 -> compareValues(o1.startDate, o2.startDate) }
                    }

                    // 移除已结束的活动
                    seckills.removeAll {
                        // The comparison is strict: an activity ending 1000 ms before now is
                        // removed, while one ending exactly now is kept.
                        DateUtils.parseMillis(it.endDate, DateUtils.getMillisPattern()) < System.currentTimeMillis()
                    }

                    // Safe calls skip the UI update when no view is attached.
                    view?.showSeckills(seckills)
                    view?.hideLoading()
                }

                override fun onFailed(errorCode: Int, errorMeg: String) {
                    view?.hideLoading()
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    view?.hideLoading()
                    ToastUtil.showMessage(baseBean.msg)
                }
            }
        )
    }

    /** 搜索商品 */
    fun itemSearch(itemNos: String) {
        goods.clear()
        val seq = ++searchSeq
        val params = SupplierUrls.getCommonParams()
        params["searchItemNos"] = itemNos
        params["pageIndex"] = "1"
        // Only page 1 is requested, so at most 2000 items come back.
        params["pageSize"] = "2000"

        ApiClient.request(
            activity,
            SupplierUrls.itemSearchUrl(),
            params,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    // If search 1 and search 2 are both issued and search 1's reply arrives last,
                    // it sees seq 1 against searchSeq 2 and returns without touching goods or the
                    // view.
                    if (seq != searchSeq) return
                    try {
                        val json = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val arr = json.getJSONArray("itemData")
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            val g = ApiClient.gson.fromJson(obj.toString(), Goods::class.java)
                            // An item is kept only when shopStewardDisplay is anything but "0"
                            // (null passes) and pubStatus equals "0".
                            if ("0" != g.shopStewardDisplay && g.pubStatus == "0") {
                                g.sourceNo = AppState.admin.dbBranchNo
                                g.sourceType = "0"
                                GoodsUtil.initGoods(g)
                                goods.add(g)
                            }
                        }

                        // 应用促销
                        PromotionApplier.applyAllPromotionsToList(goods)

                        // 排序：有促销活动的排在前面
                        goods.sortWith(compareBy(
                            { StringUtils.isBlank(it.msPromotionSheetNo) },
                            { StringUtils.isBlank(it.fsPromotionSheetNo) },
                            { StringUtils.isBlank(it.sdPromotionSheetNo) },
                            { StringUtils.isBlank(it.zkPromotionSheetNo) },
                            { StringUtils.isBlank(it.szPromotionSheetNo) },
                            { StringUtils.isBlank(it.bfPromotionSheetNo) },
                            { StringUtils.isBlank(it.bgPromotionSheetNo) },
                            { StringUtils.isBlank(it.mjPromotionSheetNo) },
                            { StringUtils.isBlank(it.mqPromotionSheetNo) },
                            { StringUtils.isBlank(it.bdPromotionSheetNo) },
                            { it.rewardPoint <= 0 }
                        ))

                        // 再按需要补货排序
                        if (goods.size > 1) {
                            // Kotlin's sortWith is stable, so this pass moves items needing
                            // restock (true) after the rest (false) while keeping, inside each
                            // group, the earlier order that put items with any non-blank promotion
                            // sheet number first.
                            goods.sortWith { o1, o2 ->
                                val check1 = o1.stockQty < o1.minSupplyQty || o1.fillState == "1"
                                val check2 = o2.stockQty < o2.minSupplyQty || o2.fillState == "1"
                                compareValues(check1, check2)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        goods.clear()
                        ToastUtil.showError("数据解析失败")
                    }

                    // This call requires a view to be attached when the reply arrives.
                    view!!.showGoods(goods)
                }

                override fun onFailed(errorCode: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                    // goods was cleared when this search began, so the view receives an empty
                    // list.
                    view!!.showGoods(goods)
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showMessage(baseBean.msg)
                    view!!.showGoods(goods)
                }
            }
        )
    }
}
