package node

import com.chad.library.adapter.base.entity.node.BaseExpandNode

/** A node that opens and closes on its children: BaseRecyclerViewAdapterHelper's BaseExpandNode. */
typealias ExpandableTreeNode = BaseExpandNode
