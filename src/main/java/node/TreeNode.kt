package node

import com.chad.library.adapter.base.entity.node.BaseNode

/** A node of a tree list: BaseRecyclerViewAdapterHelper's BaseNode. */
typealias TreeNode = BaseNode
