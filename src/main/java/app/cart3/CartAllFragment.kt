/*
 * Shows the shopping cart as a list of order groups built from the session-wide goods map. It also
 * handles pull-to-refresh, clearing the cart, a camera-gated scan screen and a draggable
 * order-count button. initView wires the listeners and the adapter, then asks the presenter to
 * load. The presenter answers through the CartAllView callbacks, and refreshGoodsList rebuilds
 * goodsGroups in place; that one list is read by both the adapter and the order popup. Returning
 * to the foreground and show/hide switches both go through reloadIfChanged, which picks between a
 * presenter reload and a local rebuild.
 */
package app.cart3

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.base.BaseMvpFragment
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.session.AppState
import app.permission.PermissionRequester
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.permission.scope.DeniedScope
import app.permission.scope.RationaleScope
import toast.ToastUtil
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.dialog.CartOrderPopup
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.main.cart_all.CartAllPresenter
import kotlinx.android.synthetic.main.fragment_cart.*
import kotlin.math.abs

class CartAllFragment : BaseMvpFragment<CartAllView, CartAllPresenter>(), CartAllView {

    lateinit var mainAct: MainAct

    /**
     * Set only in initView; the `!!` uses in refreshGoodsList and showEmpty rely on initView
     * having run first.
     */
    var adapter: CartAdapter? = null
        private set

    private var isHidden = false // 标记 Fragment 是否被隐藏

    /**
     * Stays true until the end of the first onStart, so that onStart skips the reload that would
     * duplicate initView's own load.
     */
    private var firstLaunch = true

    /**
     * Raw screen position at ACTION_DOWN, compared with the last position at ACTION_UP to tell a
     * tap from a drag.
     */
    private var downX = 0
    private var downY = 0

    /**
     * Raw position of the previous touch event; each ACTION_MOVE shifts the button by the
     * difference from it and then overwrites it.
     */
    private var lastRawX = 0
    private var lastRawY = 0
    /**
     * Bounds of the button being dragged, recomputed and clamped to the parent on every move.
     */
    private var left = 0
    private var top = 0
    private var right = 0
    private var bottom = 0
    private var parentWidth = 0 // 父布局的宽度
    private var parentHeight = 0 // 父布局的高度

    private var downTime = 0L // 毫秒

    /**
     * Shared by reference with the adapter and the order popup, so it is cleared and refilled
     * rather than replaced.
     */
    val goodsGroups:MutableList<GoodsGroup> = ArrayList()

    override fun getLayoutId(): Int {
        return R.layout.fragment_cart
    }


    /**
     * Listeners and the adapter are set before loadCartData(false), so the presenter's callbacks
     * find a working adapter; the loading view stays up until refreshGoodsList swaps it for the
     * refresh layout.
     */
    override fun initView(bundle: Bundle?, view: View) {
        mainAct = activity as MainAct

        initListeners()

        // The watermark is only set when currentAddress equals "1".
        if(AppState.instance.currentAddress == "1"){
            val ad = AppState.instance.admin
            wmv.setMarkText(ad.branchNo) //水印赋值
        }

        sticky_layout.setSticky(false)

        // 设置购物车订单样式
        btn_orderCount.visibility = View.GONE

        refreshLayout.visibility  = View.GONE
        ll_loading.visibility = View.VISIBLE

        rcv_goods.layoutManager = LinearLayoutManager(hostActivity)
        adapter = CartAdapter(this, goodsGroups)
        rcv_goods.adapter = adapter
        presenter.loadCartData(false)
    }

