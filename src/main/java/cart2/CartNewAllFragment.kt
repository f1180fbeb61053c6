/*
 * Shows the cart as order groups, one per supply source, and lets the user pull to resync, scan,
 * clear the cart or browse the groups. showGoods rebuilds the shared goodsGroups list from the
 * cached category map in AppState and hands it to the adapter, while showEmpty blanks the list.
 * Both swap the loading panel for the list and notify MainAct. Becoming visible again and later
 * restarts call reloadIfChanged, which resyncs through the presenter only when a cached item is
 * flagged as changed. A draggable count button opens a popup of the same groups on a short tap.
 */
package cart2

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.permission.scope.DeniedScope
import app.permission.scope.RationaleScope
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.dialog.CartOrderPopup
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.main.cart_new_all.CartNewAllPresenter
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import com.scwang.smart.refresh.layout.api.RefreshLayout
import toast.ToastUtil
import kotlinx.android.synthetic.main.fragment_cart.*
import app.base.BaseMvpFragment
import app.session.AppState
import app.permission.PermissionRequester
import app.common.CollectionUtils
import app.common.NumberFormatter

class CartNewAllFragment : BaseMvpFragment<CartNewAllView, CartNewAllPresenter>(), CartNewAllView {

    /**
     * Cast from the host activity in initView, so the fragment must be hosted by MainAct or the
     * cast throws.
     */
    lateinit var mainAct: MainAct
    private var hidden = false
    private var downX = 0
    /**
     * Created once in initView and bound to goodsGroups. The !! uses in showGoods and showEmpty
     * need initView to have run first.
     */
    var adapter: CartGroupAdapter2? = null
        private set
    /**
     * Shared with the adapter and the order popup, and cleared and rebuilt in place by each
     * showGoods, so both see the current groups.
     */
    val goodsGroups: MutableList<GoodsGroup> = ArrayList()
    /**
     * Time of the last ACTION_DOWN on the count button, used to tell a tap from a drag.
     */
    private var lastClickTime: Long = 0
    private var downY = 0
    private var lastRawX = 0
    private var lastRawY = 0
    /**
     * left, top, right and bottom hold the button's clamped bounds while it is dragged.
     */
    private var left = 0
    private var top = 0
    private var right = 0
    private var bottom = 0
    /**
     * Size of rl_content, captured on each press, within which the drag is kept.
     */
    private var containerHeight = 0
    private var containerWidth = 0
    override fun createPresenter(): CartNewAllPresenter {
        return CartNewAllPresenter(this)
    }

    /**
     * Shows the loading panel and hides the list and count button until showGoods or showEmpty
     * swaps them, then starts a branch sync.
     */
    override fun initView(bundle: Bundle?, view: View) {
        mainAct = activity as MainAct
        initListeners()
        // The watermark is set only when currentAddress equals "1".
        if (AppState.instance.currentAddress == "1") {
            wmv.markText = AppState.instance.admin.branchNo
        }
        btn_orderCount.visibility = View.GONE
        refreshLayout.visibility = View.GONE
        ll_loading.visibility = View.VISIBLE
        rcv_goods.layoutManager = LinearLayoutManager(hostActivity)
        adapter = CartGroupAdapter2(this, goodsGroups)
        rcv_goods.adapter = adapter
        presenter.syncDbranch()
    }

    /**
     * Closes the pull indicator at once rather than waiting for the sync to finish.
     */
    private fun onRefresh(refreshlayout: RefreshLayout) {
        refreshlayout.finishRefresh()
        presenter.syncDbranch()
    }


    /**
     * Called from both showGoods and showEmpty, so MainAct is told after each cart redraw.
     */
    fun notifyMainAct() {
        mainAct.onGoodsUpdated()
    }

    override fun dismissLoading() {
        bHideLoading()
    }

    override fun showLoading() {
        bShowLoading("正在加载...")
    }

