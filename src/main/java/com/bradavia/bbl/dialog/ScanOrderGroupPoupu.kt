/*
 * Shows a bottom sheet listing the caller's ScanOrderAdapter in a vertical RecyclerView, capped at
 * 80% of the app height. Touch outside, back and drag are disabled, so it closes only through
 * iv_close or tv_sure. Close just refreshes the activity. Confirm first passes every goods of
 * every group to GoodsUtil.updateCartGoods, then refreshes and dismisses. Views are looked up once
 * and kept in viewCache, as in ScanGoodsPopup.
 */
package com.bradavia.bbl.dialog

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.lxj.xpopup.XPopup
import scanorder.ScanOrderAdapter

class ScanOrderGroupPoupu(val activity: ScanOrderAct) {
    fun showPopup(adapter: ScanOrderAdapter): BasePopupView {
        return XPopup.Builder(activity)
            .dismissOnTouchOutside(false).dismissOnBackPressed(false).enableDrag(false)
            .asCustom(MyBottomPopupView(adapter)).show()
    }

    inner class MyBottomPopupView(var adapter: ScanOrderAdapter) : BottomPopupView(activity) {
        val viewCache: MutableMap<Int, View> = mutableMapOf()

        /**
         * Returns the stored view, or finds and stores it. A missing id returns null, and the
         * casts in onCreate then throw.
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

        override fun getMaxHeight(): Int {
            // Caps the sheet at 80% of XPopupUtils.getAppHeight(context), e.g. 2000 gives 1600. toInt drops the
            // fraction.
            return (XPopupUtils.getAppHeight(context) * 0.8).toInt()
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_scan_order_group
        }

        override fun onCreate() {
            (cached(R.id.rcv_goods) as RecyclerView).layoutManager = LinearLayoutManager(activity)
            (cached(R.id.rcv_goods) as RecyclerView).adapter = adapter
            (cached(R.id.iv_close) as ImageView).setOnClickListener {
                // Close refreshes without calling updateCartGoods.
                activity.onRefresh()
                dismiss()
            }
            (cached(R.id.tv_sure) as TextView).setOnClickListener {
                // Each goods is written in group order before the refresh, so the activity reloads
                // an updated cart.
                adapter.groups.forEach { groups ->
                    groups.goodsList.forEach { goods ->
                        GoodsUtil.updateCartGoods(goods)
                    }
                }
                activity.onRefresh()
                dismiss()
            }
        }
    }
}
