/*
 * Callbacks NoticePresenter uses to toggle loading and show its notice list.
 */
package app.notice

import com.bradavia.bbl.bean.Notice

interface NoticeView {
    fun showLoading()

    fun hideLoading()

    fun showNotices(notices: List<Notice>)
}
