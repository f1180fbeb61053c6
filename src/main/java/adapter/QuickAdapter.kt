package adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The app's list adapter: BaseRecyclerViewAdapterHelper's BaseQuickAdapter with one row layout,
 * over the caller's list (kept as it is when it can be changed in place).
 */
abstract class QuickAdapter<T, VH : BaseViewHolder>(layoutResId: Int, data: List<T>? = null) :
    BaseQuickAdapter<T, VH>(layoutResId, data as? MutableList<T> ?: data?.toMutableList())
