/*
 * Screen that lists the goods whose item numbers arrive in the launching intent, in a two-column
 * grid, and shows the current branch's cart count and total. initData reads the bundle, wires
 * listeners, builds the adapter with a loading placeholder and asks ActivityPresenter for the
 * items, which answers through showGoods, showLoading and hideLoading. Cart figures come from
 * AppState in onImageReset, run at start and on each onRestart; initData must run first, since
 * goodsAdapter is lateinit.
 */
package com.bradavia.bbl.mvp.home.activity

import adapter.QuickAdapter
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
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils
import org.greenrobot.eventbus.EventBus
import app.goodslist.GoodsListView
import kotlinx.android.synthetic.main.act_home_public.*
import app.goods.promo.GoodsImageCallback
import app.goods.promo.PromotionHelper
import app.session.AppState
import ui.RecyclerLayouts

class ActivityAct : BaseMvpActivity<GoodsListView, ActivityPresenter>() , GoodsListView, GoodsImageCallback {
    lateinit var goodsAdapter: QuickAdapter<Goods, BaseViewHolder>


    fun createEmptyView(string: String = "没有数据..."): View{
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv, false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = string
        // An empty listener makes the placeholder clickable, so taps on it are consumed rather
        // than reaching views behind it.
        emptyView.setOnClickListener { }
        return emptyView
    }

    fun createLoadingView(string: String = "正在加载..."): View{
        val emptyView = layoutInflater.inflate(R.layout.layout_loading, rcv, false)
        emptyView.findViewById<TextView>(R.id.tv_loading).text = string
        emptyView.setOnClickListener { }
        return emptyView
    }

    override fun getLayoutId(): Int {
        return R.layout.act_home_public
    }

    override fun createPresenter(): ActivityPresenter {
        return ActivityPresenter(this)
    }

    var itemNos = ""
    override fun initData(savedInstanceState: Bundle?) {
        // The double-bang throws if the intent carries no "bundle" extra, so callers must supply
        // it.
        val bundle = intent.getBundleExtra("bundle")!!
        // Kept in a field so pull-to-refresh repeats the same search.
        itemNos = bundle.getString("data", "")
        // Falls back to the default title both when the key is missing and when it is present but
        // blank.
        tv_topTitle.text = bundle.getString("title", "活动商品").let {
            if (StringUtils.isBlank(it)){"活动商品"} else{it}
        }

        setListeners()
        onImageReset()

        if (AppState.currentAddress == "1") {
            wmv.setMarkText(AppState.admin.getBranchNo());
        }

        RecyclerLayouts.setGridBase(activity, rcv, spanCount = 2)
        RecyclerLayouts.setItemDecoration(rcv, 10, 10, 10, 10)

        goodsAdapter = GoodsAdapter.createGoodsAdapter(activity, 2, this)
        // Stays visible until the first result arrives; showGoods then swaps in the empty view or
        // the list.
        goodsAdapter.setEmptyView(createLoadingView())
        goodsAdapter.addFooterView(LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line, null))
        rcv.adapter = goodsAdapter

        // refresh is false here, so no loading dialog appears and the adapter's loading view
        // covers the first load.
        presenter.itemSearch(itemNos, false)
    }

    override fun showLoading() {
        bShowLoading("正在加载...")
    }

    override fun hideLoading() {
        bHideLoading()
    }

    override fun showGoods(goodsList: List<Goods>) {
        refreshLayout.finishRefresh()
        if (CollectionUtils.isListEmpty(goodsList)){
            goodsAdapter.setEmptyView(createEmptyView())
        } else{
            goodsAdapter.setList(goodsList)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().post("count_cart")
    }

    override fun onRestart() {
        super.onRestart()
        // Rebinds every item and recomputes the totals from AppState, so cart changes made while
        // away appear on return.
        goodsAdapter.notifyDataSetChanged()
        onImageReset()
    }

    // Shows the cart's item count and total amount for the current branch
    override fun onImageReset() {
        // Example: counts 2 and 1 at calculated prices 3.5 and 4.0 give count "3" and the
        // formatted 11.0; items with count 0 add nothing to either figure.
        val goodsList: List<Goods>? = AppState.goodsByCategory.get(
            AppState.admin.getDbBranchNo())
        if (!CollectionUtils.isListEmpty(goodsList)){
            tv_count.text = goodsList!!.sumOf { it.count }.toInt().toString()
            tv_money.text = NumberFormatter.formatDouble(
                goodsList.filter { it.count > 0 }
                    .sumOf { NumberFormatter.multiplyDouble(PromotionHelper.calcPrice(it), it.count) }
            )
        } else{
            tv_count.text = "0"
            tv_money.text = "0.0"
        }
    }

    fun setListeners(){
        iv_back.setOnClickListener { finish() }
        refreshLayout.setOnRefreshListener { presenter.itemSearch(itemNos, true) }
        tv_toCart.setOnClickListener {
            finish()
            EventBus.getDefault().post("to_cart")
        }

    }

    override fun onImageAttached(iv_pic: ImageView) {

    }
}
