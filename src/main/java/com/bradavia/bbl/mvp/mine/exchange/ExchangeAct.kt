/*
 * Shows the user's exchange coupons in a three-tab list whose data lives in CartPresenter2, which
 * reports back through the CartView callbacks. initData sets up the listeners and the RecyclerView
 * before asking the presenter to load. showCoupons then picks one of the presenter's three lists
 * by the selected tab. The adapter reads tabIndex on every bind to style each row as available,
 * used or expired, and in the available tab it checks the shared AppState cart to choose the
 * button label. Tapping a row's button either asks the presenter to load the goods or opens the
 * sheet detail screen, decided by the button's current text.
 */
package com.bradavia.bbl.mvp.mine.exchange

import com.chad.library.adapter.base.BaseQuickAdapter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.cart.CartPresenter2
import app.cart.CartView
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.session.AppState
import com.angcyo.tablayout.DslTabLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.sheet_detail.SheetDetailAct
import org.greenrobot.eventbus.EventBus
import ui.RecyclerLayouts

class ExchangeAct : BaseMvpActivity<CartView, CartPresenter2>(), CartView {

    /**
     * Created in initRecyclerView; the !! uses in showCoupons and initRecyclerView rely on it
     * being set before the presenter calls back.
     */
    private var adapter:BaseQuickAdapter<Goods, BaseViewHolder>? = null
    /**
     * Selected tab: 0 picks couponList, 1 picks logList and any other value picks expiredList.
     * convert reads it at bind time, so rows are styled for whichever tab is current when they are
     * bound.
     */
    var tabIndex = 0

    override fun initData(bundle: Bundle?) {
        initStatusBar(true,R.color.white)
        findViewById<TextView>(R.id.tv_topTitle).text = "我的兑换券"
        bindListeners()
        // Must run before loadCoupons so the adapter exists by the time the presenter calls
        // showCoupons.
        initRecyclerView()
        presenter.loadCoupons()
    }

    override fun hideLoading() {
        bHideLoading()
    }

    override fun showLoading() {
        bShowLoading("正在加载...")
    }

    override fun showCoupons() {
        // Ends any pull-to-refresh spinner each time data is shown.
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        val datas = when(tabIndex){
            0 -> presenter.couponList
            1 -> presenter.logList
            else -> presenter.expiredList
        }
        // When the chosen list is empty, the loading placeholder installed in initRecyclerView is
        // replaced by the "no data" view. Otherwise only the list contents change.
        if (CollectionUtils.isListEmpty(datas)){
            adapter!!.setList(datas)
            adapter!!.setEmptyView(createEmptyView())
        } else adapter!!.setList(datas)
    }

    /**
     * Inflated with the RecyclerView as layout parent but not attached, so its layout params suit
     * the list. The empty click listener makes the placeholder clickable, so taps on it do
     * nothing.
     */
    fun createEmptyView(text:String = "没有数据..."):View{
        val emptyView = layoutInflater.inflate(R.layout.layout_empty,findViewById<RecyclerView>(R.id.rcv_exchange), false)
        emptyView.findViewById<TextView>(R.id.tv_notData).text = text
        emptyView.setOnClickListener{  }
        return emptyView
    }

    /**
     * Same as createEmptyView but with the loading layout; it serves as the adapter's empty view
     * until the first result arrives.
     */
    fun createLoadingView(text:String = "正在加载..."):View{
        val emptyView = layoutInflater.inflate(R.layout.layout_loading,findViewById<RecyclerView>(R.id.rcv_exchange), false)
        emptyView.findViewById<TextView>(R.id.tv_loading).text = text
        emptyView.setOnClickListener{  }
        return emptyView
    }

    /**
     * Rebinding every row re-runs the cart check in convert, so a coupon just added to the cart
     * flips to the added label. The "count_cart" string is posted to any EventBus subscriber of
     * it.
     */
    override fun refreshCart() {
        adapter?.notifyDataSetChanged()
        EventBus.getDefault().post("count_cart")
    }

