package app.footer

import android.view.View
import android.view.ViewGroup
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * 上拉加载、重试时，显示的 footer 样式，创建一个 View，用以替换掉 footer 样式
 */
abstract class LoadMoreAdapter {
    /**
     * Builds the footer view once; convert then updates it for each load-more status.
     */
    abstract fun createView(parent: ViewGroup): View
    /** 按加载状态设置 footer 显示 */
    abstract fun convert(holder: BaseViewHolder?, position: Int, status: LoadMoreStatus)
}
