/*
 * Represents a first-level goods category as an expandable tree node whose children are the
 * entries held in goodsClsSecondList.
 */
package com.bradavia.bbl.bean

import node.ExpandableTreeNode
import node.TreeNode
import java.util.ArrayList

/**
 * 一级分类
 */
class GoodsClsFirst : ExpandableTreeNode() {
    var sort: Int = 0//排序
    var clsNo: String = ""//类目编码
    var clsName: String = ""//类目名称
    var minDeliveryMomey: String = ""//最小起送金额
    var supplierName: String = ""//货商名称
    var supplierNo: String = ""//货商编号
    var customDescription: String = ""//自定义描述
    var isDisPlay: String = ""//是否显示
    var itemClsname: String = ""//小程序分类名称
    var itemClsno: String = ""//小程序分类编码
    var sortNo: String = ""//逻辑排序
    var goodsClsSecondList: MutableList<TreeNode> = ArrayList()

    /**
     * The list already has type MutableList<TreeNode>, so the cast returns that same list object,
     * and changes made through childNode change goodsClsSecondList.
     */
    override val childNode: MutableList<TreeNode>?
        get() = goodsClsSecondList as? MutableList<TreeNode> ?: goodsClsSecondList.toMutableList()


}
