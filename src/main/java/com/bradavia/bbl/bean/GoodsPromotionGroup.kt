package com.bradavia.bbl.bean

/**
 * 一个货源下面的活动的所有商品
 */
class GoodsPromotionGroup {
    //一个货源下面可能有多个活动 如 会员促销单 和普通促销单
    //所以一个货源号会有多个促销单号，存在一个购物车中
    var promotionSheetNo = ""//促销单号
    var sourceType = ""//货源类型
    var sourceNo = ""//货源号
    /**
     * This list starts empty; goods are added after the group is built.
     */
    var goodsList = mutableListOf<Goods>()//商品列表


}
