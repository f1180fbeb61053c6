/*
 * Shows a bottom sheet for one ScanGoods, where its quantity is edited as text through minus,
 * plus, digit, clear and delete keys. The quantity is then written back to LitePal. When the
 * priceTag preference is true, the rl_keyboard layout is hidden and an order-record list is shown
 * instead, loaded from getPlatformStorageDetailList through GoodsOrderRecordAdapter. Views are
 * looked up once and kept in viewCache. Both tv_sure and iv_close take the same path: they save
 * the row if the quantity is above zero or delete it otherwise, then call activity.onRefresh() and
 * dismiss.
 */
package com.bradavia.bbl.dialog

import com.chad.library.adapter.base.BaseQuickAdapter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.OrderRecord
import com.bradavia.bbl.bean.ScanGoods
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.SharedPrefs
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import com.lxj.xpopup.XPopup
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal
import app.session.StatusChecker
import ui.RecyclerLayouts

/**
 * 单个商品的详细
 */
class ScanGoodsPopup(val activity: ScanOrderAct) {
    /**
     * Touch outside, back and drag are all disabled, so inside the popup only the iv_close and
     * tv_sure handlers close it, and both persist the quantity first.
     */
    fun showPopup(scanGoods: ScanGoods): BasePopupView {
        return XPopup.Builder(activity)
            .dismissOnTouchOutside(false).dismissOnBackPressed(false).enableDrag(false)
            .asCustom(MyBottomPopupView(scanGoods)).show()
    }

