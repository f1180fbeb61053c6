package app.cart3

import android.view.View
import android.widget.ImageView
import com.bradavia.bbl.bean.Goods
import com.donkingliang.groupedadapter.holder.BaseViewHolder

/**
 * A tap on a cart row's select area: toggles the goods' selection through the adapter.
 */
class ItemSelectListener(
    private val goods: Goods,
    private val holder: BaseViewHolder,
    private val ivSelect: ImageView?,
    private val adapter: CartAdapter,
    private val groupPos: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        CartAdapter.toggleItemSelectedFromHolder(goods, holder, ivSelect, adapter, groupPos, v)
    }
}
