/*
 * Passing noticeB first to compareValues reverses noticeTime's natural order, so null noticeTime
 * values sort after all others.
 */
package app.notice

import com.bradavia.bbl.bean.Notice

/**
 * 根据通知（Notice）对象的时间进行降序排序的比较器
 *
 * 规则：从新到旧日期排序
 */
class NoticeTimeComparator : java.util.Comparator<Notice> {
    override fun compare(noticeA: Notice?, noticeB: Notice?): Int {
        return compareValues(
            noticeB!!.noticeTime,
            noticeA!!.noticeTime
        )
    }
}
