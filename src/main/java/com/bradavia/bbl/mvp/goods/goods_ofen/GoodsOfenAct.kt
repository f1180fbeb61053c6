/*
 * Shows a three-column grid of goods that the presenter loads, lets the user narrow it by category
 * through a popup and reorder it by tab, and changes each item's cart quantity in place. initData
 * wires the listeners, paints the bottom totals, builds the adapter and only then calls
 * presenter.loadGoods, which reports back through showGoods. Quantity edits go through GoodsUtil
 * directly on the bound Goods object, and onImageReset then recomputes the bottom count and money
 * from AppState.goodsByCategory rather than from the adapter's list. selectedIndex is the sort key
 * shared by the first load, pull-to-refresh and every re-sort.
 */
package com.bradavia.bbl.mvp.goods.goods_ofen

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.angcyo.tablayout.DslTabLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.dialog.OfenClassifyPopup
import com.bradavia.bbl.goods_utils.GoodsAdapter
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.goods.bdgoods.BDGoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.utils.view.WaterMarkView
import app.goods.promo.GoodsImageCallback
import app.goods.promo.GoodsItemBinder
import app.goods.promo.PromotionHelper
import app.goods.category.CartFlyAnimator
import app.goods2.GoodsCategoryPresenter
import app.goods2.GoodsCategoryView
import app.session.AppState
import app.session.StatusChecker
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import ui.RecyclerLayouts
import org.greenrobot.eventbus.EventBus
import com.lxj.xpopup.XPopup
import com.chad.library.adapter.base.BaseQuickAdapter
import adapter.QuickAdapter

/**
 * Acts as the presenter's view and as the GoodsImageCallback that the GoodsAdapter helpers receive
 * as this@GoodsOfenAct.
 */
