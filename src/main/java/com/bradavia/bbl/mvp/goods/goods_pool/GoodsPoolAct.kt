/*
 * Shows the goods that belong to one promotion passed in by the launching intent, labels the kind
 * of promotion, and keeps a running count and money total. initData reads the PromotionGoods and
 * source fields from the "bundle" extra, fills the header, installs the adapter with a loading
 * placeholder, and asks the presenter for goods, either by supplier or in general. The presenter
 * answers through onGoodsList. That method stamps each item with the promotion's sheetNo, or swaps
 * in the empty view. onImageReset then builds the count and money fields from presenter.goods, and
 * it runs again on every list and every onRestart.
 */
package com.bradavia.bbl.mvp.goods.goods_pool

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import adapter.QuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.PromotionGoods
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.utils.view.WaterMarkView
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import goods.GoodsListCallback
import app.goods.promo.GoodsImageCallback
import app.session.AppState
import ui.RecyclerLayouts

class GoodsPoolAct : BaseMvpActivity<GoodsListCallback, GoodsPoolPresenter>(), GoodsListCallback,
    GoodsImageCallback {
    // 适配器
    lateinit var goodsAdapter: QuickAdapter<Goods, BaseViewHolder>
    /**
     * Set in initData before any search starts, so onGoodsList can read sheetNo; touching it
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var promotionGoods: PromotionGoods

    /**
     * Inflated against rcv_goods for layout params but not attached, since the adapter places it;
     * the empty click listener makes the view clickable so taps stop at it.
     */
    fun createEmptyView(message: String = "没有找到商品..."): View {
        val view: View = layoutInflater.inflate(R.layout.layout_empty, this.findViewById<RecyclerView>(R.id.rcv_goods), false)
        view.findViewById<TextView>(R.id.tv_notData).setText(message)
        view.setOnClickListener { }
        return view
    }

    /**
     * Same pattern as createEmptyView; this view stands in until the presenter's first answer
     * replaces it.
     */
    fun createLoadingView(message: String = "正在加载..."): View {
        val view: View = layoutInflater.inflate(R.layout.layout_loading, this.findViewById<RecyclerView>(R.id.rcv_goods), false)
        view.findViewById<TextView>(R.id.tv_loading).setText(message)
        view.setOnClickListener { }
        return view
    }

    override fun getLayoutId(): Int {
        return R.layout.act_goods_pool
    }

    override fun initData(savedInstanceState: Bundle?) {
        this.findViewById<TextView>(R.id.tv_topTitle).setText("合购商品")
        bindClickListeners()
        // The watermark is drawn only when currentAddress is exactly "1", and it shows the admin's
        // branchNo.
        if (AppState.currentAddress == "1") {
            this.findViewById<WaterMarkView>(R.id.wmv).setMarkText(AppState.admin.branchNo)
        }

        // The "bundle" extra must exist and carry a PromotionGoods under "promotionGoods";
        // otherwise the !! or the cast throws before any list is set up.
        this.promotionGoods = intent.getBundleExtra("bundle")!!.get("promotionGoods") as PromotionGoods
        // Defaults: a missing sourceType becomes "0", which takes the general search, and sourceNo
        // is only read by the supplier search.
        val sourceType = intent.getBundleExtra("bundle")!!.getString("sourceType", "0")
        val sourceNo = intent.getBundleExtra("bundle")!!.getString("sourceNo", "")

        findViewById<TextView>(R.id.tv_endDate).setText(DateUtils.getBeforeDot(promotionGoods.endDate))
        findViewById<TextView>(R.id.tv_promotionExplain).setText(promotionGoods.explain)

        // 首赠
        if (promotionGoods.sheetNo.contains("SZ")) {
            // The label comes from the first code that sheetNo contains, checked in the order SZ,
            // BF, BG, MJ, MQ, with filterType "1", "2" or "3" picking the category, brand or goods
            // wording; e.g. "BF0012" with filterType "2" shows 品牌满赠. Any other filterType, or no
            // matching code, leaves the layout's text as it is.
            when (promotionGoods.filterType) {
                "1" -> findViewById<TextView>(R.id.tv_promotionType).setText("类别首赠")
                "2" -> findViewById<TextView>(R.id.tv_promotionType).setText("品牌首赠")
                "3" -> findViewById<TextView>(R.id.tv_promotionType).setText("商品首赠")
            }
        }
        // 满赠
        else if (promotionGoods.sheetNo.contains("BF")) {
            when (promotionGoods.filterType) {
                "1" -> findViewById<TextView>(R.id.tv_promotionType).setText("类别满赠")
                "2" -> findViewById<TextView>(R.id.tv_promotionType).setText("品牌满赠")
                "3" -> findViewById<TextView>(R.id.tv_promotionType).setText("商品满赠")
            }
        }
        // 买赠
        else if (promotionGoods.sheetNo.contains("BG")) {
            when (promotionGoods.filterType) {
                "1" -> findViewById<TextView>(R.id.tv_promotionType).setText("类别买赠")
                "2" -> findViewById<TextView>(R.id.tv_promotionType).setText("品牌买赠")
                "3" -> findViewById<TextView>(R.id.tv_promotionType).setText("商品买赠")
            }
        }
        // 满减
        else if (promotionGoods.sheetNo.contains("MJ")) {
            when (promotionGoods.filterType) {
                "1" -> findViewById<TextView>(R.id.tv_promotionType).setText("类别满减")
                "2" -> findViewById<TextView>(R.id.tv_promotionType).setText("品牌满减")
                "3" -> findViewById<TextView>(R.id.tv_promotionType).setText("商品满减")
            }
        }
        else if (promotionGoods.sheetNo.contains("MQ")) {
            when (promotionGoods.filterType) {
                "1" -> findViewById<TextView>(R.id.tv_promotionType).setText("类别满减")
                "2" -> findViewById<TextView>(R.id.tv_promotionType).setText("品牌满减")
                "3" -> findViewById<TextView>(R.id.tv_promotionType).setText("商品满减")
            }
        }

        // 设置布局样式
        RecyclerLayouts.setBaseVertical(this.activity, this.findViewById(R.id.rcv_goods))
        RecyclerLayouts.setItemDecoration(this.findViewById(R.id.rcv_goods), 2, 2, 0, 0)

        // 设置适配器
        goodsAdapter = GoodsAdapter.createGoodsAdapter(this.activity, 3, this)
        // Until results arrive, an empty adapter shows "loading" rather than "no goods".
        goodsAdapter.setEmptyView(createLoadingView())
        this.findViewById<RecyclerView>(R.id.rcv_goods).setAdapter(goodsAdapter)

        // Hidden until onImageReset finds presenter.goods non-empty; once shown it is never hidden
        // again, so an emptied list reads 0 and 0.0.
        this.findViewById<LinearLayout>(R.id.ll_count).setVisibility(View.GONE)

        // Only sourceType "1" narrows the search to supplier sourceNo; every other value,
        // including the default "0", uses itemSearch.
        if(sourceType == "1"){
            presenter.supplierItemSearch(promotionGoods.filterType,promotionGoods.filterValue,sourceNo)
        }else{
            presenter.itemSearch(promotionGoods.filterType,promotionGoods.filterValue)
        }
    }

    /**
     * A null or empty list swaps the loading view for the empty view. Otherwise every item gets
     * this promotion's sheetNo as currentPromotionNo before setList replaces the adapter's data.
     * Both paths end by recomputing the totals.
     */
    override fun onGoodsList(goodsList: List<Goods>?) {
        if (CollectionUtils.isListEmpty(goodsList)) {
            goodsAdapter.setEmptyView(createEmptyView())
        } else {
            for (goods in goodsList!!) {
                goods.currentPromotionNo = promotionGoods.sheetNo
            }
            goodsAdapter.setList(goodsList)
        }
        onImageReset()
    }

    // 刷新已选商品的数量与金额
    override fun onImageReset() {
        if(CollectionUtils.isListEmpty(presenter.goods)){
            this.findViewById<TextView>(R.id.tv_count).setText("0")
            this.findViewById<TextView>(R.id.tv_money).setText("0.0")
        }else{
            // refreshCount runs on each item first, so the sums below use updated counts.
            for (goods in presenter.goods) {
                GoodsUtil.refreshCount(goods)
            }
            this.findViewById<LinearLayout>(R.id.ll_count).setVisibility(View.VISIBLE)

            // Sum of all counts shown as an integer; e.g. counts 2 and 3 show "5".
            this.findViewById<TextView>(R.id.tv_count).setText("${presenter.goods.sumOf { it.count }.toInt()}")

            // Money is the sum of count times price for each item, e.g. 2 at 1.5 plus 1 at 4.0
            // gives 7.0, then formatted by formatDouble.
            this.findViewById<TextView>(R.id.tv_money).setText(
                "${NumberFormatter.formatDouble(presenter.goods.sumOf { NumberFormatter.multiplyDouble(it.count,it.price) })}"
            )
        }

    }

    override fun onImageAttached(iv_pic: ImageView) {

    }

    /**
     * On return to this screen every row is redrawn and the totals are rebuilt from
     * presenter.goods.
     */
    override fun onRestart() {
        super.onRestart()
        goodsAdapter.notifyDataSetChanged()
        onImageReset()
    }

    override fun createPresenter(): GoodsPoolPresenter {
        return GoodsPoolPresenter(this)
    }

    fun bindClickListeners() {

        // 返回键
        this.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
    }
}