    inner class MyBottomPopupView(var scanGoods: ScanGoods) : BottomPopupView(activity) {
        var adapter: BaseQuickAdapter<OrderRecord, BaseViewHolder>? = null
        /**
         * Holds findViewById results by id. A null lookup is not stored, so a later call looks the
         * id up again.
         */
        val viewCache: MutableMap<Int, View> = mutableMapOf()

        /**
         * Returns the stored view, or finds and stores it. The result is null when the id is not
         * in the layout, and the non-null casts at each call site then throw.
         */
        fun cached(id: Int): View? {
            var view = viewCache[id]
            if (view == null) {
                view = findViewById<View>(id)
                if (view != null) {
                    viewCache[id] = view
                }
            }
            return view
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_scan_goods
        }

        override fun onCreate() {
            (cached(R.id.tv_itemName) as TextView).text = scanGoods.itemName
            (cached(R.id.tv_salePrice) as TextView).text = scanGoods.salePrice.toString()
            (cached(R.id.tv_itemSubNo) as TextView).text = scanGoods.itemSubno
            // An unset priceTag falls back to StatusChecker.isEarlyStatus().
            val isShow = SharedPrefs.getInstance()
                .getBooleanOr("priceTag", StatusChecker.isEarlyStatus())
            if (isShow) {
                (cached(R.id.ll_orderRecord) as LinearLayout).visibility = View.VISIBLE
                (cached(R.id.rl_keyboard) as LinearLayout).visibility = View.GONE
                // setupRecyclerView must run before the request, because every request callback
                // dereferences adapter with !!.
                setupRecyclerView()
                getPlatformStorageDetailList()
            }
            // realQty is shared by all the key handlers below. A quantity of 0 or less starts as
            // empty text, and 3.7 starts as "3" because toInt drops the fraction.
            var realQty = if (scanGoods.realQty <= 0) "" else scanGoods.realQty.toInt().toString()

            (cached(R.id.tv_realQty) as TextView).text = realQty
            (cached(R.id.iv_minus) as ImageView).setOnClickListener {
                var qty = NumberFormatter.parseIntSafe(realQty)
                // Decrements only above zero, so the text never goes negative; "1" becomes "0",
                // not empty.
                if (qty > 0) {
                    qty -= 1
                    realQty = qty.toString()
                    (cached(R.id.tv_realQty) as TextView).text = realQty
                }
            }
            (cached(R.id.iv_plus) as ImageView).setOnClickListener {
                var qty = NumberFormatter.parseIntSafe(realQty)
                qty += 1
                realQty = qty.toString()
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_0) as TextView).setOnClickListener {
                // Digit keys append characters: on empty text, "0" then "5" gives "05". The text
                // keeps leading zeros until tv_sure or iv_close converts it.
                realQty += "0"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_1) as TextView).setOnClickListener {
                realQty += "1"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_2) as TextView).setOnClickListener {
                realQty += "2"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_3) as TextView).setOnClickListener {
                realQty += "3"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_4) as TextView).setOnClickListener {
                realQty += "4"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_5) as TextView).setOnClickListener {
                realQty += "5"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_6) as TextView).setOnClickListener {
                realQty += "6"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_7) as TextView).setOnClickListener {
                realQty += "7"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_8) as TextView).setOnClickListener {
                realQty += "8"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_9) as TextView).setOnClickListener {
                realQty += "9"
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_clean) as TextView).setOnClickListener {
                realQty = ""
                (cached(R.id.tv_realQty) as TextView).text = realQty
            }
            (cached(R.id.tv_delete) as TextView).setOnClickListener {
                // The blank check keeps substring from running on empty text; "12" becomes "1",
                // then "".
                if (!StringUtils.isBlank(realQty)) {
                    realQty = realQty.substring(0, realQty.length - 1)
                    (cached(R.id.tv_realQty) as TextView).text = realQty
                }
            }
            (cached(R.id.tv_sure) as TextView).setOnClickListener {
                // A positive quantity is saved through LitePal. Otherwise every row with the same
                // itemSubno and date and an empty itemId is deleted.
                scanGoods.realQty = NumberFormatter.scaleString(realQty)
                if (scanGoods.realQty > 0) {
                    scanGoods.save()
                } else {
                    LitePal.deleteAll(ScanGoods::class.java, "itemSubno = ? and date = ? and itemId = ?", scanGoods.itemSubno, scanGoods.date, "")
                }
                // The refresh runs after the save or delete, so the activity reloads data that
                // already includes this change.
                activity.onRefresh()
                dismiss()
            }
            (cached(R.id.iv_close) as ImageView).setOnClickListener {
                // Closing persists the edited quantity exactly as tv_sure does, so closing never
                // discards it.
                scanGoods.realQty = NumberFormatter.scaleString(realQty)
                if (scanGoods.realQty > 0) {
                    scanGoods.save()
                } else {
                    LitePal.deleteAll(ScanGoods::class.java, "itemSubno = ? and date = ? and itemId = ?", scanGoods.itemSubno, scanGoods.date, "")
                }
                activity.onRefresh()
                dismiss()
            }
        }

        /**
         * Starts with an empty GoodsOrderRecordAdapter that shows the loading view until the
         * request callbacks replace it.
         */
        fun setupRecyclerView() {
            //创建并设置Adapter
            RecyclerLayouts.setBaseVertical(activity, cached(R.id.rcv_record) as RecyclerView)
            val list = mutableListOf<OrderRecord>()
            adapter = GoodsOrderRecordAdapter(list)
            (cached(R.id.rcv_record) as RecyclerView).adapter = adapter
            adapter!!.setEmptyView(createDefaultLoadingView())
        }

        /**
         * 创建默认的加载布局
         */
        fun createDefaultLoadingView(message: String = "正在加载..."): View {
            // The RecyclerView is passed for layout params only, with attachToRoot false, because
            // the adapter attaches the view itself.
            val view: View = activity.layoutInflater.inflate(R.layout.layout_loading, cached(R.id.rcv_record) as RecyclerView, false)
            view.findViewById<TextView>(R.id.tv_loading).text = message
            return view
        }

        /**
         * 创建默认的空布局
         */
        fun createEmptyView(message: String = "没有找到记录..."): View {
            val view: View = activity.layoutInflater.inflate(R.layout.layout_empty, cached(R.id.rcv_record) as RecyclerView, false)
            view.findViewById<TextView>(R.id.tv_notData).setText(message)
            return view
        }

        /**
         * 获取订单记录
         */
        fun getPlatformStorageDetailList() {
            val map: MutableMap<String, String> = HashMap()
            // The request sends one field, "data", holding the JSON text {"productCode":
            // itemSubno}.
            map["data"] = JSONObject().put("productCode", scanGoods.itemSubno).toString()
            ApiClient.request(activity, SupplierUrls.instance.getPlatformStorageDetailListUrl(), map, object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    val list = mutableListOf<OrderRecord>()
                    try {
                        // The result is serialized back to JSON with gson, then each array element
                        // is parsed into an OrderRecord. Because the catch sits outside the loop,
                        // an error keeps the records parsed before it.
                        val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.result))
                        for (i in 0 until jsonArray.length()) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            list.add(ApiClient.gson.fromJson(jsonObject.toString(), OrderRecord::class.java))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // An empty list, including one left empty by an early parse error, gets the
                    // "没有找到记录..." view; otherwise setList replaces the adapter data.
                    if (CollectionUtils.isListEmpty(list)) {
                        adapter!!.setEmptyView(createEmptyView())
                    } else {
                        adapter!!.setList(list)
                    }
                }

                override fun onFailed(code: Int, errorMeg: String) {
                    // Shows the failure message where the loading text was.
                    adapter!!.setEmptyView(createEmptyView(errorMeg))
                }

                override fun onBizError(baseBean: BaseBean) {
                    // A business error shows the server's msg in the same empty view.
                    adapter!!.setEmptyView(createEmptyView(baseBean.msg))
                }
            })
        }
    }
}
