/*
 * Drives the cart screen. initView shows a loading placeholder and calls presenter.loadCart, and
 * the CartView callbacks refreshGoodsGroups and showEmpty then update the UI. refreshGoodsGroups
 * rebuilds goodsGroups from AppState.instance.goodsByCategory. It splits the source matching
 * admin.dbBranchNo into groups by stock and delivery type and gives every other source one group.
 * That same list is shared with CartGroupAdapter and CartOrderPopup. When the fragment becomes
 * visible again, checkGoodsChanged either reloads through the presenter or regroups locally. The
 * floating order-count button can be dragged inside rl_content, and a short tap opens the order
 * popup.
 */
package cart

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseMvpFragment
import app.common.CollectionUtils
import app.common.NumberFormatter
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.permission.PermissionRequester
import app.session.AppState
import toast.ToastUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.dialog.CartOrderPopup
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.main.cart_new.CartNewPresenter
import com.bradavia.bbl.utils.view.WaterMarkView

class CartFragment : BaseMvpFragment<CartView, CartNewPresenter>(), CartView {
    /**
     * Assigned in initView by casting the host activity. Reading it earlier throws, and a host
     * that is not MainAct makes the cast fail.
     */
    lateinit var mainAct: MainAct

    /**
     * Created in initView. showEmpty and refreshGoodsGroups use adapter!!, so they must not run
     * before initView.
     */
    var adapter: CartGroupAdapter? = null
        private set


    /**
     * Mirrors the latest onHiddenChanged value so onStart can skip the change check while the
     * fragment is hidden.
     */
    private var hidden = false

    /**
     * Screen position at ACTION_DOWN, compared with the last move position at ACTION_UP to tell a
     * tap from a drag.
     */
    private var downRawX = 0
    private var downRawY = 0

    /**
     * Position of the previous touch event, so each ACTION_MOVE applies only the movement since
     * then.
     */
    private var lastRawX = 0
    private var lastRawY = 0
    /**
     * Proposed button bounds for the current move, clamped before being applied.
     */
    private var left = 0
    private var top = 0
    private var right = 0
    private var bottom = 0
    /**
     * Size of rl_content, captured on every ACTION_DOWN and used as the drag limits.
     */
    private var width = 0
    private var height = 0
    private var touchDownTime: Long = 0
    /**
     * Cleared and refilled in place rather than replaced, because the adapter and the order popup
     * hold this same instance.
     */
    val goodsGroups: MutableList<GoodsGroup> = mutableListOf()

    /**
     * Stays true until the first onStart finishes, so that start does not repeat the load initView
     * already started.
     */
    private var firstStart = true
    override fun getLayoutId(): Int = R.layout.fragment_cart

