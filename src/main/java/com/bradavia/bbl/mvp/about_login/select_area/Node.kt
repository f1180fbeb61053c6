/*
 * Models one entry of a tree as an abstract serializable node that holds its parent, its children,
 * an expand flag and an icon that follows that flag. Subclasses supply the id, the parent id, the
 * label and the child and parent tests.
 */
package com.bradavia.bbl.mvp.about_login.select_area

import com.bradavia.bbl.R
import java.io.Serializable

abstract class Node<T> : Serializable {

    var isExpand :Boolean = false

    var icon :Int = 0

    var parent :Node<*>? = null

    var childrenList: MutableList<Node<*>> = mutableListOf()

    private var level :Int =-1;


    /**
     * Depth is counted by following parent links up to the root: a node without a parent is level
     * 1, its child is level 2 and a grandchild is level 3.
     */
    fun getLevel():Int {
        return if(level==-1) {
            (if (parent == null) 1 else 1 + parent!!.getLevel())
        }
        else{
            level;
        }
    }

    fun setIsExpand(isExpand: Boolean) {
        this.isExpand = isExpand
        icon = if (isExpand) R.mipmap.collapse else R.mipmap.expand
    }

    /**
     * 获取节点的id
     * @return 节点id
     */
    abstract fun getId(): T

    /**
     * 获取父节点的id
     * @return 父节点id
     */
    abstract fun getParentId(): T

    /**
     * 获取节点文字
     * @return 文字
     */
    abstract fun getLabel(): String

    /**
     * 是否是子节点
     * @param node0
     * @return 是返回true 否则false
     */
    abstract fun child(node0: Node<*>):Boolean;


    abstract fun parent(node0: Node<*>):Boolean;

    val isLeaf: Boolean
        /**
         * 没有子节点 返回true 否则 false
         */
        get() = childrenList.size == 0

    val isRoot: Boolean
        get() = parent == null

}
