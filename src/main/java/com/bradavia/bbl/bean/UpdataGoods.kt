/*
 * Goods data is copied into a LitePal-backed record that can also be serialized. setValue fills
 * the record from a Goods object.
 */
package com.bradavia.bbl.bean

import java.io.Serializable

import org.litepal.crud.LitePalSupport

/**
 * Extending LitePalSupport gives instances LitePal's database save and query methods.
 */
class UpdataGoods :LitePalSupport(), Serializable{

   var realQty: Double = 0.0
   var origPrice: Double = 0.0
   var validPrice: Double = 0.0
   var itemNo: String = ""
   var sourceNo: String = ""
   var sourceType: String = ""
   var createDate: String = ""
   var currentPromotionNo: String = ""
   var specType: String = ""
   var parentItemNo: String = ""

   /**
    * Copies ten same-named values from goods, overwriting the current ones. Until it runs, the
    * record keeps its 0.0 or empty defaults.
    */
   fun setValue(goods: Goods){
      realQty = goods.realQty
      origPrice = goods.origPrice
      validPrice = goods.validPrice
      itemNo = goods.itemNo
      sourceNo = goods.sourceNo
      sourceType = goods.sourceType
      createDate = goods.createDate
      currentPromotionNo = goods.currentPromotionNo
      specType = goods.specType
      parentItemNo = goods.parentItemNo
   }
}