    private fun initRecyclerView(){
        RecyclerLayouts.setBaseVertical(activity,findViewById(R.id.rcv_exchange))
        RecyclerLayouts.setItemDecoration(findViewById(R.id.rcv_exchange),15,15,0,0)
        adapter = object : BaseQuickAdapter<Goods, BaseViewHolder>(R.layout.item_mine_exchange, mutableListOf()){
            override fun convert(holder: BaseViewHolder, item: Goods) {
                val addCartView = holder.getView<TextView>(R.id.tv_addCart)
                // A specType of "2" shows the more-spec label, since setGone with false makes it
                // visible; any other value hides it.
                if (item.specType == "2") holder.setGone(R.id.tv_moreSpec,false) else holder.setGone(R.id.tv_moreSpec,true)

                // Each branch sets every styled view itself, so a holder recycled from another tab
                // does not keep stale colors, visibility or labels.
                when (tabIndex) {
                    0 -> {
                        holder.setImageResource(R.id.iv_type, R.mipmap.mine_exchange_orange)
                        holder.setTextColor(R.id.tv_itemName, ContextCompat.getColor(activity, R.color.gray_3))
                        holder.setTextColor(R.id.tv_moreSpec, ContextCompat.getColor(activity, R.color.red))
                        holder.setTextColor(R.id.tv_rmb, ContextCompat.getColor(activity, R.color.pink))
                        holder.setTextColor(R.id.tv_price, ContextCompat.getColor(activity, R.color.pink))
                        holder.setVisible(R.id.ll_price,true)
                        holder.setVisible(R.id.ll_sheetNo,false)
                        holder.setGone(R.id.ll_batchNo,false)
                        // Goods already in the cart of the current branch
                        val list = AppState.goodsByCategory[AppState.admin.dbBranchNo] as List<Goods>?
                        if (!CollectionUtils.isListEmpty(list)){
                            // A cart entry counts if its itemNo equals the coupon's itemNo or its
                            // parentItemNo does. For example, a coupon for item "A" is marked as
                            // added if the cart holds "A" or a variant whose parentItemNo is "A".
                            val listFilter = list!!.filter { it.itemNo == item.itemNo || it.parentItemNo == item.itemNo }
                            if (!CollectionUtils.isListEmpty(listFilter)){
                                holder.setTextColor(R.id.tv_addCart, ContextCompat.getColor(activity, R.color.gray_9))
                                holder.setBackgroundResource(R.id.tv_addCart, R.drawable.bg_gray9_line_5)
                                // The click handler compares against this exact label, so once a
                                // coupon is marked as added, tapping its button does nothing.
                                holder.setText(R.id.tv_addCart,"已加入购物车")
                            }else{
                                holder.setTextColor(R.id.tv_addCart, ContextCompat.getColor(activity, R.color.white))
                                holder.setBackgroundResource(R.id.tv_addCart, R.drawable.bg_pink_round_23)
                                holder.setText(R.id.tv_addCart,"加入购物车")
                            }
                        }else{
                            holder.setTextColor(R.id.tv_addCart, ContextCompat.getColor(activity, R.color.white))
                            holder.setBackgroundResource(R.id.tv_addCart, R.drawable.bg_pink_round_23)
                            holder.setText(R.id.tv_addCart,"加入购物车")
                        }
                        holder.setText(R.id.tv_endDate,DateUtils.getDatePart(item.validEndDate))
                        holder.setText(R.id.tv_count,NumberFormatter.intString(item.couponsQnty))
                    }
                    1 -> {
                        holder.setImageResource(R.id.iv_type, R.mipmap.mine_exchange_gray)
                        holder.setTextColor(R.id.tv_itemName, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setTextColor(R.id.tv_moreSpec, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setTextColor(R.id.tv_rmb, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setTextColor(R.id.tv_price, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setTextColor(R.id.tv_addCart, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setBackgroundResource(R.id.tv_addCart, R.drawable.bg_gray9_line_5)
                        holder.setText(R.id.tv_addCart,"已使用")
                        // Used coupons hide the price row but keep its space, because setVisible
                        // with false leaves the view invisible rather than gone. They show the
                        // sheet number and the bought quantity in place of the coupon count.
                        holder.setVisible(R.id.ll_price,false)
                        holder.setVisible(R.id.ll_sheetNo,true)
                        holder.setGone(R.id.ll_batchNo,true)
                        holder.setText(R.id.tv_sheetNo,item.sheetNo)
                        holder.setText(R.id.tv_count,NumberFormatter.intString(item.buyQty))
                    }
                    else -> {
                        holder.setImageResource(R.id.iv_type, R.mipmap.mine_exchange_gray)
                        holder.setTextColor(R.id.tv_itemName, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setTextColor(R.id.tv_moreSpec, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setTextColor(R.id.tv_rmb, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setTextColor(R.id.tv_price, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setTextColor(R.id.tv_addCart, ContextCompat.getColor(activity, R.color.gray_9))
                        holder.setBackgroundResource(R.id.tv_addCart, R.drawable.bg_gray9_line_5)
                        holder.setVisible(R.id.ll_price,true)
                        holder.setVisible(R.id.ll_sheetNo,false)
                        holder.setGone(R.id.ll_batchNo,false)
                        // This label matches neither branch of the click handler, so tapping an
                        // expired coupon does nothing.
                        holder.setText(R.id.tv_addCart,"已过期")
                        holder.setText(R.id.tv_endDate,DateUtils.getDatePart(item.validEndDate))
                        holder.setText(R.id.tv_count,NumberFormatter.intString(item.couponsQnty))
                    }
                }

                // These fields are filled the same way for every tab, after the tab-specific
                // branch has run.
                holder.setText(R.id.tv_batchNo,item.batchNo)
                holder.setText(R.id.tv_itemName,item.itemName)
                holder.setText(R.id.tv_itemSize,item.itemSize)
                holder.setText(R.id.tv_price,NumberFormatter.formatDouble(item.avgAmt))

                // The listener is set again on each bind and branches on the displayed text, so
                // the labels set above also act as the button's state. Renaming any of them means
                // changing these comparisons too.
                addCartView.setOnClickListener {
                    val text = addCartView.text.toString()
                    if (text == "加入购物车"){
                        // Asks the presenter to load the goods for this coupon's item, passing its
                        // item number and spec type.
                        presenter.loadGoods(item.itemNo,item.specType)
                    }else if (text == "已使用"){
                        val bundle = Bundle()
                        bundle.putString("sheetNo", item.sheetNo)
                        // Passes the coupon's sheetNo under the key "sheetNo" to the sheet detail
                        // screen.
                        openActivity(SheetDetailAct::class.java, bundle)
                    }
                }
            }
        }
        // The loading view shows while the adapter is still empty, before the first showCoupons
        // call.
        adapter!!.setEmptyView(createLoadingView())
        findViewById<RecyclerView>(R.id.rcv_exchange).adapter = adapter
    }

    override fun createPresenter() = CartPresenter2(this)

    override fun getLayoutId() = R.layout.act_mine_exchange

    private fun bindListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<DslTabLayout>(R.id.tab_layout).configTabLayoutConfig {
            // The list switches only when the callback reports fromTouch as true and fromUser as
            // false. The first selected index becomes tabIndex, and showCoupons picks again from
            // the lists the presenter already holds, without starting a new load.
            onSelectIndexChange = { index, selectIndexList, fromUser, fromTouch ->
                if (fromTouch && !fromUser){
                    tabIndex = selectIndexList.first()
                    showCoupons()
                }
            }
        }
    }
}
