package viewholder

import android.view.View
import com.donkingliang.groupedadapter.holder.BaseViewHolder

/**
 * A row of a grouped goods list: the grouped adapter's holder with the setters the cart rows use.
 */
class GoodsViewHolder(itemView: View) : BaseViewHolder(itemView) {
    fun setVisibility(id: Int, visibility: Int) = setVisible(id, visibility)

    fun <T : View> getView(id: Int): T = get(id)

    fun setImage(id: Int, resId: Int) = setImageResource(id, resId)

    fun setColor(id: Int, color: Int) = setBackgroundColor(id, color)

    fun setBackgroundResource(id: Int, resId: Int) = setBackgroundRes(id, resId)
}
