/*
 * Shows a two-column grid of goods loaded by GoodsListPresenter, with a cart bar that totals
 * quantity and money for the current branch. initData draws the totals, builds the adapter with a
 * loading placeholder and a footer line, then asks the presenter for items, which come back
 * through showGoodsList. The adapter calls back through GoodsImageCallback, both to animate a
 * picture toward the cart button and to recompute the totals from AppState.
 */
package com.bradavia.bbl.mvp.home.ofen

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import app.goods.category.CartFlyAnimator
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import app.common.CollectionUtils
import app.common.NumberFormatter
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_home_public.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import kotlinx.android.synthetic.main.layout_loading.view.*
import app.goods.list.GoodsListPresenter
import app.goods.list.GoodsListView
import app.goods.promo.GoodsImageCallback
import app.goods.promo.PromotionHelper
import app.session.AppState
import ui.RecyclerLayouts

class OfenBuyAct : BaseMvpActivity<GoodsListView, GoodsListPresenter>(), GoodsListView, GoodsImageCallback {

    /**
     * Assigned in initData; showGoodsList and onRestart use it, so they rely on initData having
     * run first.
     */
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>

    override fun getLayoutId(): Int { return R.layout.act_home_public }

    override fun createPresenter(): GoodsListPresenter { return GoodsListPresenter(this) }

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "常购商品"
        initListeners()
        onImageReset()

        val appState = AppState
        // The watermark gets the branch number only when currentAddress equals "1"; otherwise it
        // keeps what the layout gives it.
        if (appState.currentAddress == "1")
        {
            wmv.setMarkText(appState.admin.branchNo)
        }

        //设置网格布局
        RecyclerLayouts.setGridBase(activity, rcv, 2)
        RecyclerLayouts.setItemDecoration(rcv, 10, 10, 10, 10)

        //商品适配器
        goodsAdapter = GoodsAdapter.createGoodsAdapter(activity, 2, this)
        // This loading view stays as the empty view until showGoodsList either fills the list or
        // replaces it with the empty-data view.
        goodsAdapter.setEmptyView(createLoadingView())
        val bottomView = LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.addFooterView(bottomView)
        rcv.adapter = goodsAdapter

        //加载商品
        presenter.loadItems(false)
    }

    override fun showLoading () { bShowLoading("正在加载...") }
    override fun hideLoading () { bHideLoading() }

    override fun showGoodsList(goodsList: List<Goods>) {
        // The refresh spinner is stopped for every response, empty or not.
        refreshLayout.finishRefresh()
        if (CollectionUtils.isListEmpty(goodsList)) {
            goodsAdapter.setEmptyView(createEmptyView())
        }
        else {
            goodsAdapter.setList(goodsList)
        }
    }

    override fun onImageAttached(iv_pic: ImageView) {
        CartFlyAnimator.startFly(activity, iv_pic, rl_content, tv_toCart)
    }

    override fun onImageReset() {

        //更新购物车数量和金额
        val appState = AppState
        // Totals come from the shared cart map entry for dbBranchNo; a missing or empty list shows
        // 0 and 0.0.
        val haveList = appState.goodsByCategory[appState.admin.dbBranchNo]
        if (!CollectionUtils.isListEmpty(haveList)) {

            //商品总数量
            var totalCount = 0.0
            for (goods in haveList!!) {
                totalCount += goods.count
            }
            // toInt truncates: counts 2.0, 0.0 and 1.5 total 3.5 and show as 3.
            tv_count.text = totalCount.toInt().toString()

            //数量大于0的商品
            val noPromos: MutableList<Goods> = ArrayList()
            // Only positive counts enter the money total, although every count went into the
            // quantity above.
            for (goods in haveList) {
                if (goods.count > 0.0) {
                    noPromos.add(goods)
                }
            }

            //商品总金额
            var totalMoney = 0.0
            for (goods in noPromos) {
                // Each item adds its PromotionHelper price times its count; prices 3.0 and 10.0
                // with counts 2.0 and 1.5 give 21.0.
                totalMoney += NumberFormatter.multiplyDouble(PromotionHelper.calcPrice(goods), goods.count)
            }
            tv_money.text = NumberFormatter.formatDouble(totalMoney)
        }
        else {
            tv_count.text = "0"
            tv_money.text = "0.0"
        }
    }

    //初始化监听器
    fun initListeners() {
        iv_back.setOnClickListener { onBackClick() }
        refreshLayout.setOnRefreshListener { onRefresh() }
        tv_toCart.setOnClickListener { onToCartClick() }
    }

    @SuppressLint("InflateParams")
    fun createLoadingView(msg: String = "正在加载..."): View {
        // Inflating against rcv with attachToRoot false gives the view RecyclerView layout params
        // without adding it to rcv.
        val loadingView = getLayoutInflater().inflate(R.layout.layout_loading, rcv, false)
        loadingView.tv_loading.text = msg
        // The empty listener makes the placeholder consume taps.
        loadingView.setOnClickListener { }
        return loadingView
    }

    @SuppressLint("InflateParams")
    fun createEmptyView(msg: String = "没有数据..."): View {
        val emptyView = getLayoutInflater().inflate(R.layout.layout_empty, rcv, false)
        emptyView.tv_notData.text = msg
        emptyView.setOnClickListener { }
        return emptyView
    }

    @SuppressLint("SetTextI18n")
    override fun onDestroy() {
        // After super.onDestroy, "count_cart" is posted on the default EventBus for its
        // subscribers.
        super.onDestroy()

        //刷新购物车
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        // Redraws items and totals, since the cart in AppState may have changed while this screen
        // was stopped.
        goodsAdapter.notifyDataSetChanged()
        onImageReset()
    }

    //事件监听
    private fun onBackClick() { finish() }
    private fun onRefresh() { presenter.loadItems(true) }
    private fun onToCartClick() {
        // Closes this screen, then posts "to_cart" on the default EventBus.
        finish()
        EventBus.getDefault().post("to_cart")
    }
}
