/*
 * An open class with two methods, one taking a RecyclerView and one taking a BaseViewHolder.
 */
package app.recycler

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.viewholder.BaseViewHolder

open class RecyclerViewHelper {

    fun setupRecyclerView(recyclerView: RecyclerView) {
        throw NullPointerException()
    }

    fun bindViewHolder(holder: BaseViewHolder) {
        throw NullPointerException()
    }
}
