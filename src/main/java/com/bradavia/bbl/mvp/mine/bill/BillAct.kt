/*
 * Shows a list of bills between a start and end date, filtered by receive and pay status, with the
 * filter controls kept in a side drawer. The filter state lives in the date, rangeType,
 * receiveState and payState fields. Drawer clicks only change that state and repaint the controls
 * through refreshFilterViews. Only the confirm and reset buttons, plus the first load in initData,
 * ask BalancePresenter.loadBills for data. The presenter answers through showBills, which fills
 * the adapter and the count and total views, and through showLoading/hideLoading.
 */
package com.bradavia.bbl.mvp.mine.bill

import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.chad.library.adapter.base.BaseQuickAdapter
import androidx.core.content.ContextCompat
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Bill
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.bill_detail.BillDetailAct

import app.balance.BalancePresenter
import app.balance.BalanceView

import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter

import kotlinx.android.synthetic.main.act_mine_bill.*

import ui.RecyclerLayouts

class BillAct : BaseMvpActivity<BalanceView, BalancePresenter>(), BalanceView {

    /**
     * Styling for a highlighted filter button; unhighlighted buttons use normalBackground with the
     * baseThemeResId text color.
     */
    private val selectedTextColor = R.color.white
    private val selectedBackground = R.drawable.bg_theme_round_5
    private val normalBackground = R.drawable.bg_theme_line_5

