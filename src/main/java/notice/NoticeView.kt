package notice

import com.bradavia.bbl.bean.Notice

/** What MainAct shows for its presenter. */
interface NoticeView {
    /** Unread notices to pop up, newest first. */
    fun showNotices(noticeList: List<Notice>)

    /** The cart in AppState.goodsByCategory changed: update the cart badge. */
    fun onGoodsUpdated()
}
