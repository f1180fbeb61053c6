/*
 * Shows a centered list popup around a caller-supplied adapter, with a title and an optional sure
 * button that reports to ISelectFinish. show3 stores title and sureVisible on the outer instance
 * before building the popup, and MyCenterPopupView reads them back in onCreate. When the sure
 * button is visible, touching outside and pressing back no longer dismiss the popup, so it closes
 * only through the sure button or the close icon.
 */
package com.bradavia.bbl.dialog

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import app.dialog.ISelectFinish
import popup.XPopupHelper
import com.lxj.xpopup.animator.PopupAnimator
import ui.RecyclerLayouts
import adapter.QuickAdapter

class SelectPopup<T>(var context: Context, var callback: ISelectFinish? = null) {

    /**
     * Written only by show3 and read in onCreate to decide the sure button's visibility.
     */
    var sureVisible = false
        private set

    /**
     * Holds the last title passed to show3. This default is replaced on every show3 call.
     */
    var title: String = "请选择"
        private set

    /**
     * With the default false, sure is GONE and both touch-outside and back-press dismissal stay
     * on. Passing true reverses all three.
     */
    fun show3(title: String, adapter: QuickAdapter<T, BaseViewHolder>, sureVisible: Boolean = false): BasePopupView {
        this.title = title
        this.sureVisible = sureVisible
        return XPopupHelper.Builder(context)
            .dismissOnTouchOutside(!sureVisible)
            .dismissOnBackPressed(!sureVisible)
            .asCustom(MyCenterPopupView(adapter))
            .show()
    }

    /**
     * The adapter is attached as given, so row binding and any row clicks stay with the caller.
     */
    inner class MyCenterPopupView(var adapter: QuickAdapter<T, BaseViewHolder>) :
        CenterPopupView(context) {

        override fun onCreate() {
            findViewById<TextView>(R.id.tv_title).text = title
            findViewById<TextView>(R.id.tv_sure).visibility =
                if (sureVisible) View.VISIBLE else View.GONE

            RecyclerLayouts.setBaseVertical(context, findViewById(R.id.rcv))
            findViewById<RecyclerView>(R.id.rcv).adapter = adapter

            // The listener is attached even when sure is GONE; a GONE view gets no clicks, so it
            // only fires when sureVisible is true.
            findViewById<TextView>(R.id.tv_sure).setOnClickListener { v: View ->
                onSureClick(
                    v
                )
            }
            findViewById<ImageView>(R.id.iv_close).setOnClickListener { v: View ->
                onCloseClick(
                    v
                )
            }
        }

        private fun onSureClick(v: View) {
            // callback is optional; with none set, the sure button only calls dismiss().
            if (callback != null) {
                callback!!.onSelectFinish()
            }
            dismiss()
        }

        private fun onCloseClick(v: View) {
            dismiss()
        }

        /**
         * Width and max width are both 90% of XPopupUtils.getAppWidth(context), e.g. 1080 gives 972.
         */
        override fun getPopupWidth(): Int {
            return (0.9f * XPopupUtils.getAppWidth(context)).toInt()
        }

        /**
         * Equal to getPopupWidth, so the width is fixed at that 90% rather than just capped.
         */
        override fun getMaxWidth(): Int {
            return (0.9f * XPopupUtils.getAppWidth(context)).toInt()
        }

        /**
         * 80% of XPopupUtils.getAppHeight(context), e.g. 2000 gives 1600.
         */
        override fun getMaxHeight(): Int {
            return (0.8f * XPopupUtils.getAppHeight(context)).toInt()
        }

        override fun getPopupAnimator(): PopupAnimator? {
            return super.getPopupAnimator()
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_select
        }
    }

}
