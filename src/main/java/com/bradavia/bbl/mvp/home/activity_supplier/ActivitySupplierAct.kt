/*
 * Shows a two-column grid of goods that GoodsListPresenter loads for the "data" and "shipperNo"
 * values from the launching intent's "bundle" extra, above a cart summary bar. initData reads the
 * extras, wires the listeners, fills the summary, builds the adapter with a loading placeholder
 * and starts the first load. The presenter answers through showGoods, which either fills the grid
 * or shows a "no data" view. Cart totals are recomputed from the shared AppState.goodsByCategory
 * list for this shipperNo on start, in onImageReset and in onRestart.
 */
package com.bradavia.bbl.mvp.home.activity_supplier

import com.chad.library.adapter.base.BaseQuickAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.goods.promo.GoodsImageCallback
import app.session.AppState
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.utils.view.WaterMarkView
import org.greenrobot.eventbus.EventBus
import cylario.GoodsListPresenter
import cylario.GoodsListView
import ui.RecyclerLayouts

class ActivitySupplierAct : BaseMvpActivity<GoodsListView, GoodsListPresenter>(), GoodsListView, GoodsImageCallback {

    /**
     * Query value passed unchanged to every loadGoods call, including pull-to-refresh.
     */
    var data: String = ""
    /**
     * Also used as the key into AppState.goodsByCategory for the cart totals.
     */
    var shipperNo: String = ""
    override fun getLayoutId(): Int { return R.layout.act_home_public }

    override fun createPresenter(): GoodsListPresenter { return GoodsListPresenter(this) }

    override fun initData(savedInstanceState: Bundle?) {
        // The activity must be started with a "bundle" extra, or the !! throws; missing keys
        // inside it fall back to empty strings.
        val bundle = intent.getBundleExtra("bundle")!!
        data = bundle.getString("data", "")
        shipperNo = bundle.getString("shipperNo", "")
        val tvTitle = bundle.getString("title", "活动专区")
        // A blank title such as "  " falls back to the default heading, just as a missing one
        // does.
        findViewById<TextView>(R.id.tv_topTitle).text = if (!StringUtils.isBlank(tvTitle)) tvTitle else  "活动专区"

        bindListeners()
        // Must come after shipperNo is read, because the totals look the cart up by it; it never
        // touches goodsAdapter, so it may run before the adapter exists.
        onImageReset()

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

        // This placeholder stays until the first showGoods result replaces it.
        goodsAdapter.setEmptyView(createLoadingView())

        // 加个底部横线
        val v: View = LayoutInflater.from(getActivity2()).inflate(R.layout.layout_bottom_line, null)
        goodsAdapter.addFooterView(v)

        findViewById<RecyclerView>(R.id.rcv).adapter = goodsAdapter

        // 获取通过这个进入的activity数据
        presenter.loadGoods(data, shipperNo, false)
    }

    override fun showLoading() { bShowLoading("正在加载...") }

    override fun hideLoading() { bHideLoading() }

    override fun showGoods(goodsList: MutableList<Goods?>?) {
        // finishRefresh() is called on every result, whether the list is empty or not.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        if (CollectionUtils.isListEmpty(goodsList)) {
            // An empty or null result swaps in the "no data" view and clears the rows, so items
            // from an earlier load disappear.
            goodsAdapter.setEmptyView(createEmptyView())
            goodsAdapter.setList(null)
        } else {
            // Null entries are dropped, so [a, null, b] shows two cards.
            goodsAdapter.setList(goodsList?.filterNotNull())
        }
    }

    // ️ Adapter
    lateinit var goodsAdapter: BaseQuickAdapter<Goods, BaseViewHolder>

    fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        // Pull-to-refresh repeats the same query with the flag set to true, while the first load
        // passes false; showGoods stops the spinner.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            presenter.loadGoods(data, shipperNo, true)
        }
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener {
            // The screen closes first, then "to_cart" goes to subscribers on the default EventBus.
            finish()
            EventBus.getDefault().post("to_cart")
        }
    }

    override fun onImageAttached(iv_pic: ImageView) { }

    /**
     * Rewrites the count and money labels from the shared cart list for shipperNo; this activity
     * is also handed to the adapter as its GoodsImageCallback.
     */
    override fun onImageReset() {
        val cartList = AppState.goodsByCategory[shipperNo]
        // A missing entry for this shipperNo and an empty list both show zeros.
        if (CollectionUtils.isListEmpty(cartList)) {
            findViewById<TextView>(R.id.tv_count).text = "0"
            findViewById<TextView>(R.id.tv_money).text = "0.0"

        } else {
            // Counts are summed as doubles and then truncated, so 1.5 + 2.0 = 3.5 shows "3".
            val count = cartList!!.sumByDouble { it.count }.toInt().toString()
            findViewById<TextView>(R.id.tv_count).text = count

            // Only positive counts are priced. The first non-blank sheet number, checked in the
            // order ms, fs, sd, zk, picks the price, so an item with both fs and zk numbers is
            // priced from fsPromotionGoods. Each matching promotion goods object must be set.
            val money = cartList.filter { it.count > 0.0 }.sumByDouble {
                when {
                    !StringUtils.isBlank(it.msPromotionSheetNo) -> NumberFormatter.multiplyDouble(it.msPromotionGoods!!.price, it.count)
                    !StringUtils.isBlank(it.fsPromotionSheetNo) -> NumberFormatter.multiplyDouble(it.fsPromotionGoods!!.price, it.count)
                    !StringUtils.isBlank(it.sdPromotionSheetNo) -> NumberFormatter.multiplyDouble(it.sdPromotionGoods!!.price, it.count)
                    // For a discount, the base price is multiplied by the discount, and that
                    // result is multiplied by the count with a scale argument of 2.
                    !StringUtils.isBlank(it.zkPromotionSheetNo) -> NumberFormatter.multiplyScaled(NumberFormatter.multiplyDouble(it.price, it.zkPromotionGoods!!.discount), it.count, 2)
                    else -> NumberFormatter.multiplyDouble(it.price, it.count)
                }
            }
            findViewById<TextView>(R.id.tv_money).text = NumberFormatter.formatDouble(money)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Rebinds every row and recomputes the totals whenever the stopped activity comes back, so
        // both follow the current AppState cart.
        goodsAdapter.notifyDataSetChanged()
        onImageReset()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posted on every destroy, however the screen was closed.
        EventBus.getDefault().post("count_cart")
    }

    // ==================== UI 辅助 ====================
    fun createLoadingView(message: String = "正在加载..."): View {
        // Inflated with the RecyclerView as parent so its layout params apply, but not attached;
        // the adapter places it.
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, findViewById<RecyclerView>(R.id.rcv), false)
        loadingView.findViewById<TextView>(R.id.tv_loading).text = message
        // The empty listener makes the placeholder clickable, so taps on it are consumed.
        loadingView.setOnClickListener { }
        return loadingView
    }

    fun createEmptyView(message: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, findViewById<RecyclerView>(R.id.rcv), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = message
        emptyView.setOnClickListener { }
        return emptyView
    }
}
