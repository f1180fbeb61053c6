/*
 * Hosts the bottom-tab main screen. It shows one tab fragment at a time in a shared container,
 * keeps the tab bar styling in step, and reacts to string events, a scan result, back presses and
 * lifecycle changes. initData registers for EventBus, clears in-memory caches, starts the
 * presenter loads, prunes old scan records, binds tab clicks and opens the home tab. Every tab
 * change goes through switchTab, which reuses or creates the tagged fragment and calls
 * updateTabColors. The stored "spCartType" value decides which of four cart fragments a cart
 * request opens, and currentStatus decides whether onRestart uploads goods changes.
 */
package com.bradavia.bbl.mvp.main

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import app.cart2.CartFragment
import app.cart3.CartAllFragment
import app.collections.ListUtils
import app.common.AppManager
import app.common.DateUtils
import app.common.Logger
import app.common.SharedPrefs
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.goods.promo.PromotionCache
import app.goods.promo.PromotionCache2
import app.home.HomeFragment
import app.home2.MineFragment
import compat.ResourceUtils
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import cart2.CartNewAllFragment
import com.huawei.hms.ml.scan.HmsScan
import com.bradavia.bbl.MyApplication
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Notice
import com.bradavia.bbl.bean.ScanGoods
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.main.goods.GoodsFragment
import com.bradavia.bbl.mvp.main.supplier.SupplierFragment
import com.bradavia.bbl.mvp.mine.notice.NoticeAct
import com.bradavia.bbl.wxapi.WXEntryActivity
import com.bradavia.bbl.wxapi.WXPayEntryActivity
import notice.NoticePresenter
import notice.NoticeView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.litepal.LitePal
import kotlin.system.exitProcess

class MainAct : BaseMvpActivity<NoticeView, NoticePresenter>(), NoticeView {

    /**
     * Each tag serves two purposes. It is the FragmentManager tag used to find a fragment after
     * recreation, and it is the value stored in currentStatus. The four cart tags all map to the
     * same bottom-bar entry, rl_cart.
     */
    companion object {
        private const val HOME_TAG = "home"
        private const val GOODS_TAG = "goods"
        private const val SUPPLIER_TAG = "supplier"
        private const val CART_TAG = "cart"
        private const val CART_ALL_TAG = "cartAll"
        private const val CART_NEW_TAG = "cartNew"
        private const val CART_NEW_ALL_TAG = "cartNewAll"
        private const val MINE_TAG = "mine"
    }

    /**
     * Time of the last back press that only showed the toast. Starting at 0 makes the first press
     * always fall outside the exit window.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Tab bar tint colours, resolved once in initData. They can be read outside the class but only
     * set here.
     */
    var activeColor: Int = 0
        private set
    var inactiveColor: Int = 0
        private set

    // ===== 懒加载菜单页面容器 =====
    private var homeFragment: HomeFragment? = null
    /**
     * These fields stay null until their tab is first opened. After recreation, switchTab refills
     * them from fragments restored under the matching tag.
     */
    private var goodsFragment: GoodsFragment? = null
    private var supplierFragment: SupplierFragment? = null
    private var cartFragment: CartFragment? = null
    private var cartNewFragment: cart.CartFragment? = null
    private var cartNewAllFragment: CartNewAllFragment? = null
    private var cartAllFragment: CartAllFragment? = null
    private var mineFragment: MineFragment? = null

    /**
     * Holds the last tag passed to switchTab, even when the tag matches no branch there.
     */
    private var currentStatus = HOME_TAG //当前页面状态

    /**
     * These are lateinit and assigned in initData, so reading them before initData runs throws.
     */
    lateinit var contentView: RelativeLayout //总布局
    lateinit var tartgetView: RelativeLayout //终点布局

    // 商品页未创建时暂存的分类跳转参数
    var pendingClsNo: String = ""
    /**
     * Written by openGoodsCategory when goodsFragment does not exist yet. Nothing in this class
     * reads them back or clears them.
     */
    var pendingSourceNo: String = ""

    override fun getLayoutId(): Int {
        return R.layout.act_main
    }

