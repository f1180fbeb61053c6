/*
 * Holds one display record's dates, branch, salesman, amounts, templates and picture URLs.
 * Extending SimpleBannerInfo lets a record act as an XBanner slide, and Serializable lets it go
 * through Java serialization.
 */
package com.bradavia.bbl.bean

import com.stx.xhb.androidx.entity.SimpleBannerInfo
import java.io.Serializable

/**
 * 陈列数据模型
 */
class Exhibit : SimpleBannerInfo(), Serializable{
    var id: String = ""
    var createDate: String = ""
    var modifyDate: String = ""
    var startDate: String = ""
    var endDate: String = ""
    var realStartDate: String = ""
    var realEndDate: String = ""
    var branchNo: String = ""
    var branchTel: String = ""
    var dcBranchNo: String = ""
    var branchLevel: String = ""
    var salesmanNo: String = ""
    var exhibitMoney: Double = 0.0
    /**
     * getXBannerUrl returns this string as it stands, so XBanner loads it as the slide image.
     */
    var picUrls: String = ""
    var flowPicUrls: String = ""
    var exhibitLocation: String = ""
    var exhibitMateriel: String = ""
    var exhibitName: String = ""
    var exhibitNo: String = ""
    var exhibitTemplate: String = ""
    var picTemplate: String = ""
    var approveFlag: String = ""
    var appExhibitAmt:Double = 0.0
    var contractBranchNum:Double=0.0
    var planBranchNum:Double=0.0
    var memo: String = ""
    var addMemo: String = ""
    //适配XBanner
    override fun getXBannerUrl(): Any = picUrls

}
