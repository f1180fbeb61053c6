/*
 * Shows the shopping cart as a list of goods groups rebuilt from the shared AppState, inside
 * MainAct, with CartPresenter doing the loading. initView wires the listeners, shows the loading
 * panel, binds CartGroupAdapter to the groups list and asks the presenter for the first load; the
 * CartView methods then switch between the loading, empty and list states. When the fragment
 * becomes visible again, reloadIfChanged either reloads through the presenter or rebuilds the
 * groups locally. A draggable floating button shows the group count and opens an order popup on
 * tap, while the scan and delete buttons go through a camera permission request and a confirm
 * dialog.
 */
package app.cart2

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseMvpFragment
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.dialog.CartOrderPopup
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.main.cart.CartPresenter
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import kotlinx.android.synthetic.main.fragment_cart.*
import app.collections.ListUtils
import app.permission.PermissionRequester
import com.scwang.smart.refresh.layout.api.RefreshLayout
import app.permission.scope.DeniedScope
import app.permission.scope.RationaleScope
import app.session.AppState
import toast.ToastUtil
import kotlin.math.abs

class CartFragment : BaseMvpFragment<CartView, CartPresenter>(), CartView {

    /**
     * Set in initView by casting the host activity; hideBottomNav reads it, so calling showGroups
     * or showEmpty before initView throws UninitializedPropertyAccessException.
     */
    lateinit var mainAct: MainAct
    /**
     * Created in initView; the !! uses in showEmpty and showGroups require initView to have run
     * first.
     */
    var adapter: CartGroupAdapter? = null
        private set
    /**
     * Holds the last value from onHiddenChanged, so that onStart can skip its reload while the
     * fragment is hidden.
     */
    private var hidden = false

    /**
     * showGroups and showEmpty clear and refill this same instance in place; it is passed to the
     * adapter in initView, reassigned in showGroups and handed to the order popup.
     */
    val groups: MutableList<GoodsGroup> = ArrayList()
    /**
     * True only until the end of the first onStart.
     */
    private var firstLoad = true

    // 悬浮按钮拖动相关
    private var downX: Int = 0
    /**
     * downX/downY keep the raw screen point of the press, and lastX/lastY the latest pointer
     * position; UP compares the two pairs to tell a tap from a drag.
     */
    private var downY: Int = 0
    private var lastX: Int = 0
    private var lastY: Int = 0
    /**
     * left/top/right/bottom hold the button's candidate frame, recomputed and clamped on every
     * move.
     */
    private var left: Int = 0
    private var top: Int = 0
    private var right: Int = 0
    private var bottom: Int = 0
    /**
     * The bounds of rl_content, sampled at each ACTION_DOWN so the clamp uses the current layout
     * size.
     */
    private var parentWidth: Int = 0
    private var parentHeight: Int = 0
    private var pressTime: Long = 0

    override fun initView(arguments: Bundle?, rootView: View) {
        // The `as` cast throws ClassCastException if the host is not MainAct.
        mainAct = activity as MainAct
        setupListeners()

        // The watermark text is set only when currentAddress equals "1".
        AppState.instance.let { state ->
            if ("1" == state.currentAddress) {
                wmv.setMarkText(state.admin.branchNo)
            }
        }

        // The list and the order button stay hidden behind ll_loading until showGroups makes
        // refreshLayout visible and hides the loading panel.
        sticky_layout.setSticky(false)
        btn_orderCount.visibility = View.GONE
        refreshLayout.visibility = View.GONE
        ll_loading.visibility = View.VISIBLE

        rcv_goods.apply {
            layoutManager = LinearLayoutManager(hostActivity)
        }
        adapter = CartGroupAdapter(this, groups)
        rcv_goods.adapter = adapter
        // The first load starts here, which is why onStart skips its reload on the first start.
        presenter.loadCart(false)
    }

    override fun createPresenter(): CartPresenter = CartPresenter(this)

    override fun getLayoutId(): Int = R.layout.fragment_cart