    /**
     * The steps run in this order. The caches are emptied before the presenter loads start, and
     * the tab clicks are bound before the first switchTab call.
     */
    override fun initData(bundle: Bundle?) {
        EventBus.getDefault().register(this)//注册EventBus
        activeColor = ResourceUtils.getColor(activity2, baseThemeResId) //选中颜色
        val typedValue = TypedValue()
        theme.resolveAttribute(R.attr.tvSSS, typedValue, true)
        // The inactive colour comes from the theme attribute tvSSS. The attribute is resolved to a
        // resource id first and then turned into a colour.
        inactiveColor = ResourceUtils.getColor(activity2, typedValue.resourceId) //未选中颜色
        contentView = findViewByIdCached(R.id.rl_content)
        tartgetView = findViewByIdCached(R.id.rl_cart)

        clearCaches()

        // 刷新弹窗消息
        presenter.showMessageToast()
        //刷新商品itemNo缓存
        presenter.loadGoodsItemNos()
        //刷新门店信息
        presenter.loadBranchInfo()
        //刷新APP版本
        presenter.checkAppVersion()
        //获取APP扫码过的商品
        presenter.uploadScanGoods()
        presenter.syncGoodsNames()
        
        // 加载公告弹窗
        presenter.loadPopups()

        // 删除7天前的扫码商品记录
        LitePal.deleteAllAsync(ScanGoods::class.java, "date < ?", DateUtils.format(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000, DateUtils.datePattern))

        bindTabClicks()//绑定点击事件

        // ✅ 初始页
        switchTab(HOME_TAG)
    }

    /**
     * 清理内存缓存
     */
    fun clearCaches() {
        // These clears touch only in-memory state held by AppState and the two promotion caches.
        // The LitePal records are left alone.
        AppState.searchHistory.clear()                      // 清空搜索历史
        AppState.goodsByCategory.clear()                    // 清空分类商品内存缓存
        AppState.lastRequestTimes.clear()                   // 清空分类请求时间限制
        AppState.goodsCache.clear()                         // 清空旧版商品内存缓存
        PromotionCache.clearAll()
        PromotionCache2.clear()
    }

