/*
 * Loads the coupon page in a WebView, with a URL built from the base URL and the shared session's
 * branch number, token and username. Pull-to-refresh and the page's jsObj.refresh() both clear the
 * history and reload it.
 */
package com.bradavia.bbl.mvp.home.page

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import app.common.Logger
import kotlinx.android.synthetic.main.act_home_page.*
import app.net.SupplierUrls
import app.session.AppState

class GetCouponAct : BaseActivity() {

    var url = ""
    override fun getLayoutId(): Int { return R.layout.act_home_page }

    override fun initData(savedInstanceState: Bundle?) {

        // 设置标题
        tv_topTitle.text = "领取优惠券"

        val appState = AppState
        // The log cuts this at "&token=", so only the base path and branch number are printed.
        url = SupplierUrls.getBaseUrl() + "supplyapp/b2bGetCoupon/index.html?platform=1" +
                "&branchNo=" + appState.admin.branchNo +
                "&token=" + appState.admin.token +
                "&username=" + appState.admin.username
        // 不输出令牌
        Logger.info("领取优惠券地址 = " + url.substringBefore("&token="))

        initListeners()
        webView.settings.defaultTextEncodingName = "utf-8"

        // Caching is off, so every load fetches the page again.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.addJavascriptInterface(GetCouponJsInterface(), "jsObj")
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        initWebView();

        // scroll bars overlay the content
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        webView.loadUrl(url)
    }

    //初始化监听器
    fun initListeners() {
        iv_back.setOnClickListener { onBackClick() }
        refreshLayout.setOnRefreshListener { onRefresh() }
    }

    //事件监听
    private fun onBackClick() { finish() }
    private fun onRefresh() {

        // The spinner stops at once rather than when the page finishes loading.
        refreshLayout.finishRefresh()
        webView.clearHistory()
        webView.loadUrl(url)
    }

    fun initWebView() {
        webView.webViewClient = GetCouponWebViewClient()
    }

    inner class GetCouponJsInterface {

        @JavascriptInterface()
        fun refresh() {
            // Bridge calls arrive off the main thread, so the reload is moved to the UI thread.
            this@GetCouponAct.runOnUiThread {
                this@GetCouponAct.webView.clearHistory()
                this@GetCouponAct.webView.loadUrl(url)
            }
        }
    }
}
