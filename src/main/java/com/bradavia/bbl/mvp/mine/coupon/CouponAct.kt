/*
 * Shows the user's coupons in a three-tab list, loading each status through CouponPresenter for a
 * window that runs from 30 days before today to today. initData wires the listeners and builds the
 * adapter before it sends the first query, so the adapter already exists when the presenter calls
 * showCoupons. The couponStatus field is shared state: a tab change sets it, every query sends it,
 * and the adapter reads it while binding each row. On a tab switch the presenter's cached list for
 * that status is reused when it is non-null; otherwise a loading view is shown and the list is
 * queried again.
 */
package com.bradavia.bbl.mvp.mine.coupon

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Coupon
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import app.coupon.CouponListView
import app.dialog.ConfirmDialog
import kotlinx.android.synthetic.main.act_mine_coupon.*
import org.json.JSONArray
import ui.RecyclerLayouts

/**
 * 描述：我的優惠券
 *
 */
class CouponAct : BaseMvpActivity<CouponListView, CouponPresenter>(), CouponListView {

    /**
     * Set once in initData. Refreshes and tab queries all reuse the same window.
     */
    var startDate: String = ""
    var endDate: String = ""

    var adapter: BaseQuickAdapter<Coupon, BaseViewHolder>? = null
    /**
     * Status code sent with every query. "2" matches tab index 0. convert reads this value for
     * every row, so it must be set before a list is shown.
     */
    var couponStatus: String = "2"

    override fun getLayoutId(): Int {
        return R.layout.act_mine_coupon
    }

    override fun initData(extras: Bundle?) {
        initStatusBar(isCustomToggleLight = true, color = R.color.white)

        tv_topTitle.setText("我的优惠券")

        initListeners()

        initRecyclerView()

        // The end is today and the start is 30 days earlier. Refreshing does not recompute either
        // date.
        endDate = DateUtils.getCurrentDate()
        startDate = DateUtils.addDays(endDate, -30)


        presenter.searchCouponList(couponStatus, startDate, endDate)
    }

    override fun createPresenter(): CouponPresenter {
        return CouponPresenter(this)
    }

    fun onBackClick(v: View) {
        finish()
    }

    /**
     * Re-queries only the currently selected status. The refresh indicator is stopped later in
     * showCoupons.
     */
    fun onRefresh(refreshLayout: RefreshLayout) {
        presenter.searchCouponList(couponStatus, startDate, endDate)
    }

    /**
     * Tapping the empty view does nothing, so it does not trigger a retry.
     */
    fun onEmptyClick(v: View) {

    }

    fun onLoadingClick(v: View) {

    }