    /**
     * 切换首页各个Fragment
     */
    fun switchTab(status: String) {
        // The status is stored before the when-branch. An unknown tag therefore hides every
        // fragment, shows none and leaves the bar unchanged, but still becomes currentStatus.
        currentStatus = status
        val manager: FragmentManager = supportFragmentManager
        // 重建后复用已恢复的Fragment
        homeFragment = homeFragment ?: manager.findFragmentByTag(HOME_TAG) as? HomeFragment
        goodsFragment = goodsFragment ?: manager.findFragmentByTag(GOODS_TAG) as? GoodsFragment
        supplierFragment = supplierFragment ?: manager.findFragmentByTag(SUPPLIER_TAG) as? SupplierFragment
        cartFragment = cartFragment ?: manager.findFragmentByTag(CART_TAG) as? CartFragment
        cartNewFragment = cartNewFragment ?: manager.findFragmentByTag(CART_NEW_TAG) as? cart.CartFragment
        cartNewAllFragment = cartNewAllFragment ?: manager.findFragmentByTag(CART_NEW_ALL_TAG) as? CartNewAllFragment
        cartAllFragment = cartAllFragment ?: manager.findFragmentByTag(CART_ALL_TAG) as? CartAllFragment
        mineFragment = mineFragment ?: manager.findFragmentByTag(MINE_TAG) as? MineFragment
        // All hides, plus the one show or add, go into this single transaction, so the tab change
        // is applied as one step at commit.
        val ft = manager.beginTransaction()

        // 隐藏所有
        manager.findFragmentByTag(HOME_TAG)?.let { ft.hide(it) }
        manager.findFragmentByTag(GOODS_TAG)?.let { ft.hide(it) }
        manager.findFragmentByTag(SUPPLIER_TAG)?.let { ft.hide(it) }
        manager.findFragmentByTag(CART_NEW_ALL_TAG)?.let { ft.hide(it) }
        manager.findFragmentByTag(CART_ALL_TAG)?.let { ft.hide(it) }
        manager.findFragmentByTag(CART_TAG)?.let { ft.hide(it) }
        manager.findFragmentByTag(CART_NEW_TAG)?.let { ft.hide(it) }
        manager.findFragmentByTag(MINE_TAG)?.let { ft.hide(it) }

        when (status) {
            // In every branch the fragment is shown when it exists. Otherwise it is created,
            // stored in its field and added to fl_content under its tag, so the next call takes
            // the show path.
            HOME_TAG -> {
                updateTabColors(findViewByIdCached(R.id.ll_home) as LinearLayout) //更新底部菜单样式
                homeFragment?.let {
                    ft.show(it)
                } ?: run {
                    homeFragment = HomeFragment()
                    ft.add(R.id.fl_content, homeFragment!!, HOME_TAG)
                }
            }
            GOODS_TAG -> {
                updateTabColors(findViewByIdCached(R.id.ll_goods) as LinearLayout) //更新底部菜单样式
                goodsFragment?.let {
                    ft.show(it)
                } ?: run {
                    goodsFragment = GoodsFragment()
                    ft.add(R.id.fl_content, goodsFragment!!, GOODS_TAG)
                }
            }
            SUPPLIER_TAG -> {
                updateTabColors(findViewByIdCached(R.id.ll_supplier) as LinearLayout) //更新底部菜单样式
                supplierFragment?.let {
                    ft.show(it)
                } ?: run {
                    supplierFragment = SupplierFragment()
                    ft.add(R.id.fl_content, supplierFragment!!, SUPPLIER_TAG)
                }
            }
            CART_NEW_ALL_TAG -> {
                // All four cart branches highlight rl_cart and differ only in which fragment class
                // they show.
                updateTabColors(findViewByIdCached(R.id.rl_cart) as RelativeLayout) //更新底部菜单样式
                cartNewAllFragment?.let {
                    ft.show(it)
                } ?: run {
                    cartNewAllFragment = CartNewAllFragment()
                    ft.add(R.id.fl_content, cartNewAllFragment!!, CART_NEW_ALL_TAG)
                }
            }
            CART_ALL_TAG -> {
                updateTabColors(findViewByIdCached(R.id.rl_cart) as RelativeLayout) //更新底部菜单样式
                cartAllFragment?.let {
                    ft.show(it)
                } ?: run {
                    cartAllFragment = CartAllFragment()
                    ft.add(R.id.fl_content, cartAllFragment!!, CART_ALL_TAG)
                }
            }
            CART_TAG -> {
                updateTabColors(findViewByIdCached(R.id.rl_cart) as RelativeLayout) //更新底部菜单样式
                cartFragment?.let {
                    ft.show(it)
                } ?: run {
                    cartFragment = CartFragment()
                    ft.add(R.id.fl_content, cartFragment!!, CART_TAG)
                }
            }
            CART_NEW_TAG -> {
                updateTabColors(findViewByIdCached(R.id.rl_cart) as RelativeLayout) //更新底部菜单样式
                cartNewFragment?.let {
                    ft.show(it)
                } ?: run {
                    cartNewFragment = cart.CartFragment()
                    ft.add(R.id.fl_content, cartNewFragment!!, CART_NEW_TAG)
                }
            }
            MINE_TAG -> {
                updateTabColors(findViewByIdCached(R.id.ll_mine) as LinearLayout) //更新底部菜单样式
                mineFragment?.let {
                    ft.show(it)
                } ?: run {
                    mineFragment = MineFragment()
                    ft.add(R.id.fl_content, mineFragment!!, MINE_TAG)
                }
            }
        }

        // The commit is asynchronous. A fragment added here may not be attached yet when this
        // method returns.
        ft.commit()
    }

    /**
     * The body is posted to the UI thread, so the method can be called from any thread. If
     * goodsFragment exists, the category is applied directly. Otherwise the fallback stores clsNo
     * and sourceNo, and the fallback also runs if selectCls yields null. Then switchTab creates
     * the goods fragment.
     */
    fun openGoodsCategory(clsNo: String, sourceNo: String) {
        runOnUiThread {
            goodsFragment?.selectCls(clsNo, sourceNo)
                ?: run {
                    pendingClsNo = clsNo
                    pendingSourceNo = sourceNo
                }
            switchTab(GOODS_TAG)
        }
    }

