/*
 * Shows a bottom sheet that lists strings under a title and reports the tapped string and its
 * position to the ISelectStr given at construction. showSelect turns off touch-outside, back-press
 * and drag dismissal, so the user can close the sheet only with the close icon or by tapping a
 * row. MyBottomPopupView fills in the title and list in onCreate. A row click dismisses the sheet
 * and then calls onSelected.
 */
package com.bradavia.bbl.dialog

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.BottomPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import popup.XPopupHelper
import ui.RecyclerLayouts
import adapter.QuickAdapter

class SelectBottomPopup(var activity: RxAppCompatActivity, var iSelectStr: ISelectStr) {

    interface ISelectStr {
        /**
         * position is the holder's adapterPosition at click time, so it matches the item's index
         * in textList only while the row is still bound.
         */
        fun onSelected(target: String, position: Int)
    }

    fun showSelect(title: String, strList: List<String>): BasePopupView {
        return XPopupHelper.Builder(activity)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .enableDrag(false)
            .asCustom(MyBottomPopupView(title, strList))
            .show()
    }

    /**
     * An inner class, so it uses the outer activity as its context and reports to the outer
     * iSelectStr.
     */
    inner class MyBottomPopupView(var title: String, var textList: List<String>) :
        BottomPopupView(activity) {

        override fun getImplLayoutId(): Int {
            return R.layout.popup_select_bottom
        }

        override fun onCreate() {
            findViewById<TextView>(R.id.tvTitle).text = title
            findViewById<ImageView>(R.id.ivClose).setOnClickListener { v: View? ->
                onCloseClick(
                    v
                )
            }

            RecyclerLayouts.setBaseVertical(activity, findViewById(R.id.rcv))
            // A new adapter over textList is built each time onCreate runs. convert binds a row's
            // text and its click listener together, so a recycled row's listener always carries
            // the item it now shows.
            findViewById<RecyclerView>(R.id.rcv).adapter = object :
                QuickAdapter<String, BaseViewHolder>(R.layout.popup_item_select_bottom, textList) {

                override fun convert(holder: BaseViewHolder, item: String) {
                    holder.setText(R.id.tvContent, item)
                    holder.getView<LinearLayout>(R.id.llItem).setOnClickListener {
                        this@MyBottomPopupView.dismiss()
                        // dismiss() is requested before the callback, so the caller receives the
                        // selection while the sheet is closing.
                        iSelectStr.onSelected(
                            item, holder.adapterPosition
                        )
                    }
                }
            }
        }

        override fun getMaxHeight(): Int {
            // Caps the height at 60% of XPopupUtils.getAppHeight(context), e.g. 2000 gives 1200; toInt drops
            // the fraction.
            return (XPopupUtils.getAppHeight(context) * 0.6).toInt()
        }

        fun onCloseClick(v: View?) {
            dismiss()
        }
    }
}
