/*
 * Supplier data is held in a plain mutable bean with Java serialization. Every property has a
 * default of 0.0 or an empty string, so none of them starts out null.
 */
package com.bradavia.bbl.bean

import java.io.Serializable

/**
 * Implementing Serializable lets Java object serialization write whole instances, so any new
 * property has to be serializable too. Double and String both are.
 */
class Supplier : Serializable {

 /**
  * The two Double properties start at 0.0. Code that reads them cannot tell a value that was never
  * set from a real zero.
  */
 var minDeliveryMomey : Double = 0.0
 var sortNum : Double = 0.0
 /**
  * The String properties have no validation or formatting, so an empty string is the only built-in
  * marker for "not set".
  */
 var supcustName : String = ""
 var itemClsName : String = ""
 var supcustNo : String = "" //供应商代码
 var supTel : String = ""
 var picUrl : String = ""
 var isSupplier : String = ""
 var attachInfo : String = ""
 var customDescription : String = ""
 var validateStock : String = ""
 var id : String = ""
 var createDate : String = ""
 var modifyDate : String = ""
 var address : String = ""
 var businessLicenseNo : String = "" //营业执照编码
 var dcBranchNo : String = "" //帐套号
 var email : String = ""
 var fax : String = "" //传真
 var landLineNo : String = ""
 var legalMan : String = ""
 var linkMan : String = ""
 var managementType : String = ""
 var mnemonicCode : String = "" //助记码
 var organizationCode : String = ""
 var password : String = ""
 var regionNo : String = ""
 var registerAddr : String = ""
 var status : String = ""
 var supplierName : String = ""
 var supplierNo : String = ""
 var supplierTel : String = "" //电话
 var supplyToCustomer : String = ""
 var yeePayAccountNo : String = ""
 var zipCode : String = "" //邮编
 var distributionAddress : String = "" //配送地址
}
