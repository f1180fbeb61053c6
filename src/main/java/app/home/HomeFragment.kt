/*
 * Shows a web home page built from the signed-in session and routes the page's JavaScript calls to
 * native screens. initView builds homeUrl, wires the click, refresh and scroll listeners,
 * configures the WebView and loads the page last. Refresh and the long-press copy both reuse that
 * same homeUrl. The page reaches JsBridge as "jsObj": alert shows dialogs, showLoding toggles the
 * loading indicator, and both toActivity overloads pass a numeric type and strings to jumpByType.
 * When the stored "homeJumpParam" flag is set, a confirmation dialog comes first. jumpByType maps
 * each type to a screen and a Bundle of extras.
 */
package app.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.permission.scope.RationaleScope
import app.permission.scope.DeniedScope
import app.base.BaseMvpFragment
import com.luck.picture.lib.thread.PictureThreadUtils
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.login.LoginAct
import com.bradavia.bbl.mvp.goods.goods_detail.GoodsDetailAct
import com.bradavia.bbl.mvp.goods.goods_ofen.GoodsOfenAct
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.bradavia.bbl.mvp.goods.search_goods.SearchGoodsAct
import com.bradavia.bbl.mvp.goods.supplier.SupplierAct
import com.bradavia.bbl.mvp.home.activity.ActivityAct
import com.bradavia.bbl.mvp.home.activity_supplier.ActivitySupplierAct
import com.bradavia.bbl.mvp.home.bind.BindAct
import com.bradavia.bbl.mvp.home.page.AdvertAct
import com.bradavia.bbl.mvp.home.page.ExternalLinkingAct
import com.bradavia.bbl.mvp.home.page.GetCouponAct
import com.bradavia.bbl.mvp.home.page.IntegralExchangeAct
import com.bradavia.bbl.mvp.home.promotion.PromotionAct
import com.bradavia.bbl.mvp.home.seckill.SeckillOriginAct
import com.bradavia.bbl.mvp.home.special.SpecialAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.mine.integral.IntergralAct
import com.bradavia.bbl.mvp.mine.recharge.RechargeAct
import com.bradavia.bbl.utils.view.MyWebView
import app.common.AppManager
import app.common.Logger
import app.common.SharedPrefs
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import com.scwang.smart.refresh.layout.api.RefreshLayout
import kotlinx.android.synthetic.main.fragment_home.*
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import app.permission.PermissionRequester

class HomeFragment : BaseMvpFragment<Any?, HomePresenter>() {

    /**
     * Empty until initView builds it, so onRefresh and onHomeAddressLongClick depend on initView
     * having run first.
     */
    var homeUrl: String = ""
    /**
     * Set in initView by casting the host activity. jumpByType uses it for type 13.
     */
    lateinit var mainAct: MainAct

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun createPresenter(): HomePresenter = HomePresenter(this)