    fun setupListeners() {
        // 下拉刷新
        refreshLayout.setOnRefreshListener { onRefresh(it) }
        // 扫码
        iv_scan.setOnClickListener { requestCameraAndScan(it) }
        // 删除购物车
        iv_delete.setOnClickListener { confirmClearCart(it) }
        // 订单按钮可拖动与点击
        btn_orderCount.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The parent size is read on every press, so later size changes of
                        // rl_content are respected.
                        parentHeight = rl_content.height
                        parentWidth = rl_content.width
                        pressTime = System.currentTimeMillis()
                        lastX = event.rawX.toInt()
                        downX = lastX
                        lastY = event.rawY.toInt()
                        downY = lastY
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // dx/dy are measured from the previous event, not from the press point, so
                        // each move applies only the step since the last move.
                        val dx = event.rawX.toInt() - lastX
                        val dy = event.rawY.toInt() - lastY
                        left = v.left + dx
                        top = v.top + dy
                        right = v.right + dx
                        bottom = v.bottom + dy
                        // The clamps keep the button's size. For example, with a parent 1080 px
                        // wide and a 200 px button pushed to right = 1150, right becomes 1080 and
                        // left becomes 880.
                        if (left < 0) {
                            left = 0
                            right = left + v.width
                        }
                        if (right > parentWidth) {
                            right = parentWidth
                            left = right - v.width
                        }
                        if (top < 0) {
                            top = 0
                            bottom = top + v.height
                        }
                        if (bottom > parentHeight) {
                            bottom = parentHeight
                            top = bottom - v.height
                        }
                        // layout() moves the view only until the next layout pass. The margins set
                        // on UP are what keep the new position.
                        v.layout(left, top, right, bottom)
                        lastX = event.rawX.toInt()
                        lastY = event.rawY.toInt()
                    }

