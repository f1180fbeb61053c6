/*
 * LitePal-stored cart selection. setValues copies item number, source number and source type from
 * a Goods.
 */
package com.bradavia.bbl.bean

import org.litepal.crud.LitePalSupport

class CartSelect : LitePalSupport(){
    var itemNo=""
    var sourceNo=""
    var sourceType=""
    fun setValues(goods: Goods){
        itemNo=goods.itemNo
        sourceNo=goods.sourceNo
        sourceType=goods.sourceType
    }
}
