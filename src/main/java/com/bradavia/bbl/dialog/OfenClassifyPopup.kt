/*
 * Shows a narrow list of class names as an XPopup attach popup, meant to sit next to a view. The
 * current clsName is drawn in the theme's baseTheme colour and all others in the tvSSS colour.
 * Tapping a row passes its string to ICheck.onCheck and then dismisses. Both colours are resolved
 * from the theme once, in onCreate, and the adapter reuses them on every bind.
 */
package com.bradavia.bbl.dialog

import adapter.QuickAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import compat.ResourceUtils
import ui.RecyclerLayouts

@SuppressLint("ViewConstructor")
class OfenClassifyPopup(
    context: Context,
    var clsList: List<String>,
    var clsName: String,
    var iCheck: ICheck
) : AttachPopupView(context) {

    override fun getImplLayoutId(): Int {
        return R.layout.popup_ofen_classify
    }

    /**
     * A quarter of the app width, e.g. 1080 px gives 270 px.
     */
    override fun getPopupWidth(): Int {
        return (XPopupUtils.getAppWidth(context) * 0.25f).toInt()
    }

    /**
     * Caps height at 60% of the app height; a longer list scrolls.
     */
    protected override fun getMaxHeight(): Int {
        return (XPopupUtils.getAppHeight(context) * 0.6f).toInt()
    }

    override fun onCreate() {
        super.onCreate()

        // Theme attributes resolve to colour resource ids, which convert reads later through
        // ResourceUtils.getColor.
        val tvSSS = TypedValue()
        context.theme.resolveAttribute(R.attr.tvSSS, tvSSS, true)
        val baseTheme = TypedValue()
        context.theme.resolveAttribute(R.attr.baseTheme, baseTheme, true)

        RecyclerLayouts.setBaseVertical(context, findViewById<RecyclerView>(R.id.rcv))
        RecyclerLayouts.setItemDecoration(findViewById<RecyclerView>(R.id.rcv), 1, 1, 0, 0)

        val adapter = object : QuickAdapter<String, BaseViewHolder>(
            R.layout.item_popup_ofen_classify, clsList
        ) {
            override fun convert(holder: BaseViewHolder, item: String) {
                holder.setText(R.id.tv_clsName, item)
                // Matching is by exact string equality, so every entry equal to clsName is
                // highlighted.
                if (item == clsName) {
                    holder.setTextColor(R.id.tv_clsName,
                        ResourceUtils.getColor(context, baseTheme.resourceId))
                }else {
                    holder.setTextColor(R.id.tv_clsName,
                        ResourceUtils.getColor(context, tvSSS.resourceId))
                }

                val llItem = holder.getView<LinearLayout>(R.id.ll_item)

                // The listener is reset on every bind so it always refers to the item now bound to
                // this row. The callback runs before dismiss.
                llItem.setOnClickListener {
                    iCheck.onCheck(item)
                    dismiss()
                }
            }
        }

        findViewById<RecyclerView>(R.id.rcv).adapter = adapter
    }

    interface ICheck {
        fun onCheck(item: String)
    }

}