    override fun initView(savedInstanceState: Bundle?, contentView: View
    ) {
        mainAct = activity as MainAct
        // Listeners need requireView(), which is available once initView runs.
        setupListeners()
        if (AppState.instance.currentAddress == "1") {
            val watermarkView: WaterMarkView = requireView().findViewById(R.id.wmv)
            watermarkView.setMarkText(AppState.instance.admin.branchNo)
        }
        // The list and the order button stay hidden behind ll_loading until refreshGoodsGroups
        // reverses these visibilities.
        requireView().findViewById<Button>(R.id.btn_orderCount).visibility = View.GONE
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.GONE
        requireView().findViewById<View>(R.id.ll_loading).visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.rcv_goods).layoutManager =
            LinearLayoutManager(hostActivity)
        adapter = CartGroupAdapter(this, goodsGroups)
        requireView().findViewById<RecyclerView>(R.id.rcv_goods).adapter = adapter
        // Starts the load. The results arrive through the CartView methods below.
        presenter.loadCart(false)
    }

    override fun hideLoading() {
        bHideLoading()
    }

    override fun showLoading() {
        bShowLoading("正在加载...")
    }

    /**
     * 根据 AppState 中的购物车数据重新生成分组列表并刷新 RecyclerView。
     */
    @SuppressLint("SetTextI18n")
    override fun refreshGoodsGroups() {
        // Clearing first keeps repeated calls from stacking duplicate groups.
        goodsGroups.clear()
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.ll_loading).visibility = View.GONE
        updateMainBadge()
        // The map key is the source branch number, and the value is that source's goods, including
        // items with count 0.
        for ((branchNo, goodsSoures) in AppState.instance.goodsByCategory) {
            // Only the admin's own dbBranchNo is split by stock type. Every other source becomes a
            // single group.
            if (branchNo == AppState.instance.admin.dbBranchNo) { // 该来源的商品再按库存类型拆分分组
                var normalGoods: MutableList<Goods> = mutableListOf()
                var coldGoods: MutableList<Goods> = mutableListOf()
                var wbGoods: MutableList<Goods> = mutableListOf()
                // With openYgOrder "1", goods with deliveryType "3" leave the normal and cold
                // lists and get their own group, goodsType "4", with start money 0.
                if (AppState.instance.commonSetting.openYgOrder == "1") { // 开启预购模式
                    // stockType "0" counts as normal and any other value as cold. Items with count
                    // 0 or less are dropped everywhere.
                    normalGoods =
                        goodsSoures.filter { it.stockType == "0" }.filter { it.deliveryType != "3" }
                            .filter { it.count > 0 }.toMutableList()
                    coldGoods =
                        goodsSoures.filter { it.stockType != "0" }.filter { it.deliveryType != "3" }
                            .filter { it.count > 0 }.toMutableList()
                    wbGoods = goodsSoures.filter { it.deliveryType == "3" }.filter { it.count > 0 }
                        .toMutableList()
                    if (!CollectionUtils.instance.isListEmpty(wbGoods)) {
                        val goodsGroup =
                            GoodsGroup()
                        goodsGroup.goodsType = "4"
                        goodsGroup.sourceName = AppState.instance.admin.dbBranchName
                        goodsGroup.sourceNo = AppState.instance.admin.dbBranchNo
                        goodsGroup.startMoney = 0.0
                        goodsGroup.goodsList = wbGoods
                        // Own-branch groups are inserted at index 0, so they come before other
                        // sources whatever the map order. Because normal is inserted last, a full
                        // own branch plus sources A and B gives the order [0, 1, 4, A, B].
                        goodsGroups.add(0, goodsGroup)
                    }
                } else {
                    normalGoods =
                        goodsSoures.filter { it.stockType == "0" }.filter { it.count > 0 }
                            .toMutableList()
                    coldGoods =
                        goodsSoures.filter { it.stockType != "0" }.filter { it.count > 0 }
                            .toMutableList()
                }
                if (!CollectionUtils.instance.isListEmpty(coldGoods)) {
                    val goodsGroup =
                        GoodsGroup()
                    goodsGroup.goodsType = "1"
                    goodsGroup.sourceName = AppState.instance.admin.dbBranchName
                    goodsGroup.sourceNo = AppState.instance.admin.dbBranchNo
                    // The cold group's start money comes from the refrigeration setting, and the
                    // normal group's from the normal setting.
                    goodsGroup.startMoney = NumberFormatter.instance.scaleString(AppState.instance.commonSetting.refrigeration)
                    goodsGroup.goodsList = coldGoods
                    goodsGroups.add(0, goodsGroup)
                }
                if (!CollectionUtils.instance.isListEmpty(normalGoods)) {
                    val goodsGroup =
                        GoodsGroup()
                    goodsGroup.goodsType = "0"
                    goodsGroup.sourceName = AppState.instance.admin.dbBranchName
                    goodsGroup.sourceNo = AppState.instance.admin.dbBranchNo
                    goodsGroup.startMoney = NumberFormatter.instance.scaleString(AppState.instance.commonSetting.normal)
                    goodsGroup.goodsList = normalGoods
                    goodsGroups.add(0, goodsGroup)
                }

            } else {
                // first() below is only reached when this filtered list is non-empty, so the
                // source has at least one item. That first item may still be one with count 0.
                val goodsList = goodsSoures.filter { it.count > 0 }.toMutableList()
                if (!CollectionUtils.instance.isListEmpty(goodsList)) {
                    val finalGoodsGroup =
                        GoodsGroup()
                    finalGoodsGroup.goodsType = "2"
                    finalGoodsGroup.sourceName = goodsSoures.first().sourceName
                    finalGoodsGroup.sourceNo = goodsSoures.first().sourceNo
                    finalGoodsGroup.startMoney = NumberFormatter.instance.scaleDouble(goodsSoures.first().startPrice)
                    finalGoodsGroup.goodsList = goodsList
                    goodsGroups.add(finalGoodsGroup)
                }
            }
        }

        // The delete icon uses INVISIBLE and keeps its space, while the order button uses GONE.
        if (CollectionUtils.instance.isListEmpty(goodsGroups)) {
            adapter!!.showEmptyView(true)
            requireView().findViewById<ImageView>(R.id.iv_delete).visibility = View.INVISIBLE
            requireView().findViewById<Button>(R.id.btn_orderCount).visibility = View.GONE
        } else {
            adapter!!.showEmptyView(false)
            // Reassigns the shared list, then does a full rebind because groups are rebuilt from
            // scratch.
            adapter!!.groupList = goodsGroups
            adapter!!.notifyDataSetChanged()
            requireView().findViewById<ImageView>(R.id.iv_delete).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.btn_orderCount).visibility = View.VISIBLE
            // The button shows the number of groups, so three groups produce "共3单".
            requireView().findViewById<Button>(R.id.btn_orderCount).setText("共" + goodsGroups.size + "单")
        }
    }

    /**
     * 购物车无可展示商品时清空 UI 并隐藏结算入口。
     */
    override fun showEmpty() {
        // Unlike refreshGoodsGroups, this does not change the visibility of refreshLayout or
        // ll_loading.
        goodsGroups.clear()
        adapter!!.showEmptyView(true)
        requireView().findViewById<Button>(R.id.btn_orderCount).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_delete).visibility = View.INVISIBLE
        updateMainBadge()
    }

    /**
     * 通知主页面购物车商品已更新。
     */
    fun updateMainBadge() {
        // Lets MainAct react to the changed cart. It is called on every regroup and on every empty
        // state.
        mainAct.onGoodsUpdated()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Stored so onStart can tell whether the fragment is showing.
        this.hidden = hidden
        if (hidden) return
        checkGoodsChanged()
    }

    /**
     * Fragment 恢复可见后检查本地购物车商品是否有变化。
     */
    private fun checkGoodsChanged() {
        // Any single goods item with isChange set, in any source, triggers a reload through the
        // presenter with true. Otherwise the groups are rebuilt from data already in AppState.
        var goodsChange = false
        for ((_, goodsList) in AppState.instance.goodsByCategory) {
            var isChanged = false
            for (goods in goodsList) {
                if (goods.isChange) {
                    isChanged = true
                    break
                }
            }
            if (isChanged) {
                goodsChange = true
            }
        }
        if (goodsChange) {
            presenter.loadCart(true)
        } else {
            refreshGoodsGroups()
        }
    }

    override fun onStart() {
        super.onStart()
        // initView has just loaded the cart: a second load on the first start would land after
        // the user's first change and drop it.
        if (!hidden && !firstStart) {
            checkGoodsChanged()
        }
        // Cleared on the first start even when hidden, so later starts always take the check path
        // while visible.
        firstStart = false
    }

    override fun createPresenter(): CartNewPresenter {
        return CartNewPresenter(this)
    }

    private fun setupListeners() {
        // The refresh indicator ends immediately, and the reload runs independently of it.
        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshlayout ->
            refreshlayout.finishRefresh()
            presenter.loadCart(true)
        }
        // The camera permission gates the scanner. Rationale and settings dialogs cover denials,
        // and ScanOrderAct opens only when every requested permission is granted.
        requireView().findViewById<ImageView>(R.id.iv_scan).setOnClickListener(View.OnClickListener { v: View? ->
            PermissionRequester.with(hostActivity)
                .permission(Manifest.permission.CAMERA)
                .request()
                .onRationale { scope, deniedList ->
                    scope.showRequestReasonDialog(
                        deniedList,
                        "小店通使用扫码时需要获取相机权限",
                        "确定",
                        "取消"
                    )
                }
                .onDenied { scope, deniedList ->
                    scope.showForwardToSettingsDialog(
                        deniedList,
                        "小店通使用扫码时需要获取相机权限，请在应用设置中开启相机权限",
                        "确定",
                        "取消"
                    )
                }
                .onResult { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        openActivity(ScanOrderAct::class.java)
                    } else {
                        ToastUtil.show("您拒绝了权限")
                    }
                }
        })

        // presenter.clearCart runs only when the dialog reports 1 on dismiss.
        requireView().findViewById<ImageView>(R.id.iv_delete).setOnClickListener(View.OnClickListener { v: View? ->
            ConfirmDialog(hostActivity, object : DismissCallback {
                override fun onDismiss(confirm: Int) {
                    if (confirm == 1) {
                        presenter.clearCart()
                    }
                }
            }).showDownLeftRight("确定清空购物车商品？", "取消", "确定", 1)
        })

        requireView().findViewById<Button>(R.id.btn_orderCount).setOnTouchListener(object :
            View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The container size is re-read on each press, so limits follow any layout
                        // change since the last drag.
                        height = requireView().findViewById<RelativeLayout>(R.id.rl_content).height
                        width = requireView().findViewById<RelativeLayout>(R.id.rl_content).width

                        touchDownTime = System.currentTimeMillis()
                        lastRawX = event.rawX.toInt()
                        downRawX = lastRawX
                        lastRawY = event.rawY.toInt()
                        downRawY = lastRawY
                    }

                    MotionEvent.ACTION_MOVE -> {
                        // The delta is taken from the previous event, not from the press point.
                        // For example, moves from x=100 to 110 to 115 shift the button by 10 and
                        // then by 5.
                        val dx = event.rawX.toInt() - lastRawX
                        val dy = event.rawY.toInt() - lastRawY
                        left = v.left + dx
                        top = v.top + dy
                        right = v.right + dx
                        bottom = v.bottom + dy
                        // These checks keep the button inside the container. With a container
                        // width of 1080 and a button width of 200, a proposed left of -30 becomes
                        // 0–200 and a proposed right of 1100 becomes 880–1080.
                        if (left < 0) {
                            left = 0
                            right = left + v.width
                        }
                        if (right > width) {
                            right = width
                            left = right - v.width
                        }
                        if (top < 0) {
                            top = 0
                            bottom = top + v.height
                        }
                        if (bottom > height) {
                            bottom = height
                            top = bottom - v.height
                        }
                        // layout() moves the view without touching its LayoutParams, so a later
                        // layout pass would put it back. ACTION_UP therefore pins the position
                        // with margins.
                        v.layout(left, top, right, bottom)
                        lastRawX = event.rawX.toInt()
                        lastRawY = event.rawY.toInt()
                    }

                    MotionEvent.ACTION_UP -> {
                        val curTime = System.currentTimeMillis()
                        // lastRawX/Y hold the last move position, not the release point. A press
                        // at (100,100) that moves to (103,102) and is released after 300 ms counts
                        // as a tap, since both offsets are under 5 and the time is under 1000 ms.
                        val distantityX = Math.abs(downRawX - lastRawX)
                        val distantityY = Math.abs(downRawY - lastRawY)
                        val duration = curTime - touchDownTime
                        val isClick =
                            (duration < 1000 && (distantityX < 5 && distantityY < 5))
                        if (isClick) { // 点击事件
                            // The popup receives the shared goodsGroups plus the presenter's flags
                            // and sheet numbers for the normal and cold orders.
                            CartOrderPopup(hostActivity).showOrderPopup(
                                goodsGroups,
                                presenter.normalFlag,
                                presenter.coldFlag,
                                presenter.normalSheetNo,
                                presenter.coldSheetNo
                            )
                        }
                        // 固定按钮拖动后的位置
                        val params = RelativeLayout.LayoutParams(v.width, v.height)
                        // The new params carry only size and top-left margins, which drops any
                        // earlier positioning rules. This also runs after a tap.
                        params.setMargins(v.left, v.top, 0, 0)
                        v.layoutParams = params
                    }

                    else -> {}
                }
                // Returning false lets the Button's own touch handling run as well. Because a
                // Button is clickable it consumes ACTION_DOWN, so MOVE and UP keep reaching this
                // listener.
                return false
            }
        })
    }
}
