/*
 * Shows the favourited goods as a two-column grid, with a bar giving the total quantity and money
 * across goods in AppState. initData builds the adapter with a loading placeholder and a footer
 * line, then calls loadItemNos. The presenter answers through onGoodsLoaded, which is also the end
 * of every pull-to-refresh. onImageReset recomputes the bar from AppState.goodsByCategory for the
 * current branch; it runs at start and on restart, and the activity itself is passed to the
 * adapter as its GoodsImageCallback. Leaving the screen posts "count_cart" on EventBus.
 */
package com.bradavia.bbl.mvp.mine.collect

import com.chad.library.adapter.base.BaseQuickAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import app.common.CollectionUtils
import app.common.NumberFormatter
import app.goods.promo.GoodsImageCallback
import app.goods.promo.PromotionHelper
import app.session.AppState

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity

import goodslist2.GoodsListPresenter
import goodslist2.GoodsListView

import org.greenrobot.eventbus.EventBus

import kotlinx.android.synthetic.main.act_home_public.*

import ui.RecyclerLayouts


class CollectAct : BaseMvpActivity<GoodsListView, GoodsListPresenter>(), GoodsListView,GoodsImageCallback {

    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>

    override fun initData(arg: Bundle?) {
        tv_topTitle.setText( "收藏商品")
        initListeners()
        // This runs before the adapter exists, which is fine because onImageReset only touches
        // tv_count and tv_money.
        onImageReset()

        val activity: RxAppCompatActivity = this
        RecyclerLayouts.setGridBase(activity, rcv, 2)
        RecyclerLayouts.setItemDecoration(rcv, 10, 10, 10, 10)
        // Builds a grid adapter with two columns and passes this activity as its
        // GoodsImageCallback.
        goodsAdapter = GoodsAdapter.createGoodsAdapter(activity, 2,this)
        goodsAdapter.setEmptyView(createLoadingView())
        val footLineView: View = LayoutInflater.from(activity)
            .inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.addFooterView(footLineView)
        rcv.setAdapter(goodsAdapter)

        // 获取收藏
        presenter.loadItemNos()
    }

    /**
     * finishRefresh stops the pull-to-refresh indicator for both the first load and later
     * refreshes. On an empty result, setList clears rows left from a previous load before the
     * empty view replaces the placeholder.
     */
    override fun onGoodsLoaded(goodsList: List<Goods>?) {
        refreshLayout.finishRefresh()
        if (CollectionUtils.isListEmpty(goodsList)) {
            goodsAdapter.setList(goodsList)
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            goodsAdapter.setList(goodsList)
        }
    }

    private fun createEmptyView(text: String = "没有数据..."): View {
        val view = layoutInflater.inflate(R.layout.layout_empty, rcv, false)
        val tv_notData = view.findViewById<TextView>(R.id.tv_notData)
        tv_notData.text = text
        view.setOnClickListener { }
        return view
    }

    private fun createLoadingView(text: String = "正在加载..."): View {
        val view = layoutInflater.inflate(R.layout.layout_loading, rcv, false)
        val tv_loading = view.findViewById<TextView>(R.id.tv_loading)
        tv_loading.text = text
        view.setOnClickListener { }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted on every destroy, including after the cart button's "to_cart" post.
        EventBus.getDefault().post("count_cart");
    }

    /**
     * On returning, rows are rebound and the totals recomputed, since the counts held in AppState
     * may have changed elsewhere.
     */
    override fun onRestart() {
        super.onRestart()
        goodsAdapter.notifyDataSetChanged()
        onImageReset()
    }

    override fun createPresenter(): GoodsListPresenter {
        return GoodsListPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_home_public
    }

    /**
     * The count is the sum of every item's count truncated to Int. The money is the sum of
     * calcPrice × count over items with count > 0. For example, A with count 2 at price 3.5 and B
     * with count 0 give "2" and formatDouble(7.0). No goods list gives "0" and "0.0".
     */
    override fun onImageReset() {
        var donorsList =
            AppState.goodsByCategory[AppState.admin.dbBranchNo] as List<Goods>?
        if (!CollectionUtils.isListEmpty(donorsList)) {
            tv_count.setText(donorsList!!.sumOf { it.count }.toInt().toString())
            val hasCountList: MutableList<Goods> = ArrayList()
            for (goods: Goods in donorsList) {
                if (goods.count > 0) {
                    hasCountList.add(goods)
                }
            }
            tv_money.setText(
                NumberFormatter.formatDouble(
                    hasCountList.sumOf {
                        NumberFormatter.multiplyDouble(
                            PromotionHelper.calcPrice(it), it.count
                        )
                    })
            )
        } else {
            tv_count.setText("0")
            tv_money.setText("0.0")
        }
    }

    /**
     * Nothing happens when the adapter attaches an image.
     */
    override fun onImageAttached(iv_pic: ImageView) {

    }

    private fun initListeners() {
        iv_back.setOnClickListener { finish() }
        // A refresh reloads the item numbers, and onGoodsLoaded then ends the refresh.
        refreshLayout.setOnRefreshListener { presenter.loadItemNos() }
        tv_toCart.setOnClickListener {
            // Finishes this screen and posts "to_cart" for the screen that handles that event.
            finish()
            EventBus.getDefault().post("to_cart");
        }
    }

}