    private fun initListeners() {
        iv_back.setOnClickListener { onBackClick(it) }

        refreshLayout.setOnRefreshListener { onRefresh(it) }

        tab_layout.configTabLayoutConfig {
            // Only user taps that move to a different tab act here; reselections and programmatic
            // changes are ignored. Tab index 0 maps to "2", 1 to "3" and 2 to "1", and each is
            // paired with its own presenter cache.
            onSelectIndexChange = { fromIndex, selectIndexList, reselect, fromUser ->
                if (fromUser && !reselect) {
                    when (selectIndexList.first()) {
                        0 -> {
                            couponStatus = "2"

                            val usedCoupons = presenter.usedCoupons
                            // Null means this status has not been loaded yet. An empty cached list
                            // counts as loaded and goes straight to showCoupons, which shows the
                            // empty view.
                            if (usedCoupons == null) {
                                adapter!!.setEmptyView(createLoadingView())

                                presenter.searchCouponList(couponStatus, startDate, endDate)
                            } else {
                                showCoupons(usedCoupons)
                            }
                        }

                        1 -> {
                            couponStatus = "3"

                            val expiredCoupons = presenter.expiredCoupons
                            if (expiredCoupons == null) {
                                adapter!!.setEmptyView(createLoadingView())

                                presenter.searchCouponList(couponStatus, startDate, endDate)
                            } else {
                                showCoupons(expiredCoupons)
                            }
                        }

                        2 -> {
                            couponStatus = "1"

                            val availableCoupons = presenter.availableCoupons
                            if (availableCoupons == null) {
                                adapter!!.setEmptyView(createLoadingView())

                                presenter.searchCouponList(couponStatus, startDate, endDate)
                            } else {
                                showCoupons(availableCoupons)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun showCoupons(couponList: List<Coupon>) {
        // Runs for every result, empty or not, so the pull-to-refresh indicator is stopped on both
        // paths.
        refreshLayout.finishRefresh()

        if (CollectionUtils.isListEmpty(couponList)) {
            // The data is cleared so that the empty view takes the place of rows left over from
            // the previous tab.
            adapter!!.setNewData(ArrayList())
            adapter!!.setEmptyView(createEmptyView())
        } else {
            adapter!!.setList(couponList)
        }
    }

    fun createLoadingView(desc: String = "正在加载..."): View {
        // Inflated against rcv_coupon without attaching, so the list's layout params apply while
        // the adapter places the view itself.
        val emptyView = layoutInflater.inflate(R.layout.layout_loading, rcv_coupon, false)
        val tvLoading = emptyView.findViewById<TextView>(R.id.tv_loading)
        tvLoading.text = desc
        emptyView.setOnClickListener { onLoadingClick(it) }

        return emptyView
    }

    private fun createEmptyView(desc: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_coupon, false)
        val tv_notData = emptyView.findViewById<TextView>(R.id.tv_notData)
        tv_notData.text = desc
        emptyView.setOnClickListener { onEmptyClick(it) }

        return emptyView
    }

    private fun initRecyclerView() {
        val context = getActivity2()
        val recyclerView = rcv_coupon

        RecyclerLayouts.setBaseVertical(context, recyclerView)
        RecyclerLayouts.setItemDecoration(recyclerView, 15, 15, 0, 0)

        // Binds each Coupon to item_mine_coupon. Its styling depends on the activity's
        // couponStatus, not on any field of the coupon.
        adapter = object : BaseQuickAdapter<Coupon, BaseViewHolder>(
            layoutResId = R.layout.item_mine_coupon,
            data = ArrayList()) {

            override fun convert(holder: BaseViewHolder, item: Coupon) {
                // "2" hides the iv_type badge and uses the orange amount image. "3" shows the used
                // badge. Any other value, including "1", shows the overdue badge. Both of those
                // cases use the grey amount image.
                if (couponStatus == "2") { //可用
                    holder.setGone(R.id.iv_type, true)
                    holder.setImageResource(R.id.iv_money, R.mipmap.mine_coupon_orange)
                } else if (couponStatus == "3") { //已使用
                    holder.setGone(R.id.iv_type, false)
                    holder.setImageResource(R.id.iv_type, R.mipmap.mine_coupon_used)
                    holder.setImageResource(R.id.iv_money, R.mipmap.mine_coupon_gray)
                } else { //已过期
                    holder.setGone(R.id.iv_type, false)
                    holder.setImageResource(R.id.iv_type, R.mipmap.mine_coupon_overdue)
                    holder.setImageResource(R.id.iv_money, R.mipmap.mine_coupon_gray)
                }

                // toInt truncates the amount, so a subAmt of 5.9 is shown as "5".
                holder.setText(R.id.tv_subAmt, "" + item.subAmt.toInt())
                holder.setText(R.id.tv_limitAmt, NumberFormatter.formatDouble(item.limitAmt))
                holder.setText(R.id.tv_startDate, DateUtils.getBeforeDot(item.startDate))
                holder.setText(R.id.tv_endDate, DateUtils.getBeforeDot(item.endDate))

                // Only a bundling of exactly "0" hides tv_contain; any other value shows it.
                if ("0" == item.bundling) {
                    holder.setGone(R.id.tv_contain, true)
                } else {
                    holder.setGone(R.id.tv_contain, false)
                }

                val tv_instructions = holder.getView<TextView>(R.id.tv_instructions)
                // Assigning flags replaces every paint flag at once, which is why anti-aliasing is
                // switched back on in the next line.
                tv_instructions.paint.flags = Paint.UNDERLINE_TEXT_FLAG
                tv_instructions.paint.isAntiAlias = true
                if (StringUtils.isBlank(item.filterType)) { //未指定
                    holder.setText(R.id.tv_type, "全场券")
                } else {
                    if ("0" == item.filterType) { // 商品
                        holder.setText(R.id.tv_type, "商品券")
                    } else if ("1" == item.filterType) { // 类别
                        holder.setText(R.id.tv_type, "类别券")
                    } else if ("2" == item.filterType) { // 品牌
                        holder.setText(R.id.tv_type, "品牌券")
                    }
                }
                // Builds the dialog text when the link is tapped. Non-blank instructions always
                // win. Otherwise a blank filterType gives the whole-store text, "0", "1" or "2"
                // give a restriction prefix followed by the names from buildFilterNames, and any
                // other filterType gives an empty message.
                tv_instructions.setOnClickListener {
                    var desc = "使用说明"
                    var btnTxt = "我知道了"
                    var content = "全场商品可用"
                    if (StringUtils.isBlank(item.filterType)) {
                        content = if (StringUtils.isBlank(item.instructions)) {
                            "全场商品可用"
                        } else {
                            item.instructions
                        }
                    } else {
                        if ("0" == item.filterType) { // 商品
                            content = if (StringUtils.isBlank(item.instructions)) {
                                "仅限以下商品可用:  ${buildFilterNames(item)}"
                            } else {
                                item.instructions
                            }
                        } else if ("1" == item.filterType) { // 类别
                            content = if (StringUtils.isBlank(item.instructions)) {
                                "仅限以下类别商品可用:  ${buildFilterNames(item)}"
                            } else {
                                item.instructions
                            }
                        } else if ("2" == item.filterType) { // 品牌
                            content = if (StringUtils.isBlank(item.instructions)) {
                                "仅限以下品牌商品可用:  ${buildFilterNames(item)}"
                            } else {
                                item.instructions
                            }
                        } else {
                            content = ""
                        }
                    }

                    // A new dialog is created on every tap.
                    ConfirmDialog(getActivity2()).showUpDownRight(desc, content, btnTxt)
                }
            }
        }

        // The loading view stays visible until the presenter's first result replaces it through
        // showCoupons.
        adapter!!.setEmptyView(createLoadingView())
        recyclerView.adapter = adapter
    }

    /**
     * Joins the filterName of each object in the filterDatas JSON array with "、". An empty array
     * gives "".
     */
    private fun buildFilterNames(item: Coupon): String {
        val buffer = StringBuffer("")
        try {
            val array = JSONArray(item.filterDatas)
            for (i in 0 until array.length()) {
                val filterObject = array.getJSONObject(i)
                val filterName = filterObject.getString("filterName")
                buffer.append(filterName)
                if (i != array.length() - 1) {
                    buffer.append("、")
                }
            }
        } catch (e: Exception) {
            // On any parse failure the trace is printed and the names gathered so far are
            // returned. For example, [{"filterName":"A"},{}] returns "A、", because the separator
            // is added before the second object fails.
            e.printStackTrace()
        }
        return buffer.toString()
    }

}
