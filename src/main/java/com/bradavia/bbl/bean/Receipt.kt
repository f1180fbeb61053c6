/*
 * Serializable record of taxpayer details with a selection flag; every field defaults to empty or
 * false.
 */
package com.bradavia.bbl.bean

import java.io.Serializable

class Receipt : Serializable {
    var select = false
    var id = ""
    var taxNumber = ""
    var taxpayer = ""
    var ticketType= ""
    var yhSheetNo = ""
    var yhAmt = ""
    constructor()
    /**
     * Parameter order puts taxpayer before taxNumber; all other fields keep their defaults.
     */
    constructor(id: String, taxpayer: String, taxNumber: String) {
        this.id = id
        this.taxpayer = taxpayer
        this.taxNumber = taxNumber
    }
}
