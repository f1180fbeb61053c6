/*
 * Shows a modal centered popup listing PromotionGoods entries in a vertical RecyclerView backed by
 * MjDetailAdapter. Back press and outside taps are disabled, so only the close icon or the caller
 * (via the returned BasePopupView) can dismiss it.
 */
package com.bradavia.bbl.dialog

import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lxj.xpopup.animator.PopupAnimator
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.PromotionGoods
import popup.XPopupHelper
import ui.RecyclerLayouts

class MJDetailPopup(
    val activity: RxAppCompatActivity
) {
    /**
     * Returns the shown popup view so the caller keeps a handle it can dismiss later.
     */
    fun show2(mjmqList: List<PromotionGoods>): BasePopupView {
        return XPopupHelper.Builder(activity)
            .dismissOnBackPressed(false)
            .dismissOnTouchOutside(false)
            .asCustom(MyCenterPopupView(mjmqList)).show()
    }

    inner class MyCenterPopupView(
        var mjmqList: List<PromotionGoods>
    ) : CenterPopupView(activity) {

        override fun getImplLayoutId(): Int {
            return R.layout.popup_mjdetail
        }

        /**
         * Width and max width are both 90% of the app width, so the popup is the same width
         * whatever the content.
         */
        override fun getPopupWidth(): Int {
            return (XPopupUtils.getAppWidth(context) * 0.9f).toInt()
        }

        override fun getMaxWidth(): Int {
            return (XPopupUtils.getAppWidth(context) * 0.9f).toInt()
        }

        /**
         * Height is capped at half the app height, e.g. 2000 px allows 1000 px; longer lists
         * scroll inside the RecyclerView.
         */
        override fun getMaxHeight(): Int {
            return (XPopupUtils.getAppHeight(context) * 0.5f).toInt()
        }

        /**
         * Delegates to the default animator unchanged.
         */
        override fun getPopupAnimator(): PopupAnimator? {
            return super.getPopupAnimator()
        }

        override fun onCreate() {
            val rcv         = findViewById<RecyclerView>(R.id.rcv)
            val ivClose     = findViewById<ImageView>(R.id.iv_close)

            ivClose.setOnClickListener {
                dismiss()
            }

            // The list is set up only once, on creation, from the list passed to show2.
            RecyclerLayouts.setBaseVertical(activity, rcv)
            val adapter = MjDetailAdapter(mjmqList)
            rcv.adapter = adapter
        }
    }
}
