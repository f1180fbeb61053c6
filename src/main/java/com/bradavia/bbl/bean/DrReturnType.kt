/*
 * Plain string holder for one DR type entry, with every field defaulting to an empty string.
 */
package com.bradavia.bbl.bean

/**
 * DR类型
 */
class DrReturnType {
    var id: String = ""
    var createDate: String = ""
    var modifyDate: String = ""
    var isDisplay: String = ""
    var keyCnValue: String = ""
    var keyId: String = ""
    var memo: String = ""
    var signId: String = ""
}
