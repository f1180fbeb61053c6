/*
 * Binds Brand items into grid cells and colors each label by the item's isChecked flag, using the
 * three theme-resolved TypedValues passed in. Checked items get themeText text on a baseTheme
 * background; unchecked items get baseTheme text on a bgGray background. A tap flips isChecked on
 * the Brand object itself and recolors that cell directly, without notifying the adapter. The flag
 * lives on the shared items, so whoever holds the list sees the selection.
 */
package com.bradavia.bbl.dialog

import android.util.TypedValue
import android.widget.LinearLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Brand
import compat.ResourceUtils
import adapter.QuickAdapter

class BrandAdapter(val themeTextTV: TypedValue, val baseThemeTV: TypedValue, val bgGrayTV: TypedValue, list: List<Brand>) : QuickAdapter<Brand, BaseViewHolder>(R.layout.item_goods_brand, list){
    override fun convert(holder: BaseViewHolder, item: Brand) {
        holder.setText(R.id.tv_brand,item.brandName)
        if (item.isChecked){
            holder.setTextColor(R.id.tv_brand,ResourceUtils.getColor(context,themeTextTV.resourceId))
            holder.setBackgroundColor(R.id.tv_brand,ResourceUtils.getColor(context,baseThemeTV.resourceId))
        }else{
            holder.setTextColor(R.id.tv_brand,ResourceUtils.getColor(context,baseThemeTV.resourceId))
            holder.setBackgroundColor(R.id.tv_brand,ResourceUtils.getColor(context,bgGrayTV.resourceId))
        }
        // The listener is set again at every bind so that it captures the item now bound; a
        // recycled holder does not keep acting on an old item.
        holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
            // The change is made on the Brand object, so it holds through rebinds and after the
            // adapter is gone.
            item.isChecked=!item.isChecked
            if (item.isChecked){
                holder.setTextColor(R.id.tv_brand,ResourceUtils.getColor(context,themeTextTV.resourceId))
                holder.setBackgroundColor(R.id.tv_brand,ResourceUtils.getColor(context,baseThemeTV.resourceId))
            }else{
                holder.setTextColor(R.id.tv_brand,ResourceUtils.getColor(context,baseThemeTV.resourceId))
                holder.setBackgroundColor(R.id.tv_brand,ResourceUtils.getColor(context,bgGrayTV.resourceId))
            }
        }
    }
}