    @SuppressLint("SetTextI18n")
    override fun showGoods() {
        goodsGroups.clear()
        refreshLayout.visibility = View.VISIBLE
        ll_loading.visibility = View.GONE
        notifyMainAct()
        // The key equal to the admin's dbBranchNo is split by stock and delivery type. Any other
        // key becomes one type "2" group for its source. Only goods with count > 0 decide whether
        // a group is made.
        for ((key, value) in AppState.instance.goodsByCategory) {
            if (key == AppState.instance.admin.dbBranchNo) {

                //统一配送
                val lastGroupGoodsList: MutableList<Goods> = ArrayList()
                //有货自动派送
                val hasGoodsGroupGoodsList: MutableList<Goods> = ArrayList()
                //无货自动派送
                val noGoodsGroupGoodsList: MutableList<Goods> = ArrayList()
                //邻省直送
                val nsGroupGoodsList: MutableList<Goods> = ArrayList()
                // With openYgOrder "1", goods with deliveryType "3" go into their own type "4"
                // group with a start amount of 0.0. Otherwise they stay in the stock-type split.
                if (AppState.instance.commonSetting.openYgOrder == "1") {
                    hasGoodsGroupGoodsList.addAll(value.filter { it.stockType == "0" && it.deliveryType != "3" && it.count > 0 })
                    noGoodsGroupGoodsList.addAll(value.filter { it.stockType != "0" && it.deliveryType != "3" && it.count > 0 })
                    nsGroupGoodsList.addAll(value.filter { it.deliveryType == "3" && it.count > 0 })
                    if (!CollectionUtils.instance.isListEmpty(nsGroupGoodsList)) {
                        val nsGroup = GoodsGroup()
                        nsGroup.goodsType = "4"
                        nsGroup.sourceNo = AppState.instance.admin.dbBranchNo
                        nsGroup.sourceName = AppState.instance.admin.dbBranchName
                        nsGroup.startMoney = 0.0
                        nsGroup.goodsList = nsGroupGoodsList
                        goodsGroups.add(0, nsGroup)
                    }
                } else {
                    hasGoodsGroupGoodsList.addAll(value.filter { it.stockType == "0" && it.count > 0 })
                    noGoodsGroupGoodsList.addAll(value.filter { it.stockType != "0" && it.count > 0 })
                }
                // In-stock goods are added before out-of-stock ones, so they are listed first in
                // the type "0" group.
                lastGroupGoodsList.addAll(hasGoodsGroupGoodsList)
                lastGroupGoodsList.addAll(noGoodsGroupGoodsList)
                if (!CollectionUtils.instance.isListEmpty(lastGroupGoodsList)) {
                    val lastGroup = GoodsGroup()
                    lastGroup.goodsType = "0"
                    lastGroup.sourceNo = AppState.instance.admin.dbBranchNo
                    lastGroup.sourceName = AppState.instance.admin.dbBranchName
                    lastGroup.startMoney = NumberFormatter.instance.scaleString(AppState.instance.commonSetting.normal)
                    lastGroup.goodsList = lastGroupGoodsList
                    // Both dbBranch groups are inserted at index 0, and this one goes in last. It
                    // therefore ends first and the type "4" group second, ahead of every other
                    // source whatever order the map yields. Example: in-stock A, out-of-stock B
                    // and deliveryType "3" item C give [type 0 with A then B, type 4 with C, other
                    // sources...].
                    goodsGroups.add(0, lastGroup)
                }
            } else {
                val bLink = value.filter { it.count > 0 }
                if (!CollectionUtils.instance.isListEmpty(bLink)) {
                    val group = GoodsGroup()
                    group.goodsType = "2"
                    // first() cannot fail here, since bLink is non-empty only when value is. The
                    // source number, name and start price come from the first item.
                    group.sourceNo = value.first().sourceNo
                    group.sourceName = value.first().sourceName
                    group.startMoney = NumberFormatter.instance.scaleDouble(value.first().startPrice)
                    group.goodsList = value
                    goodsGroups.add(group)
                }
            }
        }
        // The button text counts groups, not goods: two groups show as 共2单.
        if (CollectionUtils.instance.isListEmpty(goodsGroups)) {
            adapter!!.showEmptyView(true)
            iv_delete.visibility = View.INVISIBLE
            btn_orderCount.visibility = View.GONE
        } else {
            adapter!!.showEmptyView(false)
            adapter!!.setGroups(goodsGroups)
            adapter!!.notifyDataSetChanged()
            iv_delete.visibility = View.VISIBLE
            btn_orderCount.visibility = View.VISIBLE
            btn_orderCount.text = "共" + goodsGroups.size + "单"
        }
    }


    /**
     * Does the same panel swap as showGoods, but empties the list and hides the delete icon and
     * count button.
     */
    override fun showEmpty() {
        goodsGroups.clear()
        refreshLayout.visibility = View.VISIBLE
        ll_loading.visibility = View.GONE
        adapter!!.showEmptyView(true)
        btn_orderCount.visibility = View.GONE
        iv_delete.visibility = View.INVISIBLE
        notifyMainAct()
    }


    /**
     * Stores the flag for onStart and reloads each time the fragment becomes visible again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        this.hidden = hidden
        if (!hidden) {
            reloadIfChanged()
        } else {
            return
        }
    }

    private var firstStart = true
    override fun onStart() {
        super.onStart()
        // initView has just loaded the cart: a second load on the first start would land after
        // the user's first change and drop it.
        if (!hidden && !firstStart) {
            reloadIfChanged()
        }
        firstStart = false
    }

    /**
     * Resyncs through the presenter as soon as one item in any category has isChange set, then
     * returns without calling showGoods. With no changed item, it rebuilds straight from the
     * cache.
     */
    fun reloadIfChanged(){
        AppState.instance.goodsByCategory.forEach{
            val b =it.value.any { it.isChange }
            if (b){
                presenter.syncDbranch()
                return
            }
        }
        showGoods()
    }

