package com.bradavia.bbl.bean

/**
 * 根据货源分组的购物车
 */
class GoodsGroup {
    var startMoney = 0.0//起送金额
    var goodsType = ""//货源来源
    /**
     * This defaults to true, so a new group starts fully selected.
     */
    var isSelectedAll = true//是否全部选中
    var sourceNo = ""//货源编码
    var sourceName = ""//货源名称
    var goodsList = mutableListOf<Goods>()
}
