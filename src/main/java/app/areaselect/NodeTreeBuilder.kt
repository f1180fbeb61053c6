/*
 * Turns a flat list of nodes into a tree by linking each pair that Node's parent or child test
 * matches. It then returns the nodes that report isRoot and empties the input list. Each node's
 * icon is set from its expand and leaf state.
 */
package app.areaselect

import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.select_area.Node

object NodeTreeBuilder {

    fun updateIcon(node: Node<*>) {
        if (!node.isLeaf) {
            if (node.isExpand) {
                node.icon = R.mipmap.collapse
            } else {
                node.icon = R.mipmap.expand
            }
        } else {
            // NodeTreeAdapter reads -1 as no icon and hides the icon view.
            node.icon = -1
        }
    }
    //建立树结构
    fun buildTree(nodeList: MutableList<Node<*>>): MutableList<Node<*>> {
        val rootList = mutableListOf<Node<*>>()
        //建立节点间的父子关系
        var node: Node<*>
        var n: Node<*>
        val nodeCount = nodeList.size
        for (i in 0 until nodeCount) {
            node = nodeList[i]
            for (j in i + 1 until nodeCount) {
                n = nodeList[j]
                // Each pair is compared once, i before j, so both directions are tested here.
                if (node.parent(n)) {
                    node.childrenList.add(n)
                    n.parent = node
                } else if (node.child(n)) {
                    n.childrenList.add(node)
                    node.parent = n
                }
            }
        }
        //根节点加入到rootList中
        for (i in 0 until nodeCount) {
            node = nodeList[i]
            if (node.isRoot) {
                rootList.add(node)
            }
            updateIcon(node)
        }
        nodeList.clear()
        return rootList
    }
}
