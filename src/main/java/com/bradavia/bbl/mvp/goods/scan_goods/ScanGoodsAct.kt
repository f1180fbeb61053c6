/*
 * Shows the goods scanned on one selected day, lets the user change quantities or delete rows, and
 * exports the list as a spreadsheet that can be shared. initData sets up the header, the list and
 * the seven-day date list, then asks the presenter to load today's goods; the presenter answers
 * through the ScanView callbacks showScanGoods and onExportSuccess. Row edits change the same
 * ScanGoods objects that presenter.getScanGoods() returns and write straight to LitePal rows
 * matched by date, itemSubno and itemId, so the adapter, the presenter's list and the database
 * must stay in step. A draggable floating button opens the scanner on a short tap once camera
 * permission is granted.
 */
package com.bradavia.bbl.mvp.goods.scan_goods

import android.Manifest
import android.content.ContentValues
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import app.common.CollectionUtils
import app.common.DateUtils
import app.common.GoodsExcelExporter
import app.common.NumberFormatter
import toast.ToastUtil
import app.common.WeChatShare
import adapter.QuickAdapter
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import popup.XPopupHelper
import app.request.PermissionRequest
import app.permission.PermissionRequester
import app.scan.ScanPresenter
import app.scan.ScanView

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.DateInfo
import com.bradavia.bbl.bean.ScanGoods
import com.bradavia.bbl.dialog.CheckDatePopup
import com.bradavia.bbl.dialog.InputPopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.bbl.mvp.goods.share_history.ShareHistoryAct

import kotlinx.android.synthetic.main.act_goods_scan_goods.*
import kotlinx.android.synthetic.main.layout_empty.view.*

import org.litepal.LitePal

import ui.RecyclerLayouts

/**
 * Acts as the ScanView for ScanPresenter, which is created here with this activity as its view.
 */
class ScanGoodsAct : BaseMvpActivity<ScanView, ScanPresenter>(), ScanView {
    lateinit var adapter: QuickAdapter<ScanGoods, BaseViewHolder>
    /**
     * Set in initData before any handler can run. Its dateTime is the date key in every LitePal
     * query here, so reading it earlier would throw.
     */
    lateinit var selectDate: DateInfo
    /**
     * Holds today first, then the six days before it, newest first. CheckDatePopup offers these as
     * the choices.
     */
    private val dateList = arrayListOf<DateInfo>()

    override fun createPresenter(): ScanPresenter {
        return ScanPresenter(this)
    }

