/*
 * Builds a centered popup that shows grouped SettlementSZBF gift options in a three-column grouped
 * grid and reports when the user confirms a choice. createPopup sets the title from the first
 * gift's promotion type, then shows the inner view, whose onCreate reads that title. Back press
 * and outside taps are disabled, so the confirm button is the only way the popup closes. Confirm
 * requires at least one gift marked isChoose. It calls ISelectFinish only when the adapter reports
 * chosen.
 */
package com.bradavia.bbl.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.donkingliang.groupedadapter.layoutmanger.GroupedGridLayoutManager
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.SettlementSZBF
import popup.XPopupHelper
import app.dialog.ISelectFinish
import app.dialog.SettlementGiftAdapter
import toast.ToastUtil

class SZBFGiftPopop(val activity: RxAppCompatActivity, val iSelectFinish: ISelectFinish) {

    /**
     * This field is shared with the inner view, so it must be set before show triggers onCreate.
     */
    var title = "请选择赠品"

    /**
     * first() throws on an empty outer list or an empty first group. "BF" and "RBF" share one
     * title, and unknown types fall back to the default.
     */
    fun createPopup(szbfList: List<List<SettlementSZBF>>, isReselect: Boolean): BasePopupView {
        val firstGroup = szbfList.first()
        val firstGift = firstGroup.first()
        when (firstGift.promotionType) {
            "SZ" -> {
                title = "请选择首赠赠品"
            }
            "BF" -> {
                title = "请选择满赠赠品"
            }
            "RBF" -> {
                title = "请选择满赠赠品"
            }
            else -> {
                title = "请选择赠品"
            }
        }


        val asDialog = XPopupHelper.Builder(activity)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asCustom(MyCenterPopupView(szbfList, isReselect))
            .show()

        return asDialog
    }


    inner class MyCenterPopupView(
        var szbfList: List<List<SettlementSZBF>>, var reselect: Boolean
    ) : CenterPopupView(activity) {
        override fun onCreate() {
            findViewById<LinearLayout>(R.id.ll_exchangeGoods).visibility = View.GONE
            findViewById<TextView>(R.id.tv_title).text = title
            val adapter = SettlementGiftAdapter(activity, szbfList, reselect)
            findViewById<RecyclerView>(R.id.rcv).apply {
                // The manager gets the adapter so it can work out spans for grouped rows.
                layoutManager = GroupedGridLayoutManager(activity, 3, adapter)
                setAdapter(adapter)
            }
            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                // Passes if any gift in any group has isChoose set. If adapter.chosen is false,
                // the popup still closes without notifying the listener.
                val any = szbfList.any {
                    it.any {
                        it.isChoose
                    }
                }
                if (any) {
                    if (adapter.chosen) iSelectFinish.onSelectFinish()

                    dismiss()
                } else {
                    ToastUtil.show("请选择一个赠品套餐")
                }
            }
        }

        /**
         * The maximum and the fixed height are both 70% of the app height, for example 2000 px
         * gives 1400.
         */
        override fun getMaxHeight(): Int {
            return (XPopupUtils.getAppHeight(context) * 0.7f).toInt()
        }

        /**
         * The width cap matches getPopupWidth at 90%, for example 1080 px gives 972.
         */
        override fun getMaxWidth(): Int {
            return (XPopupUtils.getAppWidth(context) * 0.9f).toInt()
        }


        override fun getPopupHeight(): Int {
            val height = (XPopupUtils.getAppHeight(context) * 0.7f).toInt()
            return height
        }


        override fun getPopupWidth(): Int {
            val width = (XPopupUtils.getAppWidth(context) * 0.9f).toInt()
            return width
        }


        override fun getPopupAnimator() = super.getPopupAnimator()


        override fun getImplLayoutId(): Int {
            return R.layout.popup_szbf_gift
        }
    }
}
