package com.bradavia.bbl.bean

/**
 * A notice to the branch. state "1" marks it read.
 */
class Notice {
    var noticeNo: String = ""
    var title: String = ""
    var content: String = ""
    var noticeTime: String? = null
    var noticeType: String = ""
    var state: String = ""
}