    //更新购物车数量
    override fun onGoodsUpdated() {
        // The per-item counts are Doubles, summed across every category list and then truncated
        // for display. For example, 1.5 + 2.0 = 3.5 shows "3". A total of 0.5 makes the badge
        // visible with "0".
        var totalCount = 0.0
        for (list in AppState.goodsByCategory.values) {
            totalCount += list.sumOf { it.count }
        }
        findViewByIdCached<TextView>(R.id.tv_cartCount).text = totalCount.toInt().toString()
        findViewByIdCached<TextView>(R.id.tv_cartCount).visibility = if (totalCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * This method handles only requests with requestCode DEFAULT_DELAY and non-null data. The scan
     * result's text is parsed as JSON.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        if (requestCode == DEFAULT_DELAY) {
            val obj: HmsScan? = data.getParcelableExtra("SCAN_RESULT")
            if (obj != null) {
                try {
                    val payJson = JSONObject(obj.showResult)
                    Logger.info(payJson.toString())
                    val bundle = Bundle()
                    // A missing payWay, sheetNo, payAmt or type makes the JSON getter throw. The
                    // catch below turns that, or malformed JSON, into an error toast.
                    val payway = payJson.getString("payWay")
                    // The payWay value becomes 52 when its text contains "WX" and 53 otherwise.
                    bundle.putInt("payWay", if (payway.contains("WX")) 52 else 53)
                    bundle.putString("sheetNo", payJson.getString("sheetNo"))
                    bundle.putDouble("payAmt", payJson.getDouble("payAmt"))
                    bundle.putString("type", payJson.getString("type"))
                    // Routing works like this: text with "ZFB" goes to WXEntryActivity. "WX" text
                    // also goes there when commonSetting.wxPayWay is "1". Everything else goes to
                    // WXPayEntryActivity. For example, payWay "WX" with wxPayWay "1" sends payWay
                    // 52 to WXEntryActivity.
                    if (payway.contains("ZFB")) {
                        openActivity(WXEntryActivity::class.java, bundle)
                    } else {
                        if ("1" == AppState.commonSetting.wxPayWay && payway.contains("WX")) {//在设置中设置了微信的方式
                            openActivity(WXEntryActivity::class.java, bundle)
                        } else {
                            openActivity(WXPayEntryActivity::class.java, bundle)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    ToastUtil.showError("支付参数错误")
                }
            }
        }
    }

    /**
     * This is a double-press exit. For example, a press at t=10000 shows the toast and records
     * 10000. A second press at t=12000 is 2000 ≤ 2500 ms later, so the app exits. A press at
     * t=13000 would instead restart the window.
     */
    override fun onBackPressed() {
        val interval = 2500L // 2.5 秒时间窗口
        val currentTime = System.currentTimeMillis()

        if ((currentTime - lastBackPressTime) <= interval) {

            // The app-wide exit runs first, and then the process is ended.
            AppManager.getInstance().exitApp()
            exitProcess(0)
        }

        ToastUtil.show("再按一次退出")
        lastBackPressTime = System.currentTimeMillis()
    }

    override fun onDestroy() {
        // This pairs with the register call in initData.
        EventBus.getDefault().unregister(this)//取消注册EventBus
        super.onDestroy()
    }

    /**
     * Events are plain strings. Strings that match none of the branches are ignored.
     */
    @Subscribe
    fun onGetEventBus(event: String) {
        when (event) {
            "to_goods" -> {
                // The default category is selected only when the goods fragment already exists.
                // Then the tab switch runs either way.
                goodsFragment?.selectDefaultCls()
                switchTab(GOODS_TAG)//切换首页到商品
            }
            "to_cart" -> {
                // The cart type comes from "spCartType", falling back to
                // StatusChecker.getStatusGroup(). The values map as 0 → CART_ALL_TAG, 1 →
                // CART_TAG, 2 → CART_NEW_TAG and 3 → CART_NEW_ALL_TAG. Any other value leaves the
                // tab unchanged.
                val cartType = SharedPrefs.getInstance().getIntOr("spCartType", StatusChecker.getStatusGroup())
                if (cartType == 0) {
                    switchTab(CART_ALL_TAG)//切换首页到购物车
                } else if (cartType == 1) {
                    switchTab(CART_TAG)//切换首页到购物车
                } else if (cartType == 2) {
                    switchTab(CART_NEW_TAG)//切换首页到购物车
                } else if (cartType == 3) {
                    switchTab(CART_NEW_ALL_TAG)//切换首页到购物车
                }
            }
            "count_cart" -> {
                onGoodsUpdated()
            }
            "updataAdmin" -> {
                mineFragment?.refreshAddress()
            }
            "refresh_cart" -> {
                val cartType = SharedPrefs.getInstance().getIntOr("spCartType", StatusChecker.getStatusGroup())
                if (cartType == 0) {
                    // Inside run the cart fragment is the receiver, so presenter resolves to the
                    // fragment's own member if it has one. The activity's uploadUpdatedGoods is
                    // the fallback when that cart fragment was never created.
                    cartAllFragment?.run {
                        presenter.loadCartData(true)
                    } ?: run {
                        presenter.uploadUpdatedGoods(true)
                    }
                } else if (cartType == 1) {
                    cartFragment?.run {
                        presenter.loadCart(true)
                    } ?: run {
                        presenter.uploadUpdatedGoods(true)
                    }
                } else if (cartType == 2) {
                    cartNewFragment?.run {
                        presenter.loadCart(true)
                    } ?: run {
                        presenter.uploadUpdatedGoods(true)
                    }
                } else if (cartType == 3) {
                    cartNewAllFragment?.run {
                        presenter.refreshCart(true)
                    } ?: run {
                        presenter.uploadUpdatedGoods(true)
                    }
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Goods changes are uploaded on return to the screen only when no cart tab was current.
        if (currentStatus != CART_TAG && currentStatus != CART_NEW_TAG && currentStatus != CART_NEW_ALL_TAG && currentStatus != CART_ALL_TAG) {
            presenter.uploadUpdatedGoods(true)
        }
    }

    override fun onStart() {
        super.onStart()
        // 供应商TAB：开启显示，未开启隐藏
        if (SharedPrefs.getInstance().getBooleanOr("showSupplier", StatusChecker.isValidOrderStatus())) {
            findViewByIdCached<LinearLayout>(R.id.ll_supplier).visibility = View.VISIBLE
        } else {
            findViewByIdCached<LinearLayout>(R.id.ll_supplier).visibility = View.GONE
        }
    }

    override fun onStop() {
        super.onStop()
        // Goods changes are uploaded only when MyApplication.startedCount is 0 at this point.
        if (MyApplication.startedCount == 0) {
            presenter.uploadUpdatedGoods(true)
        }
    }

    /**
     * Only the first notice is marked read and shown. With more than one notice the dialog button
     * reads "查看更多", and dismissing with label 1 opens NoticeAct.
     */
    override fun showNotices(noticeList: List<Notice>) {
        val notice = ListUtils.getFirst(noticeList)
        presenter.markNoticeRead(notice.noticeNo)
        if (noticeList.size > 1) {
            ConfirmDialog(activity2, object : DismissCallback {
                override fun onDismiss(label: Int) {
                    if (label == 1) {
                        openActivity(NoticeAct::class.java)
                    }
                }
            }).showUpDownRight(notice.title, notice.content, "查看更多", true)
        } else {
            ConfirmDialog(activity2).showUpDownRight(notice.title, notice.content, "确定", true)
        }
    }

    /**
     * 更新底部栏样式
     */
    fun updateTabColors(view: View) {
        // The passed view is compared against each tab container. The matching tab gets the active
        // text colour, tint and "on" icon, while every other tab gets the inactive colour and
        // "off" icon.
        findViewByIdCached<TextView>(R.id.tv_home).setTextColor(if (view == findViewByIdCached<View>(R.id.ll_home)) activeColor else inactiveColor)
        findViewByIdCached<TextView>(R.id.tv_goods).setTextColor(if (view == findViewByIdCached<View>(R.id.ll_goods)) activeColor else inactiveColor)
        findViewByIdCached<TextView>(R.id.tv_supplier).setTextColor(if (view == findViewByIdCached<View>(R.id.ll_supplier)) activeColor else inactiveColor)
        findViewByIdCached<TextView>(R.id.tv_cart).setTextColor(if (view == findViewByIdCached<View>(R.id.rl_cart)) activeColor else inactiveColor)
        findViewByIdCached<TextView>(R.id.tv_mine).setTextColor(if (view == findViewByIdCached<View>(R.id.ll_mine)) activeColor else inactiveColor)
        findViewByIdCached<ImageView>(R.id.iv_home).setColorFilter(if (view == findViewByIdCached<View>(R.id.ll_home)) activeColor else inactiveColor)
        findViewByIdCached<ImageView>(R.id.iv_goods).setColorFilter(if (view == findViewByIdCached<View>(R.id.ll_goods)) activeColor else inactiveColor)
        findViewByIdCached<ImageView>(R.id.iv_supplier).setColorFilter(if (view == findViewByIdCached<View>(R.id.ll_supplier)) activeColor else inactiveColor)
        findViewByIdCached<ImageView>(R.id.iv_cart).setColorFilter(if (view == findViewByIdCached<View>(R.id.rl_cart)) activeColor else inactiveColor)
        findViewByIdCached<ImageView>(R.id.iv_mine).setColorFilter(if (view == findViewByIdCached<View>(R.id.ll_mine)) activeColor else inactiveColor)
        findViewByIdCached<ImageView>(R.id.iv_home).setImageResource(if (view == findViewByIdCached<View>(R.id.ll_home)) R.mipmap.main_home_on else R.mipmap.main_home_off)
        findViewByIdCached<ImageView>(R.id.iv_goods).setImageResource(if (view == findViewByIdCached<View>(R.id.ll_goods)) R.mipmap.main_goods_on else R.mipmap.main_goods_off)
        findViewByIdCached<ImageView>(R.id.iv_supplier).setImageResource(if (view == findViewByIdCached<View>(R.id.ll_supplier)) R.mipmap.main_supplier_on else R.mipmap.main_supplier_off)
        findViewByIdCached<ImageView>(R.id.iv_cart).setImageResource(if (view == findViewByIdCached<View>(R.id.rl_cart)) R.mipmap.main_cart_on else R.mipmap.main_cart_off)
        findViewByIdCached<ImageView>(R.id.iv_mine).setImageResource(if (view == findViewByIdCached<View>(R.id.ll_mine)) R.mipmap.main_mine_on else R.mipmap.main_mine_off)
    }

    /**
     * 菜单点击切换
     */
    fun bindTabClicks() {
        // The home, goods, supplier and mine tabs also upload goods changes after switching. The
        // cart tab only switches.
        findViewByIdCached<LinearLayout>(R.id.ll_home).setOnClickListener {
            switchTab(HOME_TAG)
            presenter.uploadUpdatedGoods(true)
        }
        findViewByIdCached<LinearLayout>(R.id.ll_goods).setOnClickListener {
            switchTab(GOODS_TAG)
            presenter.uploadUpdatedGoods(true)
        }
        findViewByIdCached<LinearLayout>(R.id.ll_supplier).setOnClickListener {
            switchTab(SUPPLIER_TAG)
            presenter.uploadUpdatedGoods(true)
        }
        findViewByIdCached<RelativeLayout>(R.id.rl_cart).setOnClickListener { 
                // This uses the same spCartType mapping as the "to_cart" event, and unknown values
                // do nothing.
                val cartType = SharedPrefs.getInstance().getIntOr("spCartType", StatusChecker.getStatusGroup())
                if (cartType == 0) {
                    switchTab(CART_ALL_TAG)//切换首页到购物车
                } else if (cartType == 1) {
                    switchTab(CART_TAG)//切换首页到购物车
                } else if (cartType == 2) {
                    switchTab(CART_NEW_TAG)//切换首页到购物车
                } else if (cartType == 3) {
                    switchTab(CART_NEW_ALL_TAG)//切换首页到购物车
                }
        }
        findViewByIdCached<LinearLayout>(R.id.ll_mine).setOnClickListener {
            switchTab(MINE_TAG)
            presenter.uploadUpdatedGoods(true)
        }
    }

    override fun createPresenter(): NoticePresenter {
        return NoticePresenter(activity2)
    }

    /**
     * The cache is filled on first lookup and lives as long as this activity instance.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The view is looked up once per id and then served from viewCache. T is an unchecked cast, so
     * asking for the wrong view type fails where the result is used.
     */
    private fun <T : View> findViewByIdCached(@IdRes id: Int): T {
        @Suppress("UNCHECKED_CAST")
        return viewCache.getOrPut(id) {
            val view = findViewById<View>(id) ?: return null as T
            view
        } as T
    }
}
