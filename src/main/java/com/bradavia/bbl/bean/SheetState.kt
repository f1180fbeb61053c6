/*
 * One status record for a sheet number; every field defaults to an empty string.
 */
package com.bradavia.bbl.bean

class SheetState {
    var id: String = ""
    var createDate: String = ""
    var modifyDate: String = ""
    var operDesc: String = ""
    var sheetNo: String = ""
    var status: String = ""
}
