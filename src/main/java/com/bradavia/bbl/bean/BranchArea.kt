/*
 * Store-area node for the Node tree. Its id, parent id and label come from the three class fields.
 */
package com.bradavia.bbl.bean

import com.bradavia.bbl.mvp.about_login.select_area.Node

/**
 * 门店区域
 */
class BranchArea : Node<String>() {
    var branchClsno = ""    //节点编号
    var branchClsparent = ""//父类编号
    var branchClsname = ""  //类别名称


    override fun getLabel(): String {
        return branchClsname
    }

    override fun getId(): String {
        return branchClsno
    }

    override fun getParentId(): String {
        return branchClsparent
    }

    /**
     * True when the given node is this node's parent, because its id equals branchClsparent.
     */
    override fun child(node: Node<*>): Boolean {
        return branchClsparent==node.getId()
    }

    /**
     * True when this node is the given node's parent.
     */
    override fun parent(node: Node<*>): Boolean {
        return branchClsno==node.getParentId()
    }
}
