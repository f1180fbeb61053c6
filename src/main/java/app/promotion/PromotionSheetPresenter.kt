/*
 * Fetches promotion data and loads it into PromotionCache. The view then gets the cached bdGoods
 * whose bdPromotionSheetNo matches one of the requested sheet numbers. Every outcome calls
 * hideLoading and then showGoods, with an empty list on transport or business errors, so the
 * caller always hears back. attachedView is dereferenced with !!, so a view must be attached both
 * when the call starts and when the response arrives.
 */
package app.promotion

import app.base.BasePresenter
import app.goods.promo.PromotionCache
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import org.json.JSONObject

class PromotionSheetPresenter  constructor(
    var activity: RxAppCompatActivity
) : BasePresenter<PromotionSheetView>() {
    val goodsList = mutableListOf<Goods>()

    fun loadGoodsByPromotionSheet(promotionSheetNo: String, showLoadingIndicator: Boolean) {
        if (showLoadingIndicator) {
            attachedView!!.showLoading()
        }

        // goodsList is one reused instance: it is emptied on each call, and on success showGoods
        // receives this same object.
        goodsList.clear()

        val paramsMap = SupplierUrls.getCommonParams()
        paramsMap.put("dbranchNo", AppState.instance.admin.dbBranchNo)

        ApiClient.post(activity, SupplierUrls.getAllPromotionUrl(), paramsMap,
            object: ApiObserver(){
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView!!.hideLoading()
                    // 出错后也要通知 调用者
                    ToastUtil.showError(errorMeg)
                    attachedView!!.showGoods(mutableListOf())
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.hideLoading()
                    // 出错后也要通知 调用者
                    ToastUtil.showMessage(baseBean.msg)
                    attachedView!!.showGoods(mutableListOf())
                }

                override fun onSucceed(baseBean: BaseBean) {
                    // data is re-serialised with gson into JSON text so it can be parsed as an
                    // org.json JSONObject.
                    PromotionCache.parsePromotion(JSONObject(ApiClient.gson.toJson(baseBean.data)))

                    val bdGoods = PromotionCache.bdGoods
                    // Whitespace around each number is dropped: "A1, A2" yields A1 and A2.
                    val sheetNos = promotionSheetNo.split(",").map { no -> no.trim() }
                    bdGoods.forEach {
                        // Each comma-separated sheet number must match exactly. With "A1,A2", goods from sheet "A1" match.
                        if (sheetNos.contains(it.bdPromotionSheetNo)) {
                            goodsList.add(it)
                        }
                    }
                    attachedView!!.hideLoading()
                    attachedView!!.showGoods(goodsList)
                }

            })
    }


}
