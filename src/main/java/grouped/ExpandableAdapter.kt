package grouped

import android.content.Context
import android.view.ViewGroup
import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
import com.donkingliang.groupedadapter.holder.BaseViewHolder
import viewholder.GoodsViewHolder

/**
 * The cart's grouped list: the grouped-adapter stand-in with GoodsViewHolder rows, so the bind
 * methods get the goods row's setters.
 */
abstract class ExpandableAdapter(context: Context) : GroupedRecyclerViewAdapter(context) {

    /** Every group shows its header, and its footer where the subclass gives a footer layout. */
    override fun hasHeader(groupPosition: Int) = true

    override fun hasFooter(groupPosition: Int) = getFooterLayout(0) != 0

    override fun getFooterLayout(viewType: Int) = 0

    abstract fun onBindHeaderViewHolder(holder: GoodsViewHolder, groupPosition: Int)

    abstract fun onBindFooterViewHolder(holder: GoodsViewHolder, groupPosition: Int)

    abstract fun onBindChildViewHolder(holder: GoodsViewHolder, groupPosition: Int, childPosition: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
        GoodsViewHolder(super.onCreateViewHolder(parent, viewType).itemView)

    final override fun onBindHeaderViewHolder(holder: BaseViewHolder, groupPosition: Int) =
        onBindHeaderViewHolder(holder as GoodsViewHolder, groupPosition)

    final override fun onBindFooterViewHolder(holder: BaseViewHolder, groupPosition: Int) =
        onBindFooterViewHolder(holder as GoodsViewHolder, groupPosition)

    final override fun onBindChildViewHolder(holder: BaseViewHolder, groupPosition: Int, childPosition: Int) =
        onBindChildViewHolder(holder as GoodsViewHolder, groupPosition, childPosition)
}
