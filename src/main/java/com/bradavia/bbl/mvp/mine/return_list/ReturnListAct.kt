/*
 * Shows the after-sales return sheets in a list, filtered by the selected tab and reloaded
 * whenever an EventBus "refresh_return" string arrives. initData registers for events, sets up the
 * header, listeners and adapter, then asks the presenter for sheets at selectedIndex. The
 * onSheetsLoaded listener callback either fills the adapter or swaps the loading view for an empty
 * view. selectedIndex is shared by the tab listener and the refresh handler, so a refresh keeps
 * the current filter. The adapter is lateinit, so initRecyclerView must run before any load result
 * arrives.
 */
package com.bradavia.bbl.mvp.mine.return_list

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Sheet
import com.bradavia.bbl.dialog.ReturnStockTypePopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.mine.drsheet_detail.DrSheetDetailAct
import com.bradavia.bbl.mvp.mine.return_add.ReturnAddAct
import com.bradavia.bbl.mvp.mine.return_can_list.ReturnCanListAct
import kotlinx.android.synthetic.main.act_mine_return_list.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.sheet.SheetListener
import app.sheet.SheetPresenter
import app.common.CollectionUtils
import app.common.DateUtils
import app.common.NumberFormatter
import app.common.StringUtils
import ui.RecyclerLayouts

/**
 * 售后退货界面
 */
class ReturnListAct : BaseMvpActivity<SheetListener, SheetPresenter>(), SheetListener {
    //筛选位置
    var selectedIndex = 0

    //创建Adapter
    lateinit var adapter: BaseQuickAdapter<Sheet, BaseViewHolder>

    /**
     * The load is requested only after initRecyclerView has assigned adapter; reversing these
     * steps would let onSheetsLoaded touch an uninitialized lateinit property.
     */
    override fun initData(bundle: Bundle?) {
        //注册EventBus
        EventBus.getDefault().register(this)
        //设置标题
        tv_topTitle.text = "售后退货"
        //设置右侧图标
        iv_topRight.setImageResource(R.mipmap.add)
        // Both the container and the icon are made visible; showing only one would leave the add
        // button hidden or untappable.
        ll_topRight.visibility = View.VISIBLE
        iv_topRight.visibility = View.VISIBLE
        //初始化事件
        initListeners()

        //初始化订单列表
        initRecyclerView()
        //加载订单
        presenter.loadSheets(selectedIndex)
    }

    /**
     * On an empty result the list is cleared before the empty view is set, so rows from an earlier
     * filter disappear and the loading view set at startup is replaced.
     */
    override fun onSheetsLoaded(returnSheetList: MutableList<Sheet>) {
        // 检查列表是否为空，如果为空则绑定空布局
        if (CollectionUtils.isListEmpty(returnSheetList)) {
            adapter.setList(mutableListOf())
            adapter.setEmptyView(createEmptyView())
        } else {
            adapter.setList(returnSheetList)
        }
    }

    /**
     * Inflated against rcv_sheet without attaching, so it gets the list's layout params while the
     * adapter decides where it is added.
     */
    fun createEmptyView(message: String = "没有数据..."): View {
        val emptyView = layoutInflater.inflate(R.layout.layout_empty, rcv_sheet, false)
        val tvNotData = emptyView.findViewById<TextView>(R.id.tv_notData)
        tvNotData.text = message
        return emptyView
    }

    /**
     * Used as the adapter's first empty view, so the list shows this text until the first result
     * replaces it.
     */
    fun createLoadingView(message: String = "正在加载..."): View {
        // 加载布局 XML
        val loadingView = layoutInflater.inflate(R.layout.layout_loading, rcv_sheet, false)
        val tvLoading = loadingView.findViewById<TextView>(R.id.tv_loading)
        tvLoading.text = message
        return loadingView
    }

