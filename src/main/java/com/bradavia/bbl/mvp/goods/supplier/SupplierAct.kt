/*
 * Shows one supplier's header details and its goods, split by category tabs, plus a running cart
 * count and total. initData sets up the list and then either shows a supplier carried in the
 * intent bundle or asks the presenter to load one by supplierNo. showSupplier fills the header and
 * requests categories. showClsList builds the tabs and requests goods, and showGoodsList fills the
 * adapter. Refresh, tab changes and showClsList all use supplier!!, so they need showSupplier to
 * have stored a supplier first.
 */
package com.bradavia.bbl.mvp.goods.supplier

import adapter.QuickAdapter
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.goods.category.CartFlyAnimator
import app.goods.promo.GoodsImageCallback
import app.goods.promo.PromotionHelper
import app.net.SupplierUrls
import app.session.AppState
import app.supplier.SupplierPresenter
import app.supplier.SupplierView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsClsFirst
import com.bradavia.bbl.bean.Supplier
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_goods_supplier.*
import ui.RecyclerLayouts

class SupplierAct : BaseMvpActivity<SupplierView, SupplierPresenter>(), SupplierView, GoodsImageCallback {

    /**
     * Set only by showSupplier; null until a supplier arrives.
     */
    private var supplier: Supplier? = null
    lateinit var goodsAdapter: QuickAdapter<Goods, BaseViewHolder>
    /**
     * Starts as the bundle value and is then replaced by the loaded supplier's number.
     * onImageReset uses it as the key into AppState.instance.goodsByCategory.
     */
    private var supplierNo = ""
    /**
     * Category name to preselect, matched against itemClsname in showClsList.
     */
    private var title = ""

    override fun getLayoutId(): Int {
        return R.layout.act_goods_supplier
    }

    /**
     * 空页面
     */
    private fun createEmptyView(s: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = s
        // A no-op listener makes the view clickable, so taps on it do nothing.
        emptyView.setOnClickListener { }
        return emptyView
    }

    /**
     * 加载中页面
     */
    private fun createLoadingView(s: String = "正在加载..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_loading, rcv_goods, false)
        emptyView.findViewById<TextView>(R.id.tv_loading).text = s
        emptyView.setOnClickListener { }
        return emptyView
    }


