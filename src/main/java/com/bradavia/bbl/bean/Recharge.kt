/*
 * Serializable record of one recharge: id, date strings, amounts as doubles and status text.
 */
package com.bradavia.bbl.bean

import java.io.Serializable

class Recharge : Serializable {
    /**
     * id : 150620460530782209
     * payAmt : 200
     * rechargeAmt : 200
     * dcBranchNo : 1024
     * status : 完成
     */

    var id = ""
    var createDate = ""
    var payAmt = 0.00
    var modifyDate = ""
    var rechargeAmt = 0.00
    var dcBranchNo = ""
    var status = ""
    /**
     * Selection state, false until set.
     */
    var isSelect = false
}
