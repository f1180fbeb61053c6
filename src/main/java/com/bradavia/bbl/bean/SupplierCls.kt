/*
 * A plain mutable holder of six String properties, each empty by default, that does not implement
 * Serializable.
 */
package com.bradavia.bbl.bean

class SupplierCls {

     var createDate : String = ""
     var modifyDate : String = ""
     var isEnable : String = ""
     var memo : String = ""
     var supcustCls : String = ""
     var supcustName : String = ""
}
