/*
 * Shows a two-column grid of goods from the presenter, with pull-to-refresh and a bottom bar that
 * shows the cart item count and total price. initData builds the grid and adapter with a loading
 * placeholder and a footer, then asks the presenter for goods. The presenter answers through
 * showGoods, which ends the refresh and shows the empty view when nothing came back. The cart
 * totals are read from AppState for the current branch and recomputed on start and on restart.
 */
package com.bradavia.bbl.mvp.home.special

import com.chad.library.adapter.base.BaseQuickAdapter
import org.greenrobot.eventbus.EventBus
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import app.goods.GoodsPresenter2
import app.goods.GoodsView
import app.goods.promo.GoodsImageCallback
import app.goods.promo.PromotionHelper
import app.session.AppState
import app.common.CollectionUtils
import app.common.NumberFormatter
import ui.RecyclerLayouts
import kotlinx.android.synthetic.main.act_home_public.*

class SpecialAct : BaseMvpActivity<GoodsView, GoodsPresenter2>(), GoodsView, GoodsImageCallback{

    // Assigned only in initData, so showGoods and onRestart depend on initData having run first.
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>


    override fun getLayoutId(): Int =
            R.layout.act_home_public

    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "首单特价"
        initListeners()
        // Fills the cart bar from existing cart state before any goods load.
        onImageReset()
        if (AppState.currentAddress == "1")
            wmv.setMarkText(AppState.admin.branchNo)

        RecyclerLayouts.setGridBase(activity, rcv, 2)
        RecyclerLayouts.setItemDecoration(rcv, 10, 10, 10, 10)

        // This activity is passed to the adapter as its GoodsImageCallback.
        goodsAdapter = GoodsAdapter.createGoodsAdapter(activity, 2, this)

        // The loading placeholder stays until showGoods either fills the list or swaps in the
        // empty view.
        goodsAdapter.setEmptyView(createLoadingView())

        goodsAdapter.addFooterView(LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line, null))

        rcv.adapter = goodsAdapter

        // The first load passes false; pull-to-refresh passes true.
        presenter.loadGoods(false)
    }

    override fun hideLoading() {
        bHideLoading()
    }

    override fun showLoading() {
        bShowLoading("正在加载...")
    }

    override fun showGoods(goodsList: MutableList<Goods>) {
        refreshLayout.finishRefresh()

        if (CollectionUtils.isListEmpty(goodsList)) {
            goodsAdapter.setEmptyView(createEmptyView())
            // Clearing the list makes the adapter show the empty view set just above.
            goodsAdapter.setList(null)
        } else
            goodsAdapter.setList(goodsList)
    }


    fun createEmptyView(string: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv, false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = string
        emptyView.setOnClickListener { }
        return emptyView
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        // Redraws the items and totals on return, since cart counts in AppState may have changed
        // while away.
        goodsAdapter.notifyDataSetChanged()
        onImageReset()
    }


    fun createLoadingView(string: String = "正在加载..."): View {
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, rcv, false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = string
        loadingView.setOnClickListener { }
        return loadingView
    }

    override fun createPresenter() = GoodsPresenter2(this)

    // Refreshes the cart item count and total price shown at the bottom
    override fun onImageReset() {
        // A missing branch key gives null, which is treated like an empty list.
        val goodsList = AppState.goodsByCategory[AppState.admin.dbBranchNo] as List<Goods>?

        if (CollectionUtils.isListEmpty(goodsList)) {
            tv_count.text = "0"
            tv_money.text = "0.0"
        }else{
            // Counts of 2.0, 0 and 1.0 sum to 3.0 and show as "3"; the price total skips items
            // with zero count.
            tv_count.text = goodsList!!.sumOf { it.count }.toInt().toString()
            tv_money.text = NumberFormatter.formatDouble(goodsList.filter { d -> d.count > 0 }.sumOf { NumberFormatter.multiplyDouble(PromotionHelper.calcPrice(it), it.count) })
        }
    }

    override fun onImageAttached(iv_pic: ImageView) {

    }

    fun initListeners(){
        iv_back.setOnClickListener {
            finish()
        }

        refreshLayout.setOnRefreshListener { presenter.loadGoods(true) }

        // Closes this screen, then posts "to_cart" for whichever subscriber handles showing the
        // cart.
        tv_toCart.setOnClickListener {
            finish()
            EventBus.getDefault().post("to_cart")
        }
    }

}
