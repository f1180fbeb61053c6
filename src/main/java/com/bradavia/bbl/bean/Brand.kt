/*
 * Brand tag with a selection flag. The empty constructor leaves it unchecked with blank strings.
 */
package com.bradavia.bbl.bean

class Brand {
    var brandNo: String = ""
    var brandName: String = ""
    var isChecked = false   //是否被选中的标签
    constructor(){}
    constructor(brandNo: String, brandName: String,isChecked: Boolean) {
        this.brandName = brandName
        this.brandNo = brandNo
        this.isChecked=isChecked;
    }
}
