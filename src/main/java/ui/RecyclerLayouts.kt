/*
 * Gives a RecyclerView a vertical, horizontal or grid layout manager together with the default
 * item animator, and adds spacing decorations. The linear helpers return the manager they attach,
 * so callers can adjust it later. The grid helper returns nothing.
 */
package ui

import android.annotation.SuppressLint
import android.content.Context
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

object RecyclerLayouts {

    /**
     * 设置默认的垂直列表布局
     * @param mContext   上下文
     * @param recyclerView 列表
     */
    @SuppressLint("WrongConstant")
    fun setBaseVertical(mContext: Context, recyclerView: RecyclerView): LinearLayoutManager {
        val layoutManager = LinearLayoutManager(mContext)
        // 1 is LinearLayoutManager.VERTICAL, which is already the default; the raw literal is why
        // the WrongConstant lint check is suppressed.
        layoutManager.orientation = 1
        // Assigning a fresh DefaultItemAnimator replaces any animator set earlier on this view.
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.layoutManager = layoutManager
        return layoutManager
    }

    /**
     * 设置默认的的grid布局
     * @param mContext 上下文
     * @param recyclerView 列表
     * @param spanCount    列数
     */
    fun setGridBase(mContext: Context, recyclerView: RecyclerView, spanCount: Int) {
        // spanCount is the number of columns; GridLayoutManager rejects values below 1.
        val gridLayoutManager = GridLayoutManager(mContext, spanCount)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.layoutManager = gridLayoutManager
    }

    /**
     * 设置默认水平布局
     * @param mContext 上下文
     * @param recyclerView 列表
     */
    @SuppressLint("WrongConstant")
    fun setHorizontalBase(mContext: Context, recyclerView: RecyclerView): LinearLayoutManager {
        val layoutManager = LinearLayoutManager(mContext)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.layoutManager = layoutManager
        return layoutManager
    }

    fun setItemDecoration(recyclerView: RecyclerView, left: Int, top: Int, right: Int, bottom: Int) {
        // Adds a decoration rather than replacing one, so calling this twice stacks the spacing.
        recyclerView.addItemDecoration(SpaceItemDecoration(left, top, right, bottom))
    }

}