    fun initListeners() {
        refreshLayout.setOnRefreshListener { refreshlayout: RefreshLayout -> onPullRefresh(refreshlayout) }
        iv_scan.setOnClickListener ( View.OnClickListener { v: View? -> onScanClick(v) })
        iv_delete.setOnClickListener ( View.OnClickListener { v: View?->onClearCartClick(v) })
        // Returning false lets the view's own touch handling run after this listener.
        btn_orderCount.setOnTouchListener { v: View, event: MotionEvent ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    //获取父窗的高度和宽度
                    parentHeight = rl_content.height
                    parentWidth = rl_content.width
                    downTime = System.currentTimeMillis()
                    lastRawX = event.rawX.toInt()
                    downX = lastRawX
                    lastRawY = event.rawY.toInt()
                    downY = lastRawY
                }

                MotionEvent.ACTION_MOVE -> {
                    // Example: lastRawX 100 and the event at 112 give dx 12, so the button moves
                    // 12 px right.
                    val dx = event.rawX.toInt() - lastRawX
                    val dy = event.rawY.toInt() - lastRawY
                    left = v.left + dx
                    top = v.top + dy
                    right = v.right + dx
                    bottom = v.bottom + dy

                    // 确保新位置不超出父布局的边界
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
                    // layout() moves the view only until the next layout pass, which is why
                    // ACTION_UP turns the final position into margins.
                    v.layout(left, top, right, bottom)
                    lastRawX = event.rawX.toInt()
                    lastRawY = event.rawY.toInt()
                }

                MotionEvent.ACTION_UP -> {
                    // Counts as a tap, and opens the order popup, only when released within 1000
                    // ms and the pointer moved under 5 px both horizontally and vertically; a longer
                    // press or drag just repositions the button.
                    if (System.currentTimeMillis() - downTime < 1 * 1000 && (abs(downX - lastRawX) < 5 && abs(
                            downY - lastRawY) < 5)
                    ) {
                        // The popup gets the shared group list plus the presenter's normal/cold
                        // flags and sheet numbers.
                        val orderPopup: CartOrderPopup = CartOrderPopup(hostActivity)
                        orderPopup.showOrderPopup(goodsGroups,presenter.normalFlag,presenter.coldFlag,
                            presenter.normalSheetNo,presenter.coldSheetNo)
                    }
                    // 消除偏移
                    val params = RelativeLayout.LayoutParams(v.width, v.height)
                    // Margins taken from the current left/top make the dragged spot survive later
                    // layout passes; the fresh params carry no alignment rules, so position rests
                    // on these margins alone.
                    params.setMargins(v.left, v.top, 0, 0)
                    v.layoutParams = params
                }
            }
            false
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Recorded so that onStart skips the reload while the fragment is hidden.
        isHidden = hidden

