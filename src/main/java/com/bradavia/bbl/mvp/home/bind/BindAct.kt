/*
 * Shows a two-column grid of the goods in one promotion sheet, whose number comes from the
 * launching intent's "bundle" extra, above a cart summary bar. initData sets a fixed title, wires
 * the listeners and totals, builds the adapter with a loading placeholder and asks
 * PromotionSheetPresenter for the sheet's goods. Results come back through showGoods. The cart
 * totals read AppState.goodsByCategory under the admin's dbBranchNo and price each line with
 * PromotionHelper.calcPrice.
 */
package com.bradavia.bbl.mvp.home.bind

import com.chad.library.adapter.base.BaseQuickAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.goods.promo.GoodsImageCallback
import app.goods.promo.PromotionHelper
import app.promotion.PromotionSheetPresenter
import app.promotion.PromotionSheetView
import app.session.AppState
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.utils.view.WaterMarkView
import org.greenrobot.eventbus.EventBus
import ui.RecyclerLayouts

class BindAct : BaseMvpActivity<PromotionSheetView, PromotionSheetPresenter>(), PromotionSheetView, GoodsImageCallback {

    /**
     * Set once in initData and reused by every refresh.
     */
    var promotionSheetNo: String = ""
    override fun getLayoutId(): Int { return R.layout.act_home_public }

    override fun createPresenter(): PromotionSheetPresenter { return PromotionSheetPresenter(this) }

    override fun initData(savedInstanceState: Bundle?) {
        // The heading is fixed and is not read from the bundle.
        findViewById<TextView>(R.id.tv_topTitle).text = "组合商品"

        bindListeners()
        // Runs before the bundle is read, which works because the totals depend on the admin's
        // dbBranchNo, not on promotionSheetNo.
        onImageReset()

        // Requires a "bundle" extra, or the !! throws; a missing key gives an empty string.
        val bundle = intent.getBundleExtra("bundle")!!
        promotionSheetNo = bundle.getString("promotionSheetNo", "")

        if (AppState.currentAddress == "1") {
            val admin = AppState.admin
            findViewById<WaterMarkView>(R.id.wmv).setMarkText(admin.branchNo)
        }

        RecyclerLayouts.setGridBase(getActivity2(), findViewById(R.id.rcv), 2)
        RecyclerLayouts.setItemDecoration(findViewById(R.id.rcv), 10, 10, 10, 10)

        goodsAdapter = GoodsAdapter.createGoodsAdapter(
            getActivity2(),
            2,
            this
        )
        goodsAdapter.setEmptyView(createLoadingView())

        // 加个底部横线
        val v: View = LayoutInflater.from(getActivity2()).inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.addFooterView(v)

        findViewById<RecyclerView>(R.id.rcv).adapter = goodsAdapter

        // 获取通过这个进入的activity数据
        presenter.loadGoodsByPromotionSheet(promotionSheetNo, false)
    }

    override fun showLoading() { bShowLoading("正在加载...") }

    override fun hideLoading() { bHideLoading() }

    /**
     * An empty result only swaps the loading placeholder for the "no data" view; setList runs only
     * when the result has items.
     */
    override fun showGoods(goodsList: List<Goods>) {
        // Stops the pull-to-refresh spinner on every result, empty or not.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        if (CollectionUtils.isListEmpty(goodsList)) {
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            goodsAdapter.setList(goodsList)
        }
    }

    // ️ Adapter
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>

    fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            // Reloads the same sheet with the flag set to true; the first load passes false.
            presenter.loadGoodsByPromotionSheet(promotionSheetNo, true)
        }
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener {
            // The screen closes first, then "to_cart" is posted on the default EventBus.
            finish()
            EventBus.getDefault().post("to_cart")
        }
    }

    override fun onImageAttached(iv_pic: ImageView) { }

    override fun onImageReset() {
        // Keyed by the admin's dbBranchNo, so the totals cover that whole cart list rather than
        // just this sheet's goods.
        val cartList = AppState.goodsByCategory[AppState.admin.dbBranchNo]
        if (CollectionUtils.isListEmpty(cartList)) {
            findViewById<TextView>(R.id.tv_count).text = "0"
            findViewById<TextView>(R.id.tv_money).text = "0.0"
        } else {
            // Counts are summed and truncated, so 0.5 + 1.0 shows "1"; items with a zero count add
            // nothing.
            val count = cartList!!.sumOf { it.count }.toInt().toString()
            findViewById<TextView>(R.id.tv_count).text = count

            // Only positive counts are priced: calcPrice supplies the unit price, which is
            // multiplied by the item's count.
            val money = cartList.filter { it.count > 0.0 }.sumOf {
                NumberFormatter.multiplyDouble(PromotionHelper.calcPrice(it), it.count)
            }
            findViewById<TextView>(R.id.tv_money).text = NumberFormatter.formatDouble(money)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Redraws the rows and totals each time the stopped activity returns, so they follow the
        // current AppState cart.
        goodsAdapter.notifyDataSetChanged()
        onImageReset()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted on every destroy, whichever way the screen was closed.
        EventBus.getDefault().post("count_cart")
    }

    // ==================== UI 辅助 ====================
    fun createLoadingView(message: String = "正在加载..."): View {
        // Inflated with the RecyclerView as parent so its layout params apply, but not attached;
        // the adapter places it.
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, findViewById<RecyclerView>(R.id.rcv), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = message
        loadingView.setOnClickListener { }
        return loadingView
    }

    fun createEmptyView(message: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, findViewById<RecyclerView>(R.id.rcv), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = message
        // The empty listener makes the view clickable, so taps on it are consumed.
        emptyView.setOnClickListener { }
        return emptyView
    }
}