    /**
     * Formatted once when the activity is created, so it does not move if the screen stays open
     * past midnight; the end-date picker uses it as its upper bound.
     */
    private var today = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.getDatePattern())

    private var endDate = today
    private var startDate = DateUtils.addMonths(today, -1)
    private var rangeType = 1 // 0=自定义，1=近一个月，2=近三个月，3=近六个月
    private var receiveState = 0 // 0=全部，1=未收款，2=已收款，3=部分收款
    private var payState = 0 // 0=全部，1=未支付，2=已支付，3=部分支付
    /**
     * Stays null until initRecyclerView runs; showBills dereferences it with !!, so initData must
     * build the list before the first load is requested.
     */
    private var adapter: BaseQuickAdapter<Bill, BaseViewHolder>? = null

    private fun createEmptyView(text: String = "没有数据...") = layoutInflater.inflate(
        R.layout.layout_empty,
        rcv_bill,
        false
    ).apply {
        findViewById<TextView>(R.id.tv_notData).text = text
        // An empty listener makes the placeholder clickable, so taps on it stop there instead of
        // reaching the list.
        setOnClickListener { }
    }

    private fun createLoadingView(text: String = "正在加载...") = layoutInflater.inflate(
        R.layout.layout_loading,
        rcv_bill,
        false
    ).apply {
        findViewById<TextView>(R.id.tv_loading).text = text
        setOnClickListener { }
    }

    private fun initRecyclerView() {
        rcv_bill.apply {
            RecyclerLayouts.setBaseVertical(activity, this)
            RecyclerLayouts.setItemDecoration(this, 7, 7, 0, 0)
        }

        // Each row shows sheet number, date and time split from workDate, the formatted amount and
        // a combined status.
        adapter = object : BaseQuickAdapter<Bill, BaseViewHolder>(R.layout.item_mine_bill, ArrayList()) {
            override fun convert(holder: BaseViewHolder, item: Bill) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.getDatePart(item.workDate))
                holder.setText(R.id.tv_time, DateUtils.getTimePart(item.workDate))
                holder.setText(R.id.tv_sheetMoney, NumberFormatter.formatDouble(item.sheetAmt))

                // 支付状态: 0=未支付，1=已支付，2=部分支付
                val payStatus = when (item.payStatus) {
                    "0" -> "未支付"
                    "1" -> "已支付"
                    "2" -> "部分支付"
                    else -> ""
                }
                // 收款状态: 0=未收款，1=已收款，2=部分收款
                val receiptStatus = when (item.receiptStatus) {
                    "0" -> "未收款"
                    "1" -> "已收款"
                    "2" -> "部分收款"
                    else -> ""
                }
                // The two labels are joined with a space, e.g. payStatus "1" and receiptStatus "2"
                // give "已支付 部分收款"; an unknown code adds an empty label.
                holder.setText(R.id.tv_state, "$payStatus $receiptStatus")
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    openActivity(BillDetailAct::class.java, Bundle().apply {
                        // The detail screen receives the whole Bill under the key "bill", so Bill
                        // must stay Serializable.
                        putSerializable("bill", item)
                    })
                }
            }
        }
        // The loading placeholder shows until showBills replaces the data or swaps in the empty
        // placeholder.
        adapter!!.setEmptyView(createLoadingView())
        rcv_bill.adapter = adapter
    }

    override fun createPresenter() = BalancePresenter(this)
    override fun getLayoutId() = R.layout.act_mine_bill

    private fun bindClickListeners() {
        iv_back.setOnClickListener {
            finish()
        }
        ll_topRight.setOnClickListener {
            drawerLayout.openDrawer(ll_screen)
        }
        tv_startDate.setOnClickListener {
            // The start-date picker is bounded by a fixed earliest date and the current endDate,
            // so a picked start can never fall after the end.
            TimePickerBuilder(activity) { date, _ ->
                val selected = DateUtils.formatDate(date, DateUtils.getDatePattern())
                if (startDate != selected) {
                    startDate = selected
                    // A hand-picked date drops any preset, so rangeType 0 leaves all three range
                    // buttons unhighlighted.
                    rangeType = 0
                    refreshFilterViews()
                }
            }
                .setDate(DateUtils.parseCalendar(startDate, DateUtils.getDatePattern()))
                .setRangeDate(DateUtils.parseCalendar("2017-01-01", DateUtils.getDatePattern()), DateUtils.parseCalendar(endDate, DateUtils.getDatePattern()))
                .build().show()
        }
        tv_endDate.setOnClickListener {
            // The end-date picker is bounded by startDate and today, keeping start ≤ end ≤ today.
            TimePickerBuilder(activity) { date, _ ->
                val selected = DateUtils.formatDate(date, DateUtils.getDatePattern())
                if (endDate != selected) {
                    endDate = selected
                    rangeType = 0
                    refreshFilterViews()
                }
            }
                .setDate(DateUtils.parseCalendar(endDate, DateUtils.getDatePattern()))
                .setRangeDate(DateUtils.parseCalendar(startDate, DateUtils.getDatePattern()), DateUtils.parseCalendar(today, DateUtils.getDatePattern()))
                .build().show()
        }
        // Tapping the preset that is already active does nothing; otherwise the range is
        // recomputed from the current clock rather than from the today field.
        tv_oneMonth.setOnClickListener {
            if (rangeType != 1) {
                endDate = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.getDatePattern())
                startDate = DateUtils.addMonths(endDate, -1)
                rangeType = 1
                refreshFilterViews()
            }
        }
        tv_threeMonth.setOnClickListener {
            if (rangeType != 2) {
                endDate = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.getDatePattern())
                startDate = DateUtils.addMonths(endDate, -3)
                rangeType = 2
                refreshFilterViews()
            }
        }
        tv_sixMonth.setOnClickListener {
            if (rangeType != 3) {
                endDate = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.getDatePattern())
                startDate = DateUtils.addMonths(endDate, -6)
                rangeType = 3
                refreshFilterViews()
            }
        }
        tv_unReceive.setOnClickListener {
            // Receive buttons toggle: tapping the active one returns to 0 (all), e.g. receiveState
            // 1 plus another tap on tv_unReceive gives 0; tapping a different one switches to it.
            receiveState = if (receiveState == 1) 0 else 1
            refreshFilterViews()
        }
        tv_receive.setOnClickListener {
            receiveState = if (receiveState == 2) 0 else 2
            refreshFilterViews()
        }
        tv_receivePart.setOnClickListener {
            receiveState = if (receiveState == 3) 0 else 3
            refreshFilterViews()
        }
        // Pay buttons only set their value, so a second tap keeps the same selection; resetting is
        // the way back to 0.
        tv_unPay.setOnClickListener {
            payState = 1
            refreshFilterViews()
        }
        tv_pay.setOnClickListener {
            payState = 2
            refreshFilterViews()
        }
        tv_payPart.setOnClickListener {
            payState = 3
            refreshFilterViews()
        }
        // Reset selects the six-month preset and clears both status filters, then reloads at once
        // without waiting for confirmation.
        bt_reset.setOnClickListener {
            endDate = DateUtils.formatMillis(System.currentTimeMillis(), DateUtils.getDatePattern())
            startDate = DateUtils.addMonths(endDate, -6)
            rangeType = 3
            receiveState = 0
            payState = 0
            refreshFilterViews()
            drawerLayout.closeDrawers()
            // Both drawer buttons pass true as the last argument, while the first load in initData
            // omits it.
            presenter.loadBills(startDate, endDate, payState, receiveState, true)
        }
        // Confirm applies whatever the drawer state currently holds; changes made in the drawer
        // are not sent until this or reset is tapped.
        bt_sure.setOnClickListener {
            drawerLayout.closeDrawers()
            presenter.loadBills(startDate, endDate, payState, receiveState, true)
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "对账单"
        tv_topRight.text = "筛选"
        ll_topRight.visibility = View.VISIBLE

        bindClickListeners()

        // Paints the controls for the initial one-month range and "all" status values before any
        // data arrives.
        refreshFilterViews()

        // The adapter must exist before loadBills is called, because the presenter's answer goes
        // to showBills, which uses it.
        initRecyclerView()
        presenter.loadBills(startDate, endDate, payState, receiveState)
    }

    /**
     * An empty or missing list clears the rows and replaces the loading placeholder with the "no
     * data" one; otherwise the rows are replaced with billList.
     */
    override fun showBills(billList: MutableList<Bill>) {
        if (CollectionUtils.isListEmpty(billList)) {
            adapter!!.setNewData(ArrayList())
            adapter!!.setEmptyView(createEmptyView())
        } else {
            adapter!!.setList(billList)
        }

        // Totals are taken from the returned list, e.g. two bills of 10.5 and 4.5 give a count of
        // "2" and a total formatted from 15.0.
        tv_sheet.text = billList.size.toString()
        tv_money.text = NumberFormatter.formatDouble(billList.sumOf { it.sheetAmt })
    }

    override fun showLoading() {
        bShowLoading("正在加载...")
    }

    override fun hideLoading() {
        bHideLoading()
    }

    /**
     * Repaints every filter control from the state fields: in each group at most the button whose
     * value matches is highlighted, and value 0 highlights none.
     */
    private fun refreshFilterViews() {
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerOpened(drawerView: View) {

            }

            override fun onDrawerClosed(drawerView: View) {
                // Closing the drawer hides the soft keyboard.
                hideKeyboard()
            }

            override fun onDrawerStateChanged(newState: Int) {

            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

            }
        })
        tv_startDate.text = startDate
        tv_endDate.text = endDate

        tv_oneMonth.setBackgroundResource(if (rangeType == 1) selectedBackground else normalBackground)
        tv_oneMonth.setTextColor(ContextCompat.getColor(activity, if (rangeType == 1) selectedTextColor else baseThemeResId))
        tv_threeMonth.setBackgroundResource(if (rangeType == 2) selectedBackground else normalBackground)
        tv_threeMonth.setTextColor(ContextCompat.getColor(activity, if (rangeType == 2) selectedTextColor else baseThemeResId))
        tv_sixMonth.setBackgroundResource(if (rangeType == 3) selectedBackground else normalBackground)
        tv_sixMonth.setTextColor(ContextCompat.getColor(activity, if (rangeType == 3) selectedTextColor else baseThemeResId))

        tv_unReceive.setBackgroundResource(if (receiveState == 1) selectedBackground else normalBackground)
        tv_unReceive.setTextColor(ContextCompat.getColor(activity, if (receiveState == 1) selectedTextColor else baseThemeResId))
        tv_receive.setBackgroundResource(if (receiveState == 2) selectedBackground else normalBackground)
        tv_receive.setTextColor(ContextCompat.getColor(activity, if (receiveState == 2) selectedTextColor else baseThemeResId))
        tv_receivePart.setBackgroundResource(if (receiveState == 3) selectedBackground else normalBackground)
        tv_receivePart.setTextColor(ContextCompat.getColor(activity, if (receiveState == 3) selectedTextColor else baseThemeResId))

        tv_unPay.setBackgroundResource(if (payState == 1) selectedBackground else normalBackground)
        tv_unPay.setTextColor(ContextCompat.getColor(activity, if (payState == 1) selectedTextColor else baseThemeResId))
        tv_pay.setBackgroundResource(if (payState == 2) selectedBackground else normalBackground)
        tv_pay.setTextColor(ContextCompat.getColor(activity, if (payState == 2) selectedTextColor else baseThemeResId))
        tv_payPart.setBackgroundResource(if (payState == 3) selectedBackground else normalBackground)
        tv_payPart.setTextColor(ContextCompat.getColor(activity, if (payState == 3) selectedTextColor else baseThemeResId))
    }
}
