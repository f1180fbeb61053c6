/*
 * Shows one promotion's header and its goods list. The sheet arrives serialized under "promotion"
 * inside the intent's "bundle" extra. `initData` fills the header and shows a loading view. Combo
 * ("BD") sheets then take their goods from `PromotionCache.bdGoods` straight into the presenter's
 * `goodsList` and render at once. All other sheets call `itemSearch` with the sheet's `filterType`
 * and `filterValue`, and the result comes back through `onGoodsLoaded`.
 */
package com.bradavia.bbl.mvp.home.promotion_goods

import android.os.Bundle
import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.StringUtils
import app.goods.promo.PromotionCache
import goodslist.GoodsListCallback
import kotlinx.android.synthetic.main.act_promotion_goods.*
import kotlinx.android.synthetic.main.layout_empty.view.*
import kotlinx.android.synthetic.main.layout_loading.view.*
import adapter.QuickAdapter
import app.session.AppState
import ui.RecyclerLayouts

class PromotionGoodsAct : BaseMvpActivity<GoodsListCallback, PromotionGoodsPresenter>(), GoodsListCallback {
    override fun getLayoutId() = R.layout.act_promotion_goods

    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "活动详情"
        iv_back.setOnClickListener { finish() }
        // `wmv` gets the admin's `branchNo` only when `currentAddress` equals "1". Otherwise it
        // keeps its layout default.
        if (AppState.currentAddress == "1") {
            wmv.setMarkText(AppState.admin.branchNo)
        }
        //初始化头部
        val bundle = intent.getBundleExtra("bundle")!!
        val promotionGoods = bundle["promotion"] as PromotionGoods
        bindPromotionHeader(promotionGoods)

        RecyclerLayouts.setBaseVertical(activity, rcv_goods)
        RecyclerLayouts.setItemDecoration(rcv_goods, 2, 2, 0, 0)
        goodsAdapter = GoodsAdapter.createGoodsAdapter(activity, 1)
        // The loading view stays until `onGoodsLoaded` supplies either rows or the empty view.
        goodsAdapter.setEmptyView(createLoadingView())
        rcv_goods.adapter = goodsAdapter

        //组合活动：从本地促销数据中筛选商品
        if (promotionGoods.sheetNo.startsWith("BD")) {
            // `addAll` appends to the presenter's list, and that same list is then rendered
            // directly. A sheet with no cached matches leads to the empty view.
            presenter.goodsList.addAll(PromotionCache.bdGoods.filter { it.promotionSheetNo == promotionGoods.sheetNo })
            onGoodsLoaded(presenter.goodsList)
        } else {
            presenter.itemSearch(promotionGoods.filterType, promotionGoods.filterValue)
        }

    }

    override fun onRestart() {
        super.onRestart()
        // Rebinds every row with the current data when the screen comes back after being stopped.
        goodsAdapter.notifyDataSetChanged()
    }

    override fun createPresenter() = PromotionGoodsPresenter(this)

    lateinit var goodsAdapter: QuickAdapter<Goods, BaseViewHolder>

    /**
     * An empty result swaps the loading view for the empty view. A non-empty result replaces the
     * rows.
     */
    override fun onGoodsLoaded(goodsList: MutableList<Goods>) {
        if (CollectionUtils.isEmpty(goodsList)) {
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            goodsAdapter.setList(goodsList)
        }
    }

    /**创建加载布局*/
    fun createLoadingView(msg: String = "正在加载..."): View {
        val view = layoutInflater.inflate(R.layout.layout_loading, rcv_goods, false)
        view.tv_loading.text = msg
        // 点击加载布局不做处理
        view.setOnClickListener { }
        return view
    }

    /**创建空布局*/
    fun createEmptyView(msg: String = "没有找到商品..."): View {
        val view = layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false)
        view.tv_notData.text = msg
        // 点击空布局不做处理
        view.setOnClickListener { }
        return view
    }

    fun bindPromotionHeader(promotionGoods: PromotionGoods) {
        // Uses the same prefix-to-label table as the rows in `PromotionAct`. Unknown prefixes show
        // nothing.
        tvPromitonName.text = when {
            //秒杀
            promotionGoods.sheetNo.startsWith("MS") -> "秒杀"
            promotionGoods.sheetNo.startsWith("FS") -> "首单\n特价"
            promotionGoods.sheetNo.startsWith("SD") -> "限购\n特价"
            promotionGoods.sheetNo.startsWith("ZK") -> "折扣"
            promotionGoods.sheetNo.startsWith("SZ") -> "首单\n赠送"
            promotionGoods.sheetNo.startsWith("BG") -> "买赠"
            promotionGoods.sheetNo.startsWith("BF") -> "买满赠"
            promotionGoods.sheetNo.startsWith("MJ") -> "金额\n满减"
            promotionGoods.sheetNo.startsWith("MQ") -> "数量\n满减"
            promotionGoods.sheetNo.startsWith("BD") -> "组合"
            else -> ""
        }

        tvSheetNo.text = promotionGoods.sheetNo
        tvStartDate.text = DateUtils.getBeforeDot(promotionGoods.startDate)
        tvEndDate.text = DateUtils.getBeforeDot(promotionGoods.endDate)
        tvExplain.text = promotionGoods.explain
        // Hides the explanation row when the text is blank, matching how the list rows treat
        // `explain`.
        llExplain.visibility = if (StringUtils.isBlank(promotionGoods.explain)) View.GONE else View.VISIBLE
    }
}