    /**
     * Unregistering here pairs with the registration in initData, so no refresh events reach a
     * destroyed activity.
     */
    override fun onDestroy() {
        // 解注册 方法 EventBus
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * 监听EventBus广播，并处理
     *
     * @param event
     */
    @Subscribe
    fun onGetEventBus(event: String) {
        // Only "refresh_return" triggers a reload, and it reuses selectedIndex so the active tab's
        // filter is kept; other strings are ignored.
        when (event) {
            "refresh_return" -> {
                presenter.loadSheets(selectedIndex)
            }
        }
    }

    /**
     * 事件监听处理
     */
    fun initListeners() {
        // 返回事件监听
        iv_back.setOnClickListener { finish() }
        // 标题右侧事件监听
        iv_topRight.setOnClickListener { ReturnStockTypePopup(this).show() }
        // 筛选事件监听
        tab_layout.configTabLayoutConfig {
            // Ignores programmatic changes and taps on the tab that was already selected, so a
            // reload happens only when the user picks a new tab.
            onSelectIndexChange = { _, selectIndexList, wasSelected, fromUser ->
                if (fromUser && !wasSelected) {
                    selectedIndex = selectIndexList.first()
                    presenter.filterSheets(selectedIndex)
                }
            }
        }
    }

    /**
     * 跳转到具体的功能页
     *
     * @param stockType 仓库类型
     * @param sheetType 单据类型
     */
    fun navigateToSheet(stockType: String, sheetType: String) {
        // Create a Bundle to pass data to the next activity
        val bundle = Bundle().apply {
            // For example, sheetType "0" opens ReturnCanListAct, while any other value such as "1"
            // opens ReturnAddAct, both with this bundle.
            putString("stockType", stockType)
            putString("sheetType", sheetType)
        }

        // sheetType 为 0 时跳转到 ReturnCanListAct，其余跳转到 ReturnAddAct
        if ("0" == sheetType) {
            openActivity(ReturnCanListAct::class.java, bundle)
            return
        }
        // 目标 Activity
        openActivity(ReturnAddAct::class.java, bundle)
    }

    /**
     * 初始化订单列表
     */
    fun initRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity, rcv_sheet)
        RecyclerLayouts.setItemDecoration(rcv_sheet, 7, 7, 0, 0)

        // Starts with an empty list; rows come only from setList in onSheetsLoaded.
        adapter = object : BaseQuickAdapter<Sheet, BaseViewHolder>(R.layout.item_mine_drsheet, mutableListOf()) {
            override fun convert(holder: BaseViewHolder, item: Sheet) {
                holder.setText(R.id.tv_sheetNo, item.sheetNo)
                holder.setText(R.id.tv_date, DateUtils.getDatePart(item.createDate))
                holder.setText(R.id.tv_time, DateUtils.getTimePart(item.createDate))

                // Unlisted operType codes, including null, show a blank status.
                val operTypeName = when (item.operType) {
                    "2" -> "已保存"
                    "3" -> "申请提交"
                    "4" -> "申请驳回"
                    "5" -> "申请通过"
                    "6" -> "指配司机"
                    "7" -> "退货回收中"
                    "8" -> "退货完成"
                    "9" -> "退货取消"
                    else -> ""
                }
                holder.setText(R.id.tv_operType, operTypeName)

                holder.setText(R.id.tv_refundState, item.refundState)
                holder.setText(R.id.tv_count, item.sheetQty.toInt().toString())
                holder.setText(R.id.tv_sheetAmt, NumberFormatter.formatDouble(item.sheetAmt))

                // 备注为空时隐藏
                if (StringUtils.isBlank(item.memo)) {
                    // Both branches set visibility because rows are recycled; otherwise a row
                    // without a memo could keep a previous row's memo visible.
                    holder.setGone(R.id.ll_memo, true)
                } else {
                    holder.setGone(R.id.ll_memo, false)
                    holder.setText(R.id.tv_memo, item.memo)
                }

                // 监听事件
                holder.getView<LinearLayout>(R.id.ll_item).setOnClickListener {
                    // 带参数跳转到详情界面
                    val bundle = Bundle().apply {
                        // The whole Sheet is handed to the detail screen under the key "drSheet".
                        putSerializable("drSheet", item)
                    }
                    openActivity(DrSheetDetailAct::class.java, bundle)
                }
            }
        }.apply {
            // 创建并绑定加载视图
            setEmptyView(createLoadingView())
        }

        // 绑定适配器
        rcv_sheet.adapter = adapter
    }

    /**
     * The activity passes itself as the presenter's SheetListener, so results come back through
     * onSheetsLoaded.
     */
    override fun createPresenter(): SheetPresenter {
        return SheetPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_mine_return_list
    }
}
