package com.bradavia.bbl.bean

/**
 * A popup shown on the home page: its picture, its kind (popupType) and the coupon batch it gives.
 */
class PopupHome {
    var picUrl: String = ""
    var popupType: String = ""
    var batchNo: String = ""
}