    override fun showSupplier(supplier: Supplier?) {
        // A null supplier only shows the dialog; any dismiss index closes the screen, and nothing
        // else loads.
        if (supplier == null) {
            ConfirmDialog(activity, object : DismissCallback {
                override fun onDismiss(index: Int) {
                    finish()
                }
            }).showDownRightSimple("获取入住商错误", "返回上一步")
            return
        }
        this.supplier = supplier
        supplierNo = supplier.supplierNo

        // The categories reply arrives later in showClsList, which then triggers the goods load.
        presenter.loadMaintainCls(supplier)

        val supplierPicUrl = SupplierUrls.instance.getSupplierPicUrl() + supplier.picUrl
        Glide.with(activity).load(supplierPicUrl).placeholder(R.mipmap.mine_branch)
            .error(R.mipmap.mine_branch)
            .into(riv_pic)

        tv_supplierName.text = supplier.supcustName
        tv_startMoney.text = NumberFormatter.formatDouble(supplier.minDeliveryMomey)
        tv_range.text = supplier.itemClsName


        // A blank value hides the whole row; otherwise the row keeps its layout visibility.
        if (StringUtils.isBlank(supplier.attachInfo)) {
            ll_attachInfo.visibility = View.GONE
        } else {
            tv_attachInfo.text = supplier.attachInfo
        }
        if (StringUtils.isBlank(supplier.customDescription)) {
            ll_memo.visibility = View.GONE
        } else {
            tv_memo.text = supplier.customDescription
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "入驻商"
        bindListeners()

        // The watermark is set only when currentAddress equals "1".
        if (AppState.instance.currentAddress == "1") {
            wmv.setMarkText(AppState.instance.admin.branchNo)
        }
        RecyclerLayouts.setBaseVertical(activity, rcv_goods)
        RecyclerLayouts.setItemDecoration(rcv_goods, 2, 2, 0, 0)

        // Passing this as GoodsImageCallback lets the adapter call onImageAttached and
        // onImageReset.
        goodsAdapter = GoodsAdapter.createGoodsAdapter(activity, 1, this)
        // The loading view serves as the empty view until the first goods reply replaces it.
        goodsAdapter.setEmptyView(createLoadingView())
        rcv_goods.adapter = goodsAdapter

        // The !! throws if the intent has no "bundle" extra.
        val bundle = intent.getBundleExtra("bundle")!!
        supplierNo = bundle.getString("supplierNo", "")
        title = bundle.getString("title", "")

        // A blank supplierNo means the Supplier object itself travels in the bundle; a missing one
        // becomes null and leads to the error dialog.
        if (StringUtils.isBlank(supplierNo)) {
            val supplier  = bundle["supplier"] as Supplier?
            showSupplier(supplier)
        } else {
            presenter.loadSupplier(supplierNo)
        }
    }


    override fun hideLoading() {
        bHideLoading()
    }

    override fun showLoading() {
        bShowLoading("请稍后...")
    }

    override fun showGoodsList(goodsList: List<Goods>) {
        refreshLayout.finishRefresh()

        // Recomputes the cart totals whenever the list is replaced.
        onImageReset()

        if (CollectionUtils.instance.isListEmpty(goodsList)) {
            goodsAdapter.setList(mutableListOf())
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            goodsAdapter.setList(goodsList)
            // The footer is inflated on each call but added only if none exists, so repeated loads
            // never stack footers.
            val footerView = LayoutInflater.from(activity).inflate(R.layout.layout_bottom_line, null)
            if (!goodsAdapter.hasFooterLayout()) {
                goodsAdapter.addFooterView(footerView)
            }
        }
    }

    override fun showClsList(goodsClsList: MutableList<GoodsClsFirst>) {
        // Clears tabs from an earlier call, such as after a pull-to-refresh.
        tab_layout.removeAllViews()

        if (CollectionUtils.instance.isListEmpty(goodsClsList)) {
            tab_layout.visibility = View.GONE
            // With no categories, an empty category code requests every item.
            presenter.loadGoods(supplier!!, "")
        } else {

            val goodsClsFirst =
                GoodsClsFirst().also {
                    it.itemClsno = ""
                    it.itemClsname = "全部"
                }
            // Inserting "All" at index 0 of the caller's list keeps tab positions equal to list
            // indices. Its empty itemClsno means no filter.
            goodsClsList.add(0, goodsClsFirst)
            for (goodsCls in goodsClsList) {
                val tv = TextView(activity)
                    .apply {
                       this.text = goodsCls.itemClsname
                       this.gravity = Gravity.CENTER
                       this.setPadding(20,0,20,0)
                    }
                tab_layout.addView(tv)
            }

            tab_layout.configTabLayoutConfig {
                onSelectIndexChange = { index, selectIndexList, reselect, fromUser ->
                    if (fromUser && !reselect) {
                        goodsAdapter.setList(mutableListOf())
                        goodsAdapter.setEmptyView(createLoadingView())

                        presenter.loadGoods(supplier!!, goodsClsList[selectIndexList.first()].itemClsno)
                    }
                }
            }

            // Finds the first category named like title. For example, title matching index 3
            // selects tab 3 and loads that category. The value -1 (no match) or 0 (the "All"
            // entry) falls through to loading everything.
            var selectDemo = -1
            for (i in goodsClsList.indices) {
                if (goodsClsList.get(i).itemClsname == title) {
                    selectDemo = i
                    break
                }
            }
            if (selectDemo > 0) {
                tab_layout.tabDefaultIndex = selectDemo
                presenter.loadGoods(supplier!!, goodsClsList[selectDemo].itemClsno)
            } else {
                presenter.loadGoods(supplier!!, "")
            }

        }
    }

    private fun bindListeners() {
        iv_back.setOnClickListener { finish() }

        refreshLayout.setOnRefreshListener {

            // Reloading categories rebuilds the tabs and, through showClsList, the goods.
            presenter.loadMaintainCls(supplier!!)
        }


        tv_toCart.setOnClickListener {
            finish()

            // The screen closes, then the "to_cart" event tells other subscribers to show the
            // cart.
            EventBus.getDefault().post("to_cart")
        }
    }

    override fun onImageAttached(iv_pic: ImageView) {
        // Animates from the tapped goods image toward the cart button inside rl_content.
        CartFlyAnimator.startFly(activity, iv_pic, rl_content, tv_toCart)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tells subscribers to recount the cart once this screen is gone.
        EventBus.getDefault().post("count_cart")
    }

    override fun onImageReset() {
        // The goods this supplier's items were added under, shared app-wide through AppState.
        var allGoodsByGroup: MutableList<Goods>? = AppState.instance.goodsByCategory[supplierNo] as MutableList<Goods>?
        if (CollectionUtils.instance.isListEmpty(allGoodsByGroup)) {
            tv_count.text = "0"
            tv_money.text = "0.0"
        } else {
            // Sums every count; for example, counts 2, 0 and 3 show "5".
            tv_count.text = allGoodsByGroup!!.sumOf { it.count }.toInt().toString()

            val keepList: MutableList<Goods> = ArrayList()
            // Zero-count goods are dropped before pricing.
            allGoodsByGroup.filterTo(keepList) { goods -> goods.count > 0 }

            var totalMoney = 0.0
            for (goods in keepList) {
                // Each line costs its promotional price times its count; for example, 2.5 × 2 adds
                // 5.0.
                totalMoney += NumberFormatter.multiplyDouble(PromotionHelper.calcPrice(goods), goods.count)
            }

            tv_money.text = NumberFormatter.formatDouble(totalMoney)

        }
    }

    override fun createPresenter(): SupplierPresenter {
        // The presenter gets this activity as its view.
        return SupplierPresenter(this)
    }
}