    override fun initView(savedInstanceState: Bundle?, view: View) {
        // Throws ClassCastException if the host is not a MainAct. This must happen before any
        // type-13 jump reads mainAct.
        mainAct = activity as MainAct
        initListeners()

        // 构建首页地址
        homeUrl = "${SupplierUrls.instance.getBaseUrl()}supplyapp/b2bIndex/index.html" +
                "?platform=1" +
                "&branchNo=${AppState.instance.admin.branchNo}" +
                "&token=${AppState.instance.admin.token}" +
                "&dbranchNo=${AppState.instance.admin.dbBranchNo}" +
                "&username=${AppState.instance.admin.username}" +
                "&requestImgUrl=${AppState.instance.commonSetting.picUrl}"

        // Logs only the text before "&token=", so the token and every parameter after it
        // (dbranchNo, username, requestImgUrl) stay out of the log.
        Logger.info("首页地址：${homeUrl.substringBefore("&token=")}")

        // 显示水印
        if (AppState.instance.currentAddress == "1") {
            // The watermark text is set only when currentAddress equals "1"; for any other value
            // wmv gets no text here.
            wmv.setMarkText(AppState.instance.admin.branchNo)
        }

        // WebView 配置
        webView.settings.defaultTextEncodingName = "utf-8"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // mixedContentMode exists only from API 21. Compatibility mode lets the platform
            // decide which insecure subresources a secure page may load.
            webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Every load goes to the network and ignores cached copies, so refresh always fetches the
        // page again.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Alpha 0 makes the WebView background fully transparent, so whatever lies behind it shows
        // until the page paints.
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0))
        // Page scripts call the bridge as window.jsObj. Only methods marked @JavascriptInterface
        // are exposed to them.
        webView.addJavascriptInterface(JsBridge(), "jsObj")

        // The client is installed before loadUrl, so errors and link clicks from the first load
        // already pass through it.
        setupWebViewClient()

        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        webView.loadUrl(homeUrl)
    }

    private fun initListeners() {
        // 扫一扫
        ll_scanOrder.setOnClickListener { onScanOrderClick(it) }

        // 搜索
        tv_searchGoods.setOnClickListener { onSearchClick(it) }

        // 常购
        ll_ofen.setOnClickListener { onOftenClick(it) }
        ll_ofen.setOnLongClickListener { onHomeAddressLongClick(it) }

        // 下拉刷新
        refreshLayout.setOnRefreshListener { onRefresh(it) }

        // WebView 滚动监听
        webView.setOnScrollChangeListener(object : MyWebView.ScrollChangeListener {
            override fun onScrollChanged(x: Int, y: Int, oldX: Int, oldY: Int) {
                // The threshold is 100 px: scrolling to y=150 shows fab, and scrolling back to
                // y=80 hides it. The isShown checks skip visibility writes that would change
                // nothing.
                if (y > 100) {
                    if (!fab.isShown) fab.visibility = View.VISIBLE
                } else {
                    if (fab.isShown) fab.visibility = View.GONE
                }
            }
        })

        // 回到顶部
        fab.setOnClickListener { onFabClick(it) }
    }

    private fun setupWebViewClient() {
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Only the error code is logged; no retry or fallback page follows.
                Logger.info("首页错误码：$errorCode")
            }

            // Returning true stops the WebView from loading the clicked url. Instead it runs a
            // script that hides the first element with class ad-footer, so link clicks leave the
            // current page in place.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val hide = "javascript:" + "function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();"
                view.loadUrl(hide)
                return true
            }
        }
    }

    /**
     * 扫一扫下单
     */
    fun onScanOrderClick(view: View?) {
        // The request asks for camera only. Rationale and settings dialogs are routed to the two
        // helpers below, and the final outcome goes to onCameraPermissionResult.
        PermissionRequester.init(hostActivity)
            .permissions("android.permission.CAMERA")
            .explainReasonBeforeRequest()
            .onExplainRequestReason { scope, deniedList -> showCameraRationale(scope, deniedList) }
            .onForwardToSettings { scope, deniedList -> showCameraDenied(scope, deniedList) }
            .request { allGranted, grantedList, deniedList ->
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
        // Camera is the only permission requested, so allGranted is true exactly when camera
        // access was granted.
        if (allGranted) {
            openActivity(ScanOrderAct::class.java)
        } else {
            ToastUtil.showMessage("您拒绝了权限")
        }
    }

    /**
     * 搜索
     */
    fun onSearchClick(view: View?) {
        openActivity(SearchGoodsAct::class.java)
    }

    /**
     * 常购
     */
    fun onOftenClick(view: View?) {
        openActivity(GoodsOfenAct::class.java)
    }

    /**
     * 复制首页地址
     */
    fun onHomeAddressLongClick(view: View?): Boolean {
        // onDismiss ignores its result code, so every call copies homeUrl and shows the success
        // toast.
        ConfirmDialog(requireContext(), object : DismissCallback {
            override fun onDismiss(result: Int) {
                val clip = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the whole homeUrl, including the token, branchNo and username parameters.
                val cipData = ClipData.newPlainText("label", homeUrl)
                clip.setPrimaryClip(cipData)
                ToastUtil.showSuccess("首页地址已复制")
            }
        }).showDownRightSimple(homeUrl, "复制")
        return true
    }

    /**
     * 下拉刷新
     */
    fun onRefresh(refreshlayout: RefreshLayout) {
        // The refresh indicator is finished at once, before the reload completes. Clearing history
        // keeps earlier pages off the WebView back stack.
        refreshlayout.finishRefresh()
        webView.clearHistory()
        webView.loadUrl(homeUrl)
    }

    /**
     * 回到顶部
     */
    fun onFabClick(view: View?) {
        // Scrolls the page to the top. The scroll listener then hides fab once y falls to 100 or
        // less.
        webView.scrollTo(0, 0)
    }

    /***
     * JS 和 Android 通信的接口
     */
    inner class JsBridge {
        /**
         * WebView calls bridge methods on a background thread rather than the UI thread. That is
         * why alert posts its dialogs with runOnUiThread.
         */
        @JavascriptInterface
        fun alert(type: String, message: String) {
            PictureThreadUtils.runOnUiThread {
                // Type "2" shows a re-login dialog whose dismissal runs LogoutListener. Any other
                // type shows a plain dialog with one confirm button.
                if (type == "2") {
                    ConfirmDialog(hostActivity, LogoutListener(this@HomeFragment))
                        .showDownRight(message, "重新登录", 2)
                } else {
                    ConfirmDialog(hostActivity)
                        .showDownRightSimple(message, "确定")
                }
            }
        }

        @JavascriptInterface
        fun showLoding(isLasy: Boolean) {
            // true shows the loading indicator with a fixed text, and false hides it.
            if (isLasy) {
                bShowLoading("正在加载...")
            } else {
                bHideLoading()
            }
        }

        /**
         * 跳转到指定页面，带 shipperNo 参数
         */
        @JavascriptInterface
        fun toActivity(type: Int, data: String, title: String, shipperNo: String) {
            // The flag defaults to false. When it is true, a dialog lists every parameter, and the
            // jump happens only if the dialog reports result 1.
            val param = SharedPrefs.obtainInstance().getBooleanOr("homeJumpParam", false)
            if (param) {
                PictureThreadUtils.runOnUiThread {
                    ConfirmDialog(requireContext(), object : DismissCallback {
                        override fun onDismiss(result: Int) {
                            if (result == 1) {
                                jumpByType(type, data, title, shipperNo)
                            }
                        }
                    }).showAllTexts("跳转参数",
                        "type: $type\ndata: $data\ntitle: $title\nshipperNo：$shipperNo",
                        "取消", "继续跳转", 1)
                }
            } else {
                // With the flag off, the jump runs directly on the bridge thread.
                jumpByType(type, data, title, shipperNo)
            }
        }

        /**
         * 跳转到指定页面
         */
        @JavascriptInterface
        fun toActivity(type: Int, data: String, title: String) {
            val param = SharedPrefs.obtainInstance().getBooleanOr("homeJumpParam", false)
            if (param) {
                PictureThreadUtils.runOnUiThread {
                    ConfirmDialog(requireContext(), object : DismissCallback {
                        override fun onDismiss(result: Int) {
                            if (result == 1) {
                                jumpByType(type, data, title)
                            }
                        }
                    }).showAllTexts("跳转参数",
                        "type: $type\ndata: $data\ntitle: $title",
                        "取消", "继续跳转", 1)
                }
            } else {
                jumpByType(type, data, title)
            }
        }
    }

    /**
     * 根据类型跳转
     */
    fun jumpByType(type: Int, data: String, title: String, shipperNo: String = "") {
        // Logs every parameter, including an empty shipperNo, before dispatch.
        Logger.info("type=$type    data=$data    title=$title    shipperNo=$shipperNo")

        // One Bundle serves whichever branch runs; branches without extras ignore it. An unmatched
        // type, such as 5 or 15, opens nothing.
        val bundle = Bundle()
        when (type) {
            1 -> {
                // For type 1, data selects the screen: "3" opens SpecialAct, and a value with no
                // branch, such as "7", opens nothing.
                when (data) {
                    "1" -> openActivity(GetCouponAct::class.java)            // 电子券
                    "2" -> openActivity(IntegralExchangeAct::class.java)     // 积分换购
                    "3" -> openActivity(SpecialAct::class.java)              // 专区
                    "4" -> openActivity(IntergralAct::class.java)            // 积分
                    "5" -> openActivity(RechargeAct::class.java)             // 充值
                    "6" -> openActivity(GoodsOfenAct::class.java)            // 常购商品
                }
            }
            2 -> {
                // Types 2 and 14 both open GoodsDetailAct. Type 14 also passes shipperNo under the
                // key supplierNo.
                bundle.putString("itemNo", data)
                openActivity(GoodsDetailAct::class.java, bundle)
            }
            3 -> {
                bundle.putString("data", data)
                bundle.putString("title", title)
                openActivity(ActivityAct::class.java, bundle)
            }
            7 -> {
                // For type 7, data is treated as the address to open in ExternalLinkingAct.
                bundle.putString("url", data)
                bundle.putString("title", title)
                openActivity(ExternalLinkingAct::class.java, bundle)
            }
            8 -> {
                bundle.putString("promotionSheetNo", data)
                openActivity(BindAct::class.java, bundle)
            }
            9 -> openActivity(SeckillOriginAct::class.java)
            10 -> {
                bundle.putString("data", data)
                bundle.putString("title", title)
                bundle.putString("shipperNo", shipperNo)
                openActivity(ActivitySupplierAct::class.java, bundle)
            }
            11 -> {
                bundle.putString("title", title)
                bundle.putString("supplierNo", data)
                openActivity(SupplierAct::class.java, bundle)
            }
            12 -> {
                bundle.putString("title", title)
                bundle.putString("data", data)
                openActivity(AdvertAct::class.java, bundle)
            }
            13 -> {
                // Type 13 opens no new activity; it hands data and shipperNo to the host MainAct
                // instead. shipperNo is "" when the three-argument overload was used.
                mainAct.openGoodsCategory(data, shipperNo)
            }
            14 -> {
                bundle.putString("itemNo", data)
                bundle.putString("supplierNo", shipperNo)
                openActivity(GoodsDetailAct::class.java, bundle)
            }
            17 -> {
                // Builds the activity page address from data as sheetNo. Its token and username
                // come from SharedPrefs, while homeUrl takes them from AppState.admin.
                bundle.putString(
                    "url",
                    "${SupplierUrls.instance.getBaseUrl()}supplyapp/b2bHuodong/index.html" +
                            "?sheetNo=$data" +
                            "&branchNo=${AppState.instance.admin.branchNo}" +
                            "&apiUrl=${SupplierUrls.instance.getBaseUrl()}" +
                            "&mobilePlatform=Android" +
                            "&platform=1" +
                            "&token=${SharedPrefs.obtainInstance().getString("token")}" +
                            "&username=${SharedPrefs.obtainInstance().getString("username")}" +
                            "&branchName=${AppState.instance.admin.name}" +
                            "&imgUrl=${AppState.instance.commonSetting.picUrl}"
                )
                // The title is fixed here, so any title from the page is not used for type 17.
                bundle.putString("title", "活动")
                openActivity(ExternalLinkingAct::class.java, bundle)
            }
            18 -> openActivity(PromotionAct::class.java)
        }
    }

    /**
     * Ignores the result code: any dismissal finishes every activity AppManager tracks, then
     * starts LoginAct through the fragment.
     */
    private class LogoutListener(private val fragment: HomeFragment) : DismissCallback {
        override fun onDismiss(result: Int) {
            AppManager.getInstance().finishAllActivities()
            fragment.openActivity(LoginAct::class.java)
        }
    }
}
