/*
 * Opens a banner page in a WebView, titled from the intent bundle, with its URL built from the
 * base URL, the shared session and the bundle's "data" value. Pull-to-refresh and the page's
 * jsObj.refresh() both clear the history and reload that same URL.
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
import app.common.StringUtils
import kotlinx.android.synthetic.main.act_home_page.*
import app.net.SupplierUrls
import app.session.AppState

class AdvertAct : BaseActivity() {

    override fun getLayoutId(): Int { return R.layout.act_home_page }

    var url = ""
    override fun initData(savedInstanceState: Bundle?) {

        // 获取数据
        val bundle = this.intent.getBundleExtra("bundle")
        // getBundleExtra must return a bundle or !! throws; a missing title or data becomes an
        // empty string, and a blank title falls back to the default.
        val title = bundle!!.getString("title","")
        val data = bundle.getString("data","")

        tv_topTitle.text = if (StringUtils.isBlank(title)) "海报" else title

        val appState = AppState
        // Built once and reused by both reload paths; the log cuts it at "&token=", so the token,
        // username and connection number are left out.
        url = SupplierUrls.getBaseUrl() + "supplyapp/b2bBanner/index.html?platform=1" +
                "&requestImgUrl=" + appState.commonSetting.picUrl +
                "&token=" + appState.admin.token +
                "&username=" + appState.admin.username +
                "&connectionNo=" + data

        // 不输出令牌
        Logger.info("海报地址 = " + url.substringBefore("&token="))

        initListeners()

        webView.settings.defaultTextEncodingName = "utf-8"

        // Caching is off, so every load fetches the page again.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.addJavascriptInterface(AdvertJsInterface(), "jsObj")
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        initWebView();

        // scroll bars overlay the content
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        webView.loadUrl(url)}

    //初始化监听器
    fun initListeners() {
        iv_back.setOnClickListener { onBackClick() }
        refreshLayout.setOnRefreshListener { onRefresh() }
    }

    //事件监听
    private fun onBackClick() { finish() }
    private fun onRefresh() {

        refreshLayout.finishRefresh()
        webView.clearHistory()
        webView.loadUrl(url)
    }

    fun initWebView() {
        webView.webViewClient = AdvertWebViewClient()
    }

    inner class AdvertJsInterface {

        @JavascriptInterface()
        fun refresh() {
            // JavaScript bridge calls arrive off the main thread, so the reload is posted to the
            // WebView's thread.
            this@AdvertAct.webView.post {
                this@AdvertAct.webView.clearHistory()
                this@AdvertAct.webView.loadUrl(url)
            }
        }
    }
}