        // 仅在 Fragment 可见时刷新
        if (!hidden) {
            reloadIfChanged()
        }
    }

    /**
     * onStart covers returning to the foreground, and onHiddenChanged covers show/hide switches.
     * The isHidden check stops a hidden fragment from reloading. initView has just loaded the
     * cart: a second load on the first start would land after the user's first change and drop it.
     */
    override fun onStart() {
        super.onStart()
        // 可见时刷新
        if (!isHidden && !firstLaunch) {
            reloadIfChanged()
        }
        firstLaunch = false
    }

    /**
     * Checks every category's goods for an isChange mark and does not stop at the first hit. Any
     * marked item triggers a full presenter reload; otherwise the list is only rebuilt from the
     * in-memory map.
     */
    fun reloadIfChanged() {
        var changed  = false
        for (entry in AppState.instance.goodsByCategory.entries) {
            val goodsList = entry.value
            if (goodsList.any { it.isChange }) {
                changed = true
            }
        }
        if(changed){
            presenter.loadCartData(true)
        }else{
            refreshGoodsList()
        }
    }



    override fun createPresenter(): CartAllPresenter {
        return CartAllPresenter(this)
    }

    /**
     * 更新购物车数值
     */
    fun notifyMainAct(){
        // Called on every rebuild and on the empty state, so the main activity hears of each cart
        // change.
        mainAct.onGoodsUpdated()
    }

    /**
     * 刷新购物车列表
     */
    @SuppressLint("SetTextI18n")
    override fun refreshGoodsList() {

        // Clearing first keeps groups from piling up across refreshes, since the same list object
        // is refilled.
        goodsGroups.clear()

        refreshLayout.visibility = View.VISIBLE
        ll_loading.visibility = View.GONE

        notifyMainAct()

        //累计购物车商品
        for ((key, value) in AppState.instance.goodsByCategory) {
            if (key == AppState.instance.admin.dbBranchNo) {
                val goods: MutableList<Goods> = ArrayList()
                val part1: MutableList<Goods> = java.util.ArrayList()
                val part2: MutableList<Goods> = java.util.ArrayList()
                val part3: MutableList<Goods> = java.util.ArrayList()
                // With openYgOrder "1", goods with deliveryType "3" go to their own type "4" group
                // with zero start money. Otherwise they join the type "0" group, where stockType
                // "0" items come before the rest. Here only items with count above zero are kept.
                if (AppState.instance.commonSetting.openYgOrder == "1") {
                    part1.addAll(value.filter { it.stockType == "0" && it.deliveryType != "3" && it.count > 0 })
                    part2.addAll(value.filter { it.stockType != "0" && it.deliveryType != "3" && it.count > 0 })
                    part3.addAll(value.filter { it.deliveryType == "3" && it.count > 0 })
                    if (!CollectionUtils.instance.isListEmpty(part3)) {
                        val goodsGroup = GoodsGroup()
                        goodsGroup.goodsType = "4"
                        goodsGroup.sourceName = AppState.instance.admin.dbBranchName
                        goodsGroup.sourceNo = AppState.instance.admin.dbBranchNo
                        goodsGroup.startMoney = 0.0
                        goodsGroup.goodsList = part3
                        // Both own-branch groups are inserted at index 0 whatever the map's order.
                        // Example: after another branch B gives [B], type "4" makes [4, B], then
                        // type "0" makes [0, 4, B].
                        goodsGroups.add(0, goodsGroup)
                    }
                } else {
                    part1.addAll(value.filter { it.stockType == "0" && it.count > 0 })
                    part2.addAll(value.filter { it.stockType != "0" && it.count > 0 })
                }
                goods.addAll(part1)
                goods.addAll(part2)
                if (!CollectionUtils.instance.isListEmpty(goods)) {
                    val goodsGroup = GoodsGroup()
                    goodsGroup.goodsType = "0"
                    goodsGroup.sourceName = AppState.instance.admin.dbBranchName
                    goodsGroup.sourceNo = AppState.instance.admin.dbBranchNo
                    // The start money for this group comes from the common setting's normal value,
                    // passed through NumberFormatter.scaleString.
                    goodsGroup.startMoney = NumberFormatter.scaleString(AppState.instance.commonSetting.normal)
                    goodsGroup.goodsList = goods
                    goodsGroups.add(0, goodsGroup)
                }
            } else {
                // Unlike the own branch, this list is not filtered by count. Source name, number
                // and start price are taken from its first item.
                if (!CollectionUtils.instance.isListEmpty(value)) {
                    val goodsGroup = GoodsGroup()
                    goodsGroup.goodsType = "2"
                    goodsGroup.sourceName = value.first().sourceName
                    goodsGroup.sourceNo = value.first().sourceNo
                    goodsGroup.startMoney = NumberFormatter.scaleDouble(value.first().startPrice)
                    goodsGroup.goodsList = value.toMutableList()
                    goodsGroups.add(goodsGroup)
                }
            }
        }

        // An empty result shows the empty view and hides the delete icon and the count button.
        // Otherwise the button reads the group count; for example, 3 groups give "共3单".
        if (CollectionUtils.instance.isListEmpty(goodsGroups)) {
            //显示空图
            adapter!!.showEmptyView(true)
            iv_delete.visibility = View.INVISIBLE
            btn_orderCount.visibility = View.GONE
        } else {
            adapter!!.showEmptyView(false)
            // This is the same list object the adapter already holds, so notifyDataSetChanged
            // alone is enough to redraw it.
            adapter!!.groupList = goodsGroups
            adapter!!.notifyDataSetChanged()
            iv_delete.visibility = View.VISIBLE
            btn_orderCount.visibility = View.VISIBLE
            btn_orderCount.text = "共" + goodsGroups.size + "单"
        }
    }


    override fun showLoading() {
        bShowLoading("正在加载...")
    }

    override fun hideLoading() {
        bHideLoading()
    }

    override fun showEmpty() {
        // Keeps the shared list consistent with the empty view, so a later tap or popup sees no
        // stale groups.
        goodsGroups.clear()
        //显示空图
        adapter!!.showEmptyView(true)
        iv_delete.visibility = View.INVISIBLE
        btn_orderCount.visibility = View.GONE
        notifyMainAct()
    }

    /**
     * 下拉刷新
     */
    private fun onPullRefresh(refreshlayout: RefreshLayout) {
        // The spinner is stopped at once rather than when the reload finishes, and the reload is
        // requested with the flag true.
        refreshlayout.finishRefresh()
        presenter.loadCartData(true)
    }

    /**
     * 点击扫码
     */
    private fun onScanClick(view: View?) {
        // The permission flow shows an explanation before asking, offers a settings prompt through
        // the onForwardToSettings handler, and opens ScanOrderAct only when every requested
        // permission is granted.
        PermissionRequester.init(hostActivity).permissions(Manifest.permission.CAMERA).explainReasonBeforeRequest()
                .onExplainRequestReason { scope: RationaleScope, deniedList: List<String> ->
                    explainCameraPermission(
                        scope,
                        deniedList
                    )
                }
                .onForwardToSettings { scope: DeniedScope, deniedList: List<String> ->
                    explainCameraPermissionDenied(
                        scope,
                        deniedList
                    )
                }
                .request { allGranted: Boolean, grantedList: List<String>, deniedList: List<String> ->
                    handleCameraPermissionResult(
                        allGranted,
                        grantedList,
                        deniedList
                    )
                }
    }
    /**
     * 当用户否定了对应的权限时弹出的弹窗会调用该函数来解释申请权限的理由
     * @param scope
     */
    private fun explainCameraPermission(scope: RationaleScope, deniedList: List<String>) {
        scope.showRequestReasonDialog(deniedList, "示例商城使用扫码时需要获取相机权限", "确定", "取消")
    }

    /**
     * 当用户拒绝了对应的权限时弹出的弹窗会调用该函数来解释权限被拒理由
     * @param scope
     */
    private fun explainCameraPermissionDenied(scope: DeniedScope, deniedList: List<String>) {
        scope.showForwardToSettingsDialog(deniedList, "示例商城使用扫码时需要获取相机权限，请在应用设置中开启相机权限", "确定", "取消")
    }

    /**
     * 申请权限的结果回调
     * @param allGranted : true表示全部权限通过
     * @param grantedList: 权限通过的权限
     * @param deniedList ：权限被拒绝的权限
     */
    private fun handleCameraPermissionResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
        if(allGranted){
            openActivity(ScanOrderAct::class.java)
        }else{
            ToastUtil.showToast("您拒绝了权限")
        }

    }


    /**
     * 点击清空购物车
     */
    private fun onClearCartClick(view: View?) {
        var confirmDialog = ConfirmDialog(hostActivity, object : DismissCallback {
            override fun onDismiss(whichBtn: Int) {
                // The cart is cleared only when the dialog reports button 1; any other dismissal
                // does nothing.
                if (whichBtn == 1) {
                    presenter.clearCart()
                }
            }
        })
        confirmDialog.showDownLeftRight("确定清空购物车商品？", "取消", "确定", 1)
    }

}
