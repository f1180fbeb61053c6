/*
 * Attached popup that lists brands in a three-column grid for multi-select and returns the chosen
 * brand numbers through ICheckBrand. Reset clears isChecked on every brand and redraws the grid.
 * Confirm collects the checked brands into brandNos, passes them on as a comma-separated string
 * and closes the popup. Selection is stored on the Brand objects, so reopening with the same list
 * shows the earlier choices.
 */
package com.bradavia.bbl.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lxj.xpopup.core.AttachPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Brand
import ui.RecyclerLayouts
import adapter.QuickAdapter

@SuppressLint("ViewConstructor")
class BrandPopup(context: Context, var brandList: List<Brand>, var iCheckBrand: ICheckBrand) : AttachPopupView(context) {
    override fun onCreate() {
        super.onCreate()

        // The adapter is created once here and kept, because the reset listener must refresh it.
        val brandAdapter=findViewCached<RecyclerView>(R.id.rcv_brand).let {
            setupAdapter(it)
        }

        findViewCached<TextView>(R.id.tv_reset).setOnClickListener {
            for (brand in brandList){
                brand.isChecked=false
            }
            brandNos.setLength(0)
            brandAdapter.notifyDataSetChanged()
        }

        findViewCached<TextView>(R.id.tv_sure).setOnClickListener {
            brandNos.setLength(0)
            for (brand in brandList){
                if (brand.isChecked){
                    brandNos.append(brand.brandNo + ",")
                }
            }
            // For checked brands with brandNo "A" and "B" the buffer holds "A,B,", and the
            // substring drops the trailing comma to give "A,B". With nothing checked this passes
            // an empty string.
            iCheckBrand.onBrandsChecked(if(brandNos.isEmpty()) "" else brandNos.substring(0,brandNos.length-1))
            dismiss()
        }
    }

    override fun onShow() {
        super.onShow()
    }

    override fun onDismiss() {
        super.onDismiss()
    }

    /**
     * The buffer is reused and is cleared before each use. Its initializer runs during
     * construction, so it exists before onCreate refers to it.
     */
    val brandNos = StringBuffer()

    /**
     * 数据适配器
     */
    fun setupAdapter(rcv_brand: RecyclerView): QuickAdapter<Brand, BaseViewHolder> {
        // Each TypedValue keeps the resolved resourceId of a theme attribute, and the adapter
        // turns that id into a color.
        val themeTextTV = TypedValue()
        context.theme.resolveAttribute(R.attr.themeText, themeTextTV, true)
        val baseThemeTV = TypedValue()
        context.theme.resolveAttribute(R.attr.baseTheme, baseThemeTV, true)
        val bgGrayTV = TypedValue()
        context.theme.resolveAttribute(R.attr.tv, bgGrayTV, true)

        // Three columns with a spacing of 10 on each side of every item.
        RecyclerLayouts.setGridBase(context,rcv_brand,3)
        RecyclerLayouts.setItemDecoration(rcv_brand,10,10,10,10)
        return BrandAdapter(themeTextTV,baseThemeTV,bgGrayTV,brandList).apply {
            rcv_brand.adapter=this
        }
    }

    override fun getMaxHeight(): Int {
        // For example, an app height of 2000 gives 1200.
        return (XPopupUtils.getAppHeight(context) * 0.6f).toInt()
    }

    override fun getPopupWidth(): Int {
        // For example, an app width of 1080 gives 756.
        return (XPopupUtils.getAppWidth(context) * 0.7f).toInt()
    }

    override fun getImplLayoutId(): Int =R.layout.popup_brand_screen

    private val viewCache = mutableMapOf<Int, View>()

    fun <T : View> findViewCached(id: Int): T {
        @Suppress("UNCHECKED_CAST")
        return (viewCache[id] ?: findViewById<T>(id)?.also { viewCache[id] = it }) as T
    }

    interface  ICheckBrand{
        fun onBrandsChecked(brands: String)
    }
}