                    MotionEvent.ACTION_UP -> {
                        // A press shorter than 1000 ms whose horizontal and vertical travel are
                        // both under 5 px counts as a tap and opens the popup.
                        if (System.currentTimeMillis() - pressTime < 1000) {
                            if (abs(downX - lastX) < 5 && abs(downY - lastY) < 5) {
                                CartOrderPopup(hostActivity).showOrderPopup(
                                    groups,
                                    presenter.normalStatus,
                                    presenter.coldStatus,
                                    presenter.normalSheetNo,
                                    presenter.coldSheetNo
                                )
                            }
                        }
                        // The fresh LayoutParams carry only the size and the top-left margins, so
                        // the position dragged to survives relayout.
                        val lp = RelativeLayout.LayoutParams(v.width, v.height)
                        lp.setMargins(v.left, v.top, 0, 0)
                        v.layoutParams = lp
                    }
                }
                // Returning false lets the view's own touch handling run for every event as well.
                return false
            }
        })
    }

    override fun showLoading() {
        bShowLoading("正在加载...")
    }

    override fun showEmpty() {
        // The list is cleared and the adapter switches to its empty view, and the delete and order
        // buttons are hidden.
        groups.clear()
        adapter!!.showEmptyView(true)
        iv_delete.visibility = View.INVISIBLE
        btn_orderCount.visibility = View.GONE
        hideBottomNav()
    }

    override fun hideLoading() {
        bHideLoading()
    }

    @SuppressLint("SetTextI18n")
    override fun showGroups() {
        // The groups are rebuilt from scratch on each call. Groups from the admin's dbBranchNo are
        // inserted at index 0, and all other branches are appended.
        groups.clear()
        refreshLayout.visibility = View.VISIBLE
        ll_loading.visibility = View.GONE
        hideBottomNav()

        val appState = AppState.instance
        for (entry in appState.goodsByCategory) {
            val branch = entry.key
            val branchGoods = entry.value
            if (branch == appState.admin.dbBranchNo) {
                val normalList = ArrayList<Goods>()
                val coldList = ArrayList<Goods>()
                val openGroupList = ArrayList<Goods>()
                // With openYgOrder "1", goods with deliveryType "3" form their own goodsType "4"
                // group with startMoney 0. Otherwise they fall into the normal or cold list by
                // stockType. Only goods with count > 0 are kept for the own branch.
                if ("1" == appState.commonSetting.openYgOrder) {
                    normalList.addAll(branchGoods.filter { it.stockType == "0" && it.deliveryType != "3" && it.count > 0 })
                    coldList.addAll(branchGoods.filter { it.stockType != "0" && it.deliveryType != "3" && it.count > 0 })
                    openGroupList.addAll(branchGoods.filter { it.deliveryType == "3" && it.count > 0 })
                    if (!CollectionUtils.isListEmpty(openGroupList)) {
                        val group = GoodsGroup()
                        group.goodsType = "4"
                        group.sourceName = appState.admin.dbBranchName
                        group.sourceNo = appState.admin.dbBranchNo
                        group.startMoney = 0.0
                        group.goodsList = openGroupList
                        groups.add(0, group)
                    }
                } else {
                    normalList.addAll(branchGoods.filter { it.stockType == "0" && it.count > 0 })
                    coldList.addAll(branchGoods.filter { it.stockType != "0" && it.count > 0 })
                }

                // Because each group goes to index 0 in turn, the final front order is normal
                // ("0"), then cold ("1"), then the "4" group. This holds even if other branches
                // were appended earlier in the map iteration.
                if (!CollectionUtils.isListEmpty(coldList)) {
                    val group = GoodsGroup()
                    group.goodsType = "1"
                    group.sourceName = appState.admin.dbBranchName
                    group.sourceNo = appState.admin.dbBranchNo
                    group.startMoney = NumberFormatter.scaleString(appState.commonSetting.refrigeration)
                    group.goodsList = coldList
                    groups.add(0, group)
                }
                if (!CollectionUtils.isListEmpty(normalList)) {
                    val group = GoodsGroup()
                    group.goodsType = "0"
                    group.sourceName = appState.admin.dbBranchName
                    group.sourceNo = appState.admin.dbBranchNo
                    group.startMoney = NumberFormatter.scaleString(appState.commonSetting.normal)
                    group.goodsList = normalList
                    groups.add(0, group)
                }
            } else {
                // Each other branch becomes one goodsType "2" group with its whole list, not
                // filtered by count. Its name, number and start price are taken from the first
                // item.
                if (!CollectionUtils.isListEmpty(branchGoods)) {
                    val group = GoodsGroup()
                    group.goodsType = "2"
                    group.sourceName = ListUtils.first(branchGoods).sourceName
                    group.sourceNo = ListUtils.first(branchGoods).sourceNo
                    group.startMoney = NumberFormatter.scaleDouble(ListUtils.first(branchGoods).startPrice)
                    group.goodsList = branchGoods
                    groups.add(group)
                }
            }
        }

        // When no group qualifies, the empty state is shown, just as showEmpty does.
        if (CollectionUtils.isListEmpty(groups)) {
            adapter!!.showEmptyView(true)
            iv_delete.visibility = View.INVISIBLE
            btn_orderCount.visibility = View.GONE
        } else {
            adapter!!.showEmptyView(false)
            adapter!!.groups = groups
            adapter!!.notifyDataSetChanged()
            iv_delete.visibility = View.VISIBLE
            btn_orderCount.visibility = View.VISIBLE
            // For example, three groups give the label "共3单".
            btn_orderCount.text = "共" + groups.size + "单"
        }
    }

    private fun onRefresh(refreshLayout: RefreshLayout) {
        // The pull indicator is closed at once, before the presenter's reload finishes.
        refreshLayout.finishRefresh()
        presenter.loadCart(true)
    }

    /**
     * The flag is stored before the early return, so onStart also knows when the fragment is
     * hidden.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        this.hidden = hidden
        if (hidden) return
        reloadIfChanged()
    }

    override fun onStart() {
        super.onStart()
        // A hidden fragment skips this reload; onHiddenChanged triggers it when the fragment is
        // shown. initView has just loaded the cart: a second load on the first start would land
        // after the user's first change and drop it.
        if (!hidden && !firstLoad) reloadIfChanged()
        firstLoad = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun reloadIfChanged() {
        // The flag is true if any goods item in any category has isChange set, and false for an
        // empty map.
        val openEdit = AppState.instance.goodsByCategory.values.any { goods -> goods.any { it.isChange } }
        // Changed goods trigger a full reload through the presenter. Otherwise the groups are
        // rebuilt locally from the current AppState without a request.
        if (openEdit) presenter.loadCart(true) else showGroups()
    }

    /**
     * This forwards to MainAct.onGoodsUpdated and is called at the start of both showGroups and
     * showEmpty.
     */
    fun hideBottomNav() {
        mainAct.onGoodsUpdated()
    }

    // 动态权限处理
    private fun requestCameraAndScan(view: View) {
        // The camera permission is requested with a rationale dialog first and a settings dialog
        // for denials that need it. The scan screen opens only from the result callback.
        PermissionRequester.init(hostActivity)
            .permissions(Manifest.permission.CAMERA)
            .explainReasonBeforeRequest()
            .onExplainRequestReason(::showRationaleDialog)
            .onForwardToSettings(::showSettingsDialog)
            .request(::onCameraPermissionResult)
    }

    private fun onCameraPermissionResult(allGranted: Boolean, grantedList: List<String?>, deniedList: List<String?>) {
        // Only allGranted decides the outcome. Any denial shows a toast instead of opening
        // ScanOrderAct.
        if (allGranted) {
            openActivity(ScanOrderAct::class.java)
        } else {
            ToastUtil.show("您拒绝了权限")
        }
    }

    private fun showSettingsDialog(deniedScope: DeniedScope, deniedList: List<String?>) {
        deniedScope.showForwardToSettingsDialog(deniedList, "示例商城使用扫码时需要获取相机权限，示例商城请在应用设置中开启相机权限", "确定", "取消")
    }

    private fun showRationaleDialog(rationaleScope: RationaleScope, deniedList: List<String?>) {
        rationaleScope.showRequestReasonDialog(deniedList, "示例商城使用扫码时需要获取相机权限", "确定", "取消")
    }

    private fun confirmClearCart(view: View) {
        val callback = object : DismissCallback {
            override fun onDismiss(status: Int) {
                // Only status 1 from the dialog clears the cart; any other status just closes it.
                if (status == 1) {
                    presenter.clearCart()
                }
            }
        }
        ConfirmDialog(hostActivity, callback).showDownLeftRight("确定清空购物车商品？", "取消", "确定", 1)
    }
}
