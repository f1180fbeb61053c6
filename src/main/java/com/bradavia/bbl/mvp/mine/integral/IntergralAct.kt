/*
 * Shows the user's points total and a list of point-change records. initData first sets up the
 * header, the back button and the RecyclerView, with a loading view as the adapter's empty view.
 * Only then does it ask the presenter for the total and the records, which come back through
 * showIntegral and showIntegralFlows. The total is counted up from zero by a ValueAnimator whose
 * update listener writes each value into tv_intergral. The records either fill the adapter or
 * replace the loading view with an empty view.
 */
package com.bradavia.bbl.mvp.mine.integral

import android.animation.ValueAnimator
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.IntergralFlow
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import app.points.flow.IntergralFlowPresenter
import app.points.flow.IntergralFlowView
import kotlinx.android.synthetic.main.act_mine_intergral.*
import adapter.QuickAdapter
import app.util.DurationUtils
import ui.RecyclerLayouts
import app.common.CollectionUtils
import app.common.DateUtils

/**
 *  积分
 */
class IntergralAct : BaseMvpActivity<IntergralFlowView, IntergralFlowPresenter>(), IntergralFlowView {
    override fun getLayoutId(): Int {
        return R.layout.act_mine_intergral
    }

    override fun initData(savedInstanceState: Bundle?) {
        initStatusBar(true, R.color.white)
        tv_topTitle.text = "我的积分"
        bindClickListeners()
        initRecyclerView()

        // The RecyclerView and adapter are built before these requests because showIntegralFlows
        // dereferences adapter with !! and would throw if a result came back while it was still
        // null.
        presenter.loadIntegral()
        presenter.loadIntegralFlows()
    }

    override fun createPresenter(): IntergralFlowPresenter {
        return IntergralFlowPresenter(this)
    }


    override fun showIntegral(integral: Int) {
        // Animates the shown number from 0 up to the total, so for 250 the text steps through
        // rising integers until it reads 250; DurationUtils chooses the duration from the total
        // and 1000.
        val valueAnimator: ValueAnimator = ValueAnimator.ofInt(0, integral)
        valueAnimator.setDuration(DurationUtils.getDuration(integral, 1000))
        valueAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                this@IntergralAct.onAnimationUpdate(animation)
            }
        })
        valueAnimator.start()
    }

    override fun showIntegralFlows(intergralFlowList: List<IntergralFlow>) {
        if (CollectionUtils.isListEmpty(intergralFlowList)) {
            // For no records, the loading view set in initRecyclerView is swapped for the no-data
            // view, and the adapter's list is not touched.
            adapter!!.setEmptyView(createEmptyView())
        } else {
            adapter!!.setList(intergralFlowList)
        }
    }

    /**
     * Assigned once in initRecyclerView and read after that, which is why the callbacks use !!.
     */
    private var adapter: QuickAdapter<IntergralFlow, BaseViewHolder>? = null
    /**
     * Inflated against rcv_flow without attaching, so the adapter can place it as its empty view;
     * msg defaults to the no-data text and a tap goes to onEmptyClick.
     */
    private fun createEmptyView(msg: String? = "没有数据..."): View {
        val emptyView: View = layoutInflater.inflate(R.layout.layout_empty, rcv_flow, false)
        (emptyView.findViewById<View>(R.id.tv_notData) as TextView).text = msg
        emptyView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onEmptyClick(view)
            }
        })
        return emptyView
    }

    /**
     * Same pattern as createEmptyView but with the loading layout, shown until the first list
     * result arrives.
     */
    private fun createLoadingView(msg: String? = "正在加载..."): View {
        val emptyView: View = layoutInflater.inflate(R.layout.layout_loading, rcv_flow, false)
        (emptyView.findViewById<View>(R.id.tv_loading) as TextView).text = msg
        emptyView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onLoadingClick(view)
            }
        })
        return emptyView
    }

    private fun initRecyclerView() {
        ui.RecyclerLayouts.setBaseVertical(activity, rcv_flow)
        adapter = IntergralAdapter(ArrayList())
        adapter!!.setEmptyView(createLoadingView())
        rcv_flow.adapter = adapter
    }


    internal class IntergralAdapter(list: MutableList<IntergralFlow>?) :
        QuickAdapter<IntergralFlow, BaseViewHolder>(R.layout.item_mine_intergral, list) {
        /**
         * Binds one record row: a positive amount gets an explicit plus sign, so 5 shows as "+5",
         * while 0 and negatives use their plain string, so -3 shows as "-3".
         */
        override fun convert(holder: BaseViewHolder, item: IntergralFlow) {
            holder.setText(R.id.tv_operDes, item.operDes)
            holder.setText(R.id.tv_date, DateUtils.getBeforeDot(item.operDate))
            holder.setText(R.id.tv_count, if ((item.accNum > 0)) ("+" + item.accNum) else item.accNum.toString())
        }
    }


    private fun bindClickListeners() {
        iv_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onBackClick(view)
            }
        })
    }

    /**
     * Runs on each animation frame; animatedValue holds an Int here because the animator was built
     * with ofInt.
     */
    private fun onAnimationUpdate(it: ValueAnimator) {
        tv_intergral.text = it.animatedValue.toString()
    }


    private fun onBackClick(view: View) {
        finish()
    }

    /*----------------------------------------------监听区域------------------------------------------------------*/
    private fun onEmptyClick(view: View?) {
    }

    private fun onLoadingClick(view: View?) {
    }
}
