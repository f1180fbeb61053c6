/*
 * Second-level goods category that sits as a leaf in the category tree.
 */
package com.bradavia.bbl.bean

import node.TreeNode
import java.util.ArrayList

/**
 * 二级分类
 */
class GoodsClsSecond : TreeNode() {
    var clsNo: String = ""//类目编码
    var clsName: String = ""//类目名称
    val supplierNo: String = ""//货商编号
    val clsParent: String = ""//ParentID
    /**
     * Each read builds a new empty list, so the node has no children and anything added to it is
     * lost.
     */
    override val childNode: MutableList<TreeNode>?
        get() = ArrayList()
}