    override fun getLayoutId(): Int = R.layout.act_goods_scan_goods

    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "自采商品"
        iv_topRight.setImageResource(R.mipmap.screen)
        tv_topRight.text = "今天"
        ll_topRight.visibility = View.VISIBLE
        iv_topRight.visibility = View.VISIBLE
        bindClickListeners()
        initRecyclerView()
        selectDate = DateUtils.getDateInfo(System.currentTimeMillis())
        dateList.add(selectDate)
        // 1..<7 runs i from 1 to 6, so dateList ends with seven entries. For i = 6 the offset is 6
        // * 86,400,000 = 518,400,000 ms; the 1000L makes the final product a Long.
        for (i in 1..<7) {
            val millis = System.currentTimeMillis() - i * 24 * 60 * 60 * 1000L
            val lastDateInfo = DateUtils.getDateInfo(millis)
            dateList.add(lastDateInfo)
        }
        presenter.loadScanGoods(selectDate)
    }

    /**
     * Inflates a new empty view on each call, using rcv_goods only for layout params (attachToRoot
     * is false), so every caller gets its own instance.
     */
    fun createEmptyView(message: String = "没有找到自采商品，请选择日期或去扫码..."): View {
        return layoutInflater.inflate(R.layout.layout_empty, rcv_goods, false).apply {
            tv_notData.text = message
        }
    }

    /**
     * Drag state for the scan button: the press position, the last pointer position, the bounds
     * being computed, the parent size taken on press, and the press time used to tell a tap from a
     * drag.
     */
    private var downX = 0
    private var downY = 0
    private var lastRawX = 0
    private var lastRawY = 0
    private var left = 0
    private var top = 0
    private var right = 0
    private var bottom = 0
    private var parentWidth = 0
    private var parentHeight = 0
    private var downTime = 0L
    fun bindClickListeners() {
        iv_back.setOnClickListener { onBackClick(it) }
        tv_shareHistory.setOnClickListener { onShareHistoryClick(it) }
        ll_topRight.setOnClickListener { onDateClick(it) }
        tv_exportShare.setOnClickListener { onExportClick(it) }
        ibtn_scan.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    // 按下
                    MotionEvent.ACTION_DOWN -> {
                        // The parent size is read on every press, so the clamping below follows
                        // any change in rl_content's size.
                        parentHeight = rl_content.height
                        parentWidth = rl_content.width
                        downTime = System.currentTimeMillis()
                        lastRawX = event.rawX.toInt()
                        downX = lastRawX
                        lastRawY = event.rawY.toInt()
                        downY = lastRawY
                    }

                    // 移动
                    MotionEvent.ACTION_MOVE -> {
                        // The deltas are measured from the previous event, not from the press, so
                        // each move shifts the button by only the distance since the last event.
                        val dx = event.rawX.toInt() - lastRawX
                        val dy = event.rawY.toInt() - lastRawY
                        left = v.left + dx
                        top = v.top + dy
                        right = v.right + dx
                        bottom = v.bottom + dy
                        // 限制左右移动
                        if (left < 0) {
                            left = 0
                            right = left + v.width // left + 控件的宽度
                        }
                        if (right > parentWidth) {
                            right = parentWidth
                            left = right - v.width // right - 控件的宽度
                        }
                        // 限制上下移动
                        if (top < 0) {
                            top = 0
                            bottom = top + v.height // top + 控件的高度
                        }
                        if (bottom > parentHeight) {
                            bottom = parentHeight
                            top = bottom - v.height // bottom - 控件的高度
                        }
                        // layout() moves the view without changing its layout params. The params
                        // saved on ACTION_UP are what keep the new position when the parent lays
                        // out again.
                        v.layout(left, top, right, bottom)
                        lastRawX = event.rawX.toInt()
                        lastRawY = event.rawY.toInt()
                    }

                    // 抬起
                    MotionEvent.ACTION_UP -> {
                        val downTime1 = System.currentTimeMillis() - this@ScanGoodsAct.downTime
                        // Counts as a tap only if held under 1000 ms and moved under 5 px on
                        // both axes, so a drag does not open the scanner.
                        if (downTime1 < 1000 && (Math.abs(downX - lastRawX) < 5 && Math.abs(
                                downY - lastRawY
                            ) < 5)
                        ) {
                            // The camera request shows a reason dialog first and, after a denial,
                            // offers to send the user to settings. Only a full grant opens
                            // ScanOrderAct, and this screen then finishes.
                            val request: PermissionRequest = PermissionRequester.create(activity)
                                .permissions(Manifest.permission.CAMERA)
                                .build()
                                .onRationale { scope, deniedList ->
                                    scope.showRequestReasonDialog(
                                        deniedList,
                                        "优选通使用扫码时需要获取相机权限",
                                        "确定",
                                        "取消"
                                    )
                                }
                                .onDenied { scope, deniedList ->
                                    scope.showForwardToSettingsDialog(
                                        deniedList,
                                        "优选通使用扫码时需要获取相机权限，请在应用设置中开启相机权限",
                                        "确定",
                                        "取消"
                                    )
                                }
                            request.onResult { allGranted, grantedList, deniedList ->
                                if (allGranted) {
                                    openActivity(ScanOrderAct::class.java)
                                    finish()
                                } else {
                                    ToastUtil.showDenied("您拒绝了权限")
                                }
                            }
                            //点击事件
                        }
                        // 保存拖动后的位置
                        val layoutParams = RelativeLayout.LayoutParams(v.width, v.height)
                        // Runs on every release, taps included. It stores the current left and top
                        // as margins and fixes the button's size, so a later layout pass keeps it
                        // where it was dropped.
                        layoutParams.setMargins(v.left, v.top, 0, 0)
                        v.layoutParams = layoutParams
                    }
                }
                // 不消费事件，交由控件继续处理
                return false
            }
        })
    }

    private fun onBackClick(v: View) {
        finish()
    }

    private fun onShareHistoryClick(v: View) {
        openActivity(ShareHistoryAct::class.java)
    }

    private fun onDateClick(v: View) {
        // The popup is anchored under the title-bar date control. Choosing a date replaces
        // selectDate, shows its week text in the title and reloads that day's goods.
        XPopupHelper.Builder(activity)
            .atView(ll_topRight)
            .hasShadowBg(false)
            .asCustom(
                CheckDatePopup(
                    activity,
                    selectDate,
                    dateList,
                    object : CheckDatePopup.DateSelectListener {
                        override fun onDateSelected(dateInfo: DateInfo) {
                            // 处理日期变更
                            selectDate = dateInfo
                            tv_topRight.text = selectDate.week
                            presenter.loadScanGoods(selectDate)
                        }
                    })
            )
            .show()
    }

    private fun onExportClick(v: View) {
        // Checks the presenter's list, not the adapter, so an empty load ends export before any
        // permission prompt.
        if (CollectionUtils.isListEmpty(presenter.getScanGoods())) {
            ToastUtil.show("未找到自采购商品")
            return
        }
        // Both storage permissions must be granted before presenter.exportGoods is called; a
        // partial grant only shows the denial toast.
        PermissionRequester.create(activity)
            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .build()
            .onRationale { scope, deniedList ->
                scope.showRequestReasonDialog(
                    deniedList,
                    "导出要获取存储权限",
                    "确定",
                    "取消"
                )
            }
            .onDenied { scope, deniedList ->
                scope.showForwardToSettingsDialog(
                    deniedList,
                    "请在应用设置中开启存储权限",
                    "确定",
                    "取消"
                )
            }
            .onResult { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    presenter.exportGoods()
                } else {
                    ToastUtil.showDenied("您拒绝了存储权限")
                }
            }
    }

    /**
     * For rows on the selected date whose itemId matches the last query argument, itemId is set to
     * the current time in milliseconds, written as text.
     */
    override fun onExportSuccess() {
        // 更新数据库分享时间
        LitePal.updateAll(
            ScanGoods::class.java,
            ContentValues().apply {
                put("itemId", System.currentTimeMillis().toString())
            },
            "date = ? and itemId = ?",
            selectDate.dateTime,
            ""
        )
        // Exports the presenter's list before it is cleared a few lines below. Clearing it first
        // would export an empty list.
        val file = GoodsExcelExporter.exportGoods(presenter.getScanGoods(), "自采清单")
        // The file is shared to WeChat only when the dialog reports type 1.
        ConfirmDialog(activity, object :DismissCallback {
            override fun onDismiss(type: Int) {
                if (type == 1) {
                    WeChatShare.shareFile(activity, file)
                }
            }
        }).showDownLeftRight("商品已导出，是否分享到微信？", "稍后再说", "立即分享", 1)
        // After export the presenter's list and the adapter are both emptied, the empty view is
        // shown and the bottom summary bar is hidden.
        presenter.getScanGoods().clear()
        adapter.setNewData(ArrayList())
        adapter.setEmptyView(createEmptyView())
        ll_bottom.visibility=View.GONE
        hideLoading()
    }

    /**
     * Replaces the adapter data. An empty list shows the empty view and hides the bottom bar. The
     * summary is always recomputed, from the presenter's list rather than the argument.
     */
    override fun showScanGoods(scanGoodsList: List<ScanGoods>) {
        adapter.setList(scanGoodsList)
        if (CollectionUtils.isListEmpty(scanGoodsList)) {
            adapter.setEmptyView(createEmptyView())
            ll_bottom.visibility=View.GONE
        } else {
            ll_bottom.visibility=View.VISIBLE
        }
        updateSummary()
    }

    /**
     * Shows the number of entries and the sum of realQty converted to Int. For example, two
     * entries with quantities 2 and 3 show "2" and "5".
     */
    fun updateSummary() {
        tv_sku.text = "${presenter.getScanGoods().size}"
        tv_count.text =
            "${presenter.getScanGoods().sumOf { it.realQty }.toInt()}"
    }

    override fun showMessage(message: String) {
        ToastUtil.showMessage(message)
    }

    override fun hideLoading() {
        bHideLoading()
    }

    fun initRecyclerView() {
        RecyclerLayouts.setBaseVertical(activity, rcv_goods)
        adapter = object : QuickAdapter<ScanGoods, BaseViewHolder>(
            R.layout.item_scan_goods,
            ArrayList()
        ) {
            // Runs on each bind and sets new click listeners that capture this item and holder.
            // Their edits change the item object in place, so the presenter's list sees them too.
            override fun convert(helper: BaseViewHolder, item: ScanGoods) {
                helper.setText(R.id.tv_itemName, item.itemName)
                helper.setText(R.id.tv_itemSubNo, item.itemSubno)
                helper.setText(R.id.tv_salePrice, "${item.salePrice}")
                helper.setText(R.id.tv_count, "${item.realQty.toInt()}")

                helper.getView<TextView>(R.id.tv_delete).setOnClickListener {
                    // Deletes only the database rows matching this date, itemSubno and itemId. The
                    // item is then removed from both the adapter and the presenter's list so the
                    // summary stays correct.
                    LitePal.deleteAll(
                        ScanGoods::class.java,
                        "date = ? and itemSubno = ? and itemId = ?",
                        selectDate.dateTime,
                        item.itemSubno,
                        item.itemId
                    )
                    remove(item)
                    presenter.getScanGoods().remove(item)
                    // data is the adapter's own list. Once it is empty the empty view replaces the
                    // summary and the bottom bar is hidden.
                    if (CollectionUtils.isListEmpty(data)) {
                        setEmptyView(createEmptyView())
                        ll_bottom.visibility=View.GONE
                    } else {
                        updateSummary()
                    }
                }

                helper.getView<ImageView>(R.id.iv_plus).setOnClickListener {
                    item.realQty++
                    updateItemQty(item, helper)
                }
                helper.getView<ImageView>(R.id.iv_minus).setOnClickListener {
                    // Minus stops at zero, so this button never makes a quantity negative.
                    if (item.realQty > 0) {
                        item.realQty--
                        updateItemQty(item, helper)
                    }
                }
                helper.getView<TextView>(R.id.tv_count).setOnClickListener {
                    var ipt = InputPopup(
                        activity,
                        object : InputPopup.IInput {
                            override fun onInput(text: String, status: Int) {
                                // Typed text replaces the quantity as parsed by
                                // NumberFormatter.scaleString; unlike the minus button, this path
                                // has no lower-bound check.
                                item.realQty = NumberFormatter.scaleString(text)
                                updateItemQty(item, helper)
                            }
                        }
                    )
                    // The popup opens with the current quantity, as an Int, as its starting text.
                    ipt.show("请输入采购数量", 1, item.realQty.toInt().toString())
                }
            }
        }
        rcv_goods.adapter = adapter
    }

    /**
     * 只更新item的采购数量
     */
    fun updateItemQty(item: ScanGoods, helper: BaseViewHolder) {
        // Refreshes the totals first, then only this row's count text, so the list is not rebound.
        // It then saves realQty to the rows matching itemSubno, the selected date and itemId.
        updateSummary()
        helper.setText(R.id.tv_count, "${item.realQty.toInt()}")
        LitePal.updateAll(
            ScanGoods::class.java,
            ContentValues().apply {
                put("realQty", item.realQty)
            },
            "itemSubno = ? and date = ? and itemId = ?",
            item.itemSubno,
            selectDate.dateTime,
            item.itemId
        )
    }

}
