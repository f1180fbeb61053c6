/*
 * Shows a centered dialog for one parent goods item, loads that item's sub-goods from the server,
 * and lets the user set a count for each through ExchangeGoodsAdapter. showExchangeDialog builds
 * MyCenterPopupView. Its onCreate fills the header from the parent, attaches an empty adapter and
 * starts loadSubGoods. On success, loadSubGoods filters and tags the sub-goods, restores counts
 * already picked in the shared exchangeGoodsList, and hands them to the adapter. The adapter sets
 * the outer changed flag. The confirm button calls ISelectFinish only when that flag is set.
 */
package com.bradavia.bbl.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.dialog.ISelectFinish
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsUtil
import toast.ToastUtil
import popup.XPopupHelper
import org.json.JSONObject
import ui.RecyclerLayouts
import adapter.QuickAdapter
import java.util.ArrayList

class ExchangeGoodsPopup (val activity: RxAppCompatActivity, val iSelectFinish: ISelectFinish){
    /**
     * The popup cannot be dismissed by touching outside it or by pressing back, so the confirm
     * button is the only way out of it.
     */
    fun showExchangeDialog(exchange:Goods, exchangeGoodsList: MutableList<Goods>): BasePopupView{
        val popup = XPopupHelper.Builder(activity)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .asCustom(MyCenterPopupView(exchange ,exchangeGoodsList))
        return popup.show()
    }
    /**
     * Written by ExchangeGoodsAdapter on any count change and read when the dialog is confirmed.
     */
    var changed = false

    /**
     * Inner, so it can use the outer activity and changed; exchange and exchangeGoodsList are the
     * caller's objects and are changed in place.
     */
    inner class MyCenterPopupView(
        var exchange: Goods,
        var exchangeGoodsList: MutableList<Goods>
    ) : CenterPopupView(activity){

        override fun getImplLayoutId() = R.layout.popup_szbf_gift

        override fun onCreate() {
            // 绑定控件
            findViewById<TextView>(R.id.tv_title).text = "子商品兑换"
            findViewById<TextView>(R.id.tv_explain).visibility = View.GONE
            findViewById<TextView>(R.id.tv_batchNo).text = exchange.batchNo
            findViewById<TextView>(R.id.tv_couponsQnty).text = exchange.couponsQnty.toInt().toString()
            findViewById<TextView>(R.id.tv_itemName).text = exchange.itemName
            findViewById<TextView>(R.id.tv_itemSize).text = exchange.itemSize
            findViewById<TextView>(R.id.tv_endDate).text = DateUtils.getDatePart(exchange.validEndDate)
            findViewById<TextView>(R.id.tv_price).text = NumberFormatter.formatDouble(exchange.price)
            findViewById<TextView>(R.id.tv_exchangeCount).text = exchange.exchangeCount.toInt().toString()
            
            // Hides the stepper and the detail link in the header, so the parent cannot be stepped
            // here and no further nested popup can be opened.
            findViewById<LinearLayout>(R.id.ll_change).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_detail).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_detial).visibility = View.GONE

            val sure = findViewById<TextView>(R.id.tv_sure)
            sure.setOnClickListener {
                // The dialog closes whether or not anything changed; only the callback depends on
                // the flag.
                if(changed){
                    iSelectFinish.onSelectFinish()
                }
                dismiss()
            }
            val rcv = findViewById<RecyclerView>(R.id.rcv)
            RecyclerLayouts.setBaseVertical(activity, rcv)
            RecyclerLayouts.setItemDecoration(rcv, 10, 10, 0, 0)
            // The adapter starts empty and is filled only when the request below succeeds.
            val subGoodsList = ArrayList<Goods>()
            val adapter = ExchangeGoodsAdapter(this@ExchangeGoodsPopup, this@MyCenterPopupView, subGoodsList)
            rcv.adapter = adapter
            loadSubGoods(adapter)
        }
        
        fun loadSubGoods(adapter: QuickAdapter<Goods, BaseViewHolder>) {
            val subGoods = ArrayList<Goods>()
            val url = SupplierUrls.itemSearchUrl()
            val params = SupplierUrls.getCommonParams()
            // Asks for one page of at most 2000 goods whose parent is this exchange item.
            params["parentItemNo"] = exchange.itemNo
            params["pageIndex"] = "1"
            params["pageSize"] = "2000"

            ApiClient.request(activity, url, params, object : ApiObserver() {
                override fun onFailed(code: Int, msg: String) {
                    ToastUtil.showError(msg)
                }

                override fun onBizError(result: BaseBean) {
                    ToastUtil.showMessage(result.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    // A parse failure is printed and reported, and no goods are shown.
                    try {
                        // The data payload is turned back into JSON text so its itemData array can
                        // be walked as plain JSON objects.
                        val jsonObj = JSONObject(ApiClient.gson.toJson(baseBean.data))
                        val jsonArray = jsonObj.getJSONArray("itemData")
                        for (i in 0 until jsonArray.length()) {
                            val json = jsonArray.getJSONObject(i)
                            val goods = ApiClient.gson.fromJson(
                                json.toString(),
                                Goods::class.java
                            )

                            // Keeps goods whose status and shopStewardDisplay are not "0" and
                            // whose pubStatus is "0".
                            if ("0" != goods.status && "0" != goods.shopStewardDisplay && goods.pubStatus == "0") {
                                goods.sourceNo = AppState.admin.dbBranchNo
                                goods.sourceType = "0"
                                GoodsUtil.initGoods(goods)
                                // batchNo, flowNo and type are set after initGoods, so these
                                // values are the ones kept; sharing the parent's batchNo and
                                // flowNo makes the shared-list key match.
                                goods.batchNo = exchange.batchNo
                                goods.flowNo = exchange.flowNo
                                goods.type = "3"
                                subGoods.add(goods)
                            }
                        }
                    } catch (e: Exception) {
                        // Any error while parsing drops every sub-good, and the list stays empty.
                        e.printStackTrace()
                        ToastUtil.showError("子商品数据解析失败")
                        return
                    }
                    // With nothing left after filtering, a "no sub-goods found" message is shown
                    // and the list stays empty.
                    if(CollectionUtils.isListEmpty(subGoods)){
                        ToastUtil.showMessage("未找到子商品")
                        return
                    }
                    // Restores counts picked in an earlier opening of this dialog by matching on
                    // itemNo, batchNo and flowNo.
                    for(e in exchangeGoodsList){
                        for(goods in subGoods){
                            if(e.itemNo == goods.itemNo && e.batchNo == goods.batchNo && e.flowNo == goods.flowNo){
                                goods.exchangeCount = e.exchangeCount
                            }
                        }
                    }
                    // Replaces the adapter's empty starting list with the loaded sub-goods.
                    adapter.setNewData(subGoods)
                }
            })
        }

        /**
         * Width is 90% of XPopupUtils.getAppWidth(context), e.g. 1080 gives 972; height uses 80% of XPopupUtils.getAppHeight(context).
         */
        override fun getMaxWidth() = (XPopupUtils.getAppWidth(context) * 0.9f).toInt()
        override fun getPopupWidth() = (XPopupUtils.getAppWidth(context) * 0.9f).toInt()
        override fun getMaxHeight() = (XPopupUtils.getAppHeight(context) * 0.8f).toInt()
        override fun getPopupHeight() = (XPopupUtils.getAppHeight(context) * 0.8f).toInt()
        override fun getPopupAnimator() = super.getPopupAnimator()
    }
}