class GoodsOfenAct : BaseMvpActivity<GoodsCategoryView, GoodsCategoryPresenter>(),GoodsCategoryView,
    GoodsImageCallback {
    /**
     * Starts at 0 and is changed only by the tab listener; it is passed unchanged to loadGoods and
     * sortGoods.
     */
    var selectedIndex: Int = 0
    /**
     * Assigned in initRecyclerView, so showGoods and onRestart depend on initData having run it
     * first.
     */
    lateinit var adapter: BaseQuickAdapter<Goods, BaseViewHolder>

    override fun createPresenter() = GoodsCategoryPresenter(this)

    override fun getLayoutId() = R.layout.act_goods_ofen

    /**
     * initRecyclerView must run before loadGoods so the adapter exists when showGoods writes to
     * it.
     */
    override fun initData(inState: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text = "常购商品"
        // The watermark gets the branch number only when currentAddress equals "1"; otherwise it
        // keeps its layout state.
        if (AppState.currentAddress == "1") findViewById<WaterMarkView>(R.id.wmv).setMarkText(AppState.admin.branchNo)
        bindListeners()
        onImageReset()
        initRecyclerView()
        // The first load passes false, while pull-to-refresh passes true; both use the current tab
        // index.
        presenter.loadGoods(false,selectedIndex)
    }

    fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // In this class the refresh spinner is stopped only in showGoods.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            presenter.loadGoods(true,selectedIndex)
        }

        // The popup is anchored at the category row and receives the presenter's category list and
        // current choice.
        findViewById<LinearLayout>(R.id.ll_classify).setOnClickListener {
            XPopup.Builder(activity2)
                .atView(findViewById<LinearLayout>(R.id.ll_classify))
                .hasShadowBg(false)
                .asCustom(OfenClassifyPopup(activity2,presenter.categories,presenter.selectedCategory, object: OfenClassifyPopup.ICheck {
                    override fun onCheck(cls: String) {
                        // Choosing the category that is already selected changes neither the label
                        // nor the order; a new one is re-sorted by the presenter with the current
                        // tab, without calling loadGoods.
                        if (cls != presenter.selectedCategory) {
                            presenter.selectedCategory = cls
                            findViewById<TextView>(R.id.tv_classify).text = cls
                            presenter.sortGoods(selectedIndex)
                        }
                    }
                }))
                .show()
        }

        findViewById<DslTabLayout>(R.id.tab_layout).configTabLayoutConfig {
            // Acts only on selection events with fromUser false, and takes the first entry of
            // selectIndexList as the new sort key.
            onSelectIndexChange = { _, selectIndexList, fromUser, selected ->
                if (selected && !fromUser) {
                    //切换标签
                    selectedIndex = selectIndexList.first().toInt()
                    presenter.sortGoods(selectedIndex)
                }
            }
        }

        // Closes this screen, then posts the plain string "to_cart" on the default EventBus for
        // its subscribers.
        findViewById<TextView>(R.id.tv_toCart).setOnClickListener {
            finish()
            EventBus.getDefault().post("to_cart")
        }
    }

    /**
     * Stops the refresh spinner in either case; an empty result clears the rows and replaces the
     * loading view with the no-data view.
     */
    override fun showGoods(goodsList: List<Goods>) {
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        if (CollectionUtils.isListEmpty(goodsList)) {
            adapter.setList(ArrayList())
            adapter.setEmptyView(createEmptyView())
        } else {
            adapter.setList(goodsList)
        }

    }

    fun initRecyclerView() {
        // Three columns, with 8 on every side of each cell.
        RecyclerLayouts.setGridBase(activity2, findViewById(R.id.rcv), 3)
        RecyclerLayouts.setItemDecoration(findViewById(R.id.rcv), 8, 8, 8, 8)
        adapter = object : QuickAdapter<Goods, BaseViewHolder>(R.layout.item_goods_ofen, ArrayList()) {
            // Runs on each bind, so every view state here is derived again from the item, and rows
            // recycled between items must have each toggle set both ways.
            override fun convert(holder: BaseViewHolder, item: Goods) {
                // Keeps the adapter reachable inside the InputPopup callback, where this is the
                // IInput object.
                val goodsAdapter = this
                // Called before any read of item.count, so the row shows the count GoodsUtil
                // holds.
                GoodsUtil.refreshCount(item)

                //数量
                if (item.count > 0) {
                    // A positive count shows the minus button and the count and hides the
                    // minimum-order label; at zero it is the reverse, e.g. minSupplyQty 5.0 shows
                    // "起订5", and toInt cuts a fraction, so 5.9 also shows 5.
                    holder.setGone(R.id.iv_minus, false)
                    holder.setGone(R.id.tv_count, false)
                    holder.setGone(R.id.tv_minSupplyQty, true)
                } else {
                    holder.setGone(R.id.iv_minus, true)
                    holder.setGone(R.id.tv_count, true)
                    holder.setGone(R.id.tv_minSupplyQty, false)
                }
                // 隐藏价格
                if (StatusChecker.isOrderClosed()) {
                    holder.setGone(R.id.tvRMB, true)
                    holder.setGone(R.id.tv_price, true)
                    holder.setGone(R.id.tv_unit, true)
                    holder.setGone(R.id.tv_oldPrice, true)
                }
                // 名称
                holder.setText(R.id.tv_itemName, item.appNote + item.itemName)
                //规格单位
                holder.setText(R.id.tv_unit, "/${item.unit}")
                //零售价
                holder.setText(R.id.tv_price, "${item.price}")
                //最近一次采购日期
                holder.setText(R.id.tv_lastDate, DateUtils.getDatePart(item.lastPurchaseDate))
                //最近一次采购数量
                holder.setText(R.id.tv_lastCount, "${item.lastBuyCount}")
                // 起订量
                holder.setText(R.id.tv_minSupplyQty, "起订${item.minSupplyQty.toInt()}")
                //图片
                val ivPic = holder.getView<ImageView>(R.id.iv_pic)
                GoodsItemBinder.loadGoodsPicture(context, ivPic, item)
                // 退货标签
                GoodsItemBinder.hideReturnTag(holder.getView<TextView>(R.id.tv_enReturnGoods), item)
                // 禁用
                GoodsItemBinder.bindProhibitTag(holder.getView<TextView>(R.id.tv_isProhibit), item)
                // 补货中或库存不足起订量时 显示补货
                holder.setText(R.id.tv_state,"补货中")
                // The text is set every time and only its visibility changes: for example stockQty
                // 3 against minSupplyQty 5 shows the label and hides the quantity controls, as
                // fillState "1" does.
                if((item.fillState == "1") || (item.stockQty < item.minSupplyQty)){
                    holder.setGone(R.id.tv_state,false)
                    holder.setGone(R.id.ll_changeCount,true)
                }else{
                    holder.setGone(R.id.tv_state,true)
                    holder.setGone(R.id.ll_changeCount,false)
                }
                //优惠
                val tvPrice = holder.getView<TextView>(R.id.tv_price)
                val tvOldPrice = holder.getView<TextView>(R.id.tv_oldPrice)
                // Assigning these flags replaces the paint's other flags, and the old price starts
                // hidden before each branch below decides.
                tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG)
                tvOldPrice.setVisibility(View.GONE)
                // specType "2" hides the promotion row and leaves the old price hidden; isBind "1"
                // shows bdPsPrice struck through unless ordering is closed; otherwise
                // PromotionHelper sets both prices.
                if(item.specType == "2"){
                    holder.setGone(R.id.ll_promotion,true)
                }else{
                    if (item.isBind == "1"){
                        tvOldPrice.setText("¥${item.bdPsPrice}")
                        if (!StatusChecker.isOrderClosed()) tvOldPrice.setVisibility(View.VISIBLE)
                        holder.setGone(R.id.ll_promotion,true)
                    }else{
                        PromotionHelper.bindPromotionGone(holder,item)
                        PromotionHelper.updatePrice(item, tvPrice, tvOldPrice)
                    }
                }

                //加入购物车数量
                val tvCount = holder.getView<TextView>(R.id.tv_count)
                // With measureFlag "1" the count keeps its fraction; otherwise it is cut to an
                // integer, so a count of 2.0 shows "2".
                tvCount.text = if(item.measureFlag == "1"){
                    "${item.count}"
                }else{
                    "${item.count.toInt()}"
                }
                //详情
                ivPic.setOnClickListener {
                    // The whole Goods object goes serialized under "goods" inside a "bundle"
                    // extra; bound items open BDGoodsDetailAct and all others open GoodsDetailAct.
                    val bundle = Bundle()
                    bundle.putSerializable("goods", item)
                    if(item.isBind == "1"){
                        val intent = Intent(activity2, BDGoodsDetailAct::class.java)
                        intent.putExtra("bundle",bundle)
                        activity2.startActivity(intent)
                    }else{
                        val intent = Intent(activity2, GoodsDetailAct::class.java)
                        intent.putExtra("bundle",bundle)
                        activity2.startActivity(intent)
                    }
                }
                // 点击 + 按钮时
                holder.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                    // Items with a sub-item list under display config "1" open the derivative
                    // chooser and specType "2" loads sub-items; only plain items change their
                    // count here.
                    if ((AppState.commonSetting.itemDisplayConfig == "1") && (item.hasList) && !CollectionUtils.isListEmpty(item.subItemNos)) {
                        GoodsAdapter.getDerivative(this, holder.getLayoutPosition(), activity2, this@GoodsOfenAct)
                    }else if(item.specType=="2"){
                        GoodsAdapter.loadSubItems(this, holder.getLayoutPosition(), activity2, this@GoodsOfenAct)
                    } else {
                        // The price is taken before the count changes, and item.count on the left
                        // of the test below is read before increaseCount runs, so the old count is
                        // compared with the returned one.
                        val priceAfterPromotion = PromotionHelper.calcPrice(item)
                        // Plus does nothing once GoodsUtil.increaseCount leaves the count unchanged. The fly
                        // animation and the totals refresh run only when the count can still move.
                        if (item.count != GoodsUtil.increaseCount(item)) {
                            onImageAttached(ivPic)
                            onImageReset()
                            GoodsAdapter.checkPurchaseLimit(item, holder, priceAfterPromotion, this, context)
                        }
                    }
                }

                // 点击 - 按钮时
                holder.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                    // Uses the same three-way split as plus, so items with sub-items or specType
                    // "2" are never counted down from this row.
                    if ((AppState.commonSetting.itemDisplayConfig == "1") && (item.hasList) && !CollectionUtils.isListEmpty(item.subItemNos)) {
                        GoodsAdapter.getDerivative(this, holder.getLayoutPosition(), activity2, this@GoodsOfenAct)
                    }else if(item.specType=="2"){
                        GoodsAdapter.loadSubItems(this, holder.getLayoutPosition(), activity2, this@GoodsOfenAct)
                    } else {
                        val priceAfterPromotion = PromotionHelper.calcPrice(item)
                        // Minus stops once GoodsUtil.reduceCount leaves the count unchanged and has no fly animation.
                        if (item.count != GoodsUtil.reduceCount(item)) {
                            // Only the totals are recomputed, from the shared goods map, before
                            // the purchase-limit check.
                            onImageReset()
                            GoodsAdapter.checkPurchaseLimit(item, holder, priceAfterPromotion, this, context)
                        }
                    }
                }

                // 点击数字时
                tvCount.setOnClickListener {
                    if ((AppState.commonSetting.itemDisplayConfig == "1") && (item.hasList) && !CollectionUtils.isListEmpty(item.subItemNos)) {
                        GoodsAdapter.getDerivative(this, holder.getLayoutPosition(), activity2, this@GoodsOfenAct)
                    }else if(item.specType=="2"){
                        GoodsAdapter.loadSubItems(this, holder.getLayoutPosition(), activity2, this@GoodsOfenAct)
                    } else {
                        // The popup is prefilled with the current count and opened with type 2 for
                        // measured items or 1 otherwise; the typed text passes through scaleString
                        // before applyQuantity, with the same change test as plus.
                        InputPopup(context, object : InputPopup.IInput {
                            override fun onInput(input: String, type: Int) {
                                val priceAfterPromotion = PromotionHelper.calcPrice(item)
                                val inputCount = NumberFormatter.scaleString(input)
                                if (item.count != GoodsUtil.applyQuantity(item, inputCount)) {
                                    onImageAttached(ivPic)
                                    onImageReset()
                                    // goodsAdapter is passed because this here is the IInput
                                    // object, not the adapter.
                                    GoodsAdapter.checkPurchaseLimit(item, holder, priceAfterPromotion, goodsAdapter, context)
                                }
                            }
                        }).show("请输入购买数量", if(item.measureFlag == "1") 2 else 1,
                            if(item.measureFlag == "1"){
                                "${item.count}"
                            }else{
                                "${item.count.toInt()}"
                            }
                                                       )
                    }
                }

                //详情
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    // The row sends only itemNo and opens GoodsDetailAct whatever isBind is; the
                    // picture has its own listener above.
                    val bundle = Bundle()
                    bundle.putString("itemNo",item.itemNo)
                    openActivity(GoodsDetailAct::class.java, bundle)
                }
            }
        }

        // The loading view shows until showGoods replaces the list or sets the empty view.
        adapter.setEmptyView(createLoadingView())
        // Inflated with no parent, so the footer's root layout parameters from XML are not
        // applied.
        val footView = LayoutInflater.from(activity2).inflate(R.layout.layout_bottom_line,null)
        adapter.addFooterView(footView)
        findViewById<RecyclerView>(R.id.rcv).setAdapter(adapter)
    }

    override fun showMessage(text: String) {
        bShowLoading("正在加载...")
    }

    override fun hideLoading() {
        bHideLoading()
    }

    /**
     * Counts may have changed on another screen, so every row is rebound, which runs refreshCount
     * again, and the totals are recomputed.
     */
    override fun onRestart() {
        super.onRestart()
        adapter.notifyDataSetChanged()
        onImageReset()
    }

    /**
     * Flies from the tapped picture towards the cart text inside the content layout.
     */
    override fun onImageAttached(iv_pic: ImageView) {
        //动画
        CartFlyAnimator.startFly(
            activity2,
            iv_pic,
            findViewById<RelativeLayout>(R.id.rl_content),
            findViewById<TextView>(R.id.tv_toCart)
        )
    }

    override fun onImageReset() {
        // Totals come from the shared map entry for the admin's dbBranchNo, not from the rows
        // shown.
        val goodsList = AppState.goodsByCategory[AppState.admin.dbBranchNo]

        if (!CollectionUtils.isListEmpty(goodsList)) {
            // 总数
            findViewById<TextView>(R.id.tv_count).text = "${(goodsList!!.sumOf { it.count }).toInt()}"
            // 总价
            val newList = ArrayList<Goods>()
            goodsList.forEach{ if(it.count > 0){ newList.add(it) } }
            // Only positive counts add to the money, each at its promotion price, e.g. 2 at 3.5
            // plus 1 at 4.0 gives formatDouble(11.0).
            val money = newList.sumOf { NumberFormatter.multiplyDouble(PromotionHelper.calcPrice(it), it.count) }
            findViewById<TextView>(R.id.tv_money).text = NumberFormatter.formatDouble(money)
        } else {
            // An empty or missing list shows fixed zero text.
            findViewById<TextView>(R.id.tv_count).text = "0"
            findViewById<TextView>(R.id.tv_money).text = "0.0"
        }
    }

    /**
     * Inflated against the grid without attaching, so the adapter can place it as its empty view.
     */
    fun createEmptyView(tip: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, findViewById<RecyclerView>(R.id.rcv), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = tip
        //消费点击事件
        emptyView.setOnClickListener{

        }
        return emptyView
    }

    fun createLoadingView(tip: String = "正在加载..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_loading, findViewById<RecyclerView>(R.id.rcv), false)
        emptyView.findViewById<TextView>(R.id.tv_loading).text = tip
        //消费点击事件
        emptyView.setOnClickListener{

        }
        return emptyView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posts "count_cart" on the default EventBus after the screen is destroyed, so its
        // subscribers can recount the cart.
        EventBus.getDefault().post("count_cart")
    }
}
