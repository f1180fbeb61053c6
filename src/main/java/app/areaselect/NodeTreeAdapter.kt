/*
 * Shows a tree of Node objects in a list by keeping only the visible nodes, in display order, in
 * the nodes list. Tapping a row that has children calls toggleNode, which inserts or removes that
 * node's children directly after it. Tapping a row without children goes to OnNodeClickListener
 * instead. Rows are indented by node level.
 */
package app.areaselect

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.select_area.Node

class NodeTreeAdapter(
    var context: Context, private var nodes: MutableList<Node<*>>,var listener: OnNodeClickListener
) : BaseAdapter() {

    /**
     * This is ten density-independent pixels rounded to whole pixels: at density 2.0 it is 20, so
     * a level-2 row gets 40 px of left padding and 20 px on the other sides.
     */
    private val indentPx = (10 * context.resources.displayMetrics.density + 0.5f).toInt()

    interface OnNodeClickListener {
        fun onNodeClick(node: Node<*>)
    }

    /**
     * Marks node collapsed and removes all of its visible descendants, which sit directly after
     * position. Each removal is at position + 1 because removing a row shifts the next descendant
     * into that slot.
     */
    private fun collapseNode(node: Node<*>, position: Int) {
        node.setIsExpand(false)
        val children: MutableList<*> = node.childrenList
        val childrenCount = children.size
        for (i in 0 until childrenCount) {
            val n = children[i] as Node<*>
            //如果节点是展开的，递归折叠
            if (n.isExpand) {
                collapseNode(n, position + 1)
            }
            //从nodes中移除子节点
            val deletePosition = position + 1
            nodes.removeAt(deletePosition)
        }
    }

    /**
     * Example: A, B, D, C are visible, A holds B and C, and the expanded B holds D. Toggling 0
     * collapses B, which removes D, then removes B and C, leaving only A. Expanding inserts only
     * direct children, and any expanded descendant was marked collapsed, so those rows reappear
     * collapsed.
     */
    fun toggleNode(position: Int) {
        val node = nodes[position]
        if (!node.isLeaf) {
            val isExpand = node.isExpand
            if (isExpand) {
                //折叠节点
                val children: MutableList<*> = node.childrenList
                val childrenCount = children.size
                for (i in 0 until childrenCount) {
                    val n = children[i] as Node<*>
                    //如果节点是展开的调用递归折叠
                    if (n.isExpand) {
                        collapseNode(n, position + 1)
                    }
                    val deletePosition = position + 1
                    nodes.removeAt(deletePosition)
                }
            } else {
                //add after
                //展开节点
                nodes.addAll(position + 1, node.childrenList)
            }
            node.setIsExpand(!isExpand)
            notifyDataSetChanged()
        }
    }

    override fun getCount(): Int {
        return nodes.size
    }

    override fun getItem(position: Int): Any {
        return nodes[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they shift whenever toggleNode inserts or removes rows.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        val convertView1: View
        val holder: ViewHolder
        // A recycled row is reused with its cached ViewHolder, which avoids inflating the layout
        // and looking up its views again.
        if (convertView == null) {
            convertView1 = LayoutInflater.from(context)
                .inflate(R.layout.item_login_register_area, null)
            holder = ViewHolder()
            holder.iconView = convertView1.findViewById(R.id.id_treeNode_icon)
            holder.labelView = convertView1.findViewById(R.id.id_treenode_label)
            convertView1.tag = holder
        } else {
            convertView1 = convertView
            holder = convertView.tag as ViewHolder
        }
        val node = nodes[position]
        holder.labelView!!.text = node.getLabel()
        if (node.icon == -1) {
            // INVISIBLE keeps the icon's space in the row, whereas GONE would remove it.
            holder.iconView!!.visibility = View.INVISIBLE
        } else {
            holder.iconView!!.visibility = View.VISIBLE
            holder.iconView!!.setImageResource(node.icon)
        }
        val padding = node.getLevel() * indentPx
        convertView1.setPadding(padding, indentPx, indentPx, indentPx)
        convertView1.setOnClickListener {
            // This check uses the child count, while toggleNode checks isLeaf; a node with no
            // children only ever reaches the listener.
            if (node.childrenList.size > 0) {
                toggleNode(position)
            } else {
                listener.onNodeClick(node)
            }
        }
        return convertView1
    }

    internal class ViewHolder {
        var iconView: ImageView? = null
        var labelView: TextView? = null
    }
}
