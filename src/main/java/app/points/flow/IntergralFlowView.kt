package app.points.flow

import com.bradavia.bbl.bean.IntergralFlow

/**
 * 积分流水视图回调接口
 */
interface IntergralFlowView {
    /** 展示积分流水列表 */
    fun showIntegralFlows(flowList: List<IntergralFlow>)
    /** 显示积分 */
    fun showIntegral(integral: Int)
}