    fun initListeners() {
        refreshLayout.setOnRefreshListener { refreshlayout -> onRefresh(refreshlayout) }
        iv_scan.setOnClickListener { onScanClick(it) }
        iv_delete.setOnClickListener { onDeleteClick(it) }
        // Lets the count button be dragged within rl_content, while a short, nearly still press
        // counts as a tap.
        btn_orderCount.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                //移动按钮的代码
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        //获取整个背景布局的宽高
                        containerHeight = rl_content.height
                        containerWidth = rl_content.width
                        //第一次按下对应的时间
                        lastClickTime = System.currentTimeMillis()
                        //记录按下时的屏幕坐标
                        downX = event.rawX.toInt()
                        lastRawX = downX
                        downY = event.rawY.toInt()
                        lastRawY = downY
                    }
                    MotionEvent.ACTION_MOVE -> {
                        //触摸偏移量，因为按下也有偏移所以要 移动的位置 - 按下的位置
                        val dx = event.rawX.toInt() - lastRawX
                        val dy = event.rawY.toInt() - lastRawY

                        //移动后获取左上右下的坐标,左边的位置是移动前的view获取左边距+移动的位置
                        left = v.left + dx
                        top = v.top + dy
                        right = v.right + dx
                        bottom = v.bottom + dy

                        //用于处理边界问题，如果移动后的View上下左右超出屏幕了就，重新调整一下位置
                        if (left < 0) {
                            left = 0
                            //因为要保证按钮的大小不变，将底部和右边固定为移动前的大小
                            right = left + v.width
                        }
                        if (right > containerWidth) {
                            right = containerWidth
                            left = right - v.width
                        }
                        if (top < 0) {
                            top = 0
                            bottom = top + v.height
                        }
                        if (bottom > containerHeight) {
                            bottom = containerHeight
                            top = bottom - v.height
                        }
                        //调用layout方法将view显示在新的位置
                        v.layout(left, top, right, bottom)
                        // lastRawX and lastRawY change only on ACTION_MOVE, so a press with no
                        // moves leaves them at the down point and ACTION_UP sees zero offset.
                        lastRawX = event.rawX.toInt()
                        lastRawY = event.rawY.toInt()
                    }
                    MotionEvent.ACTION_UP -> {
                        //如果手指抬起的事件和按下时间间隔小于1000毫秒并且手指偏移量很小，那就是单击，弹出订单列表
                        if (System.currentTimeMillis() - lastClickTime < 1000 && (Math.abs(downX - lastRawX) < 5 && Math.abs(downY - lastRawY) < 5)) {
                            CartOrderPopup(hostActivity).showOrderPopup(goodsGroups)
                        }
                        //用当前位置更新布局参数
                        val params = RelativeLayout.LayoutParams(v.width, v.height)
                        // Margins copy the bounds set by layout(), which the next layout pass
                        // would otherwise replace, so the dragged position is kept.
                        params.setMargins(v.left, v.top, 0, 0)
                        v.layoutParams = params
                    }
                }
                // Returning false leaves the event to the view's own touch handling as well.
                return false
            }

        })
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_cart
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onScanClick(view: View) {
        // A rationale dialog is shown first, then a settings dialog if denied. onResult opens
        // ScanOrderAct only when allGranted is true and otherwise shows a toast.
        PermissionRequester.with(hostActivity)
                .permission(Manifest.permission.CAMERA)
                .request()
                .onRationale { scope, deniedList ->
                    showCameraRationale(scope, deniedList)
                }
                .onDenied { scope, deniedList ->
                    showCameraDenied(scope, deniedList)
                }
                .onResult { allGranted, grantedList, deniedList ->
                    onCameraPermissionResult(allGranted, grantedList, deniedList)
                }
    }

    private fun showCameraRationale(scope: RationaleScope, deniedList: List<String>) {
        scope.showRequestReasonDialog(deniedList, "帮便利使用扫码时需要获取相机权限", "确定", "取消")
    }

    private fun showCameraDenied(scope: DeniedScope, deniedList: List<String>) {
        scope.showForwardToSettingsDialog(deniedList, "帮便利使用扫码时需要获取相机权限，请在应用设置中开启相机权限", "确定", "取消")
    }

    private fun onCameraPermissionResult(allGranted: Boolean, grantedList: List<String>, deniedList: List<String>) {
        if (allGranted) {
            openActivity(ScanOrderAct::class.java)
        } else {
            ToastUtil.showToast("您拒绝了权限")
        }
    }

    private fun onDeleteClick(view: View) {
        val callback = object : DismissCallback {
            override fun onDismiss(resultCode: Int) {
                // The cart is cleared only when the dialog is dismissed with result code 1. Any
                // other code does nothing.
                if (resultCode == 1) {
                    presenter.clearCart()
                }
            }
        }
        val confirmPopupView = ConfirmDialog(hostActivity, callback)
        confirmPopupView.showDownLeftRight("确定清空购物车商品？", "取消", "确定", 1)
    }
}
