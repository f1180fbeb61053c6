/*
 * Shows a web page in a WebView, its address built in initData from the signed-in session and
 * loaded once. The same address is reloaded by pull-to-refresh and when the page calls refresh on
 * the jsObj bridge, which also lets the page show or hide a loading indicator. Every link the page
 * tries to follow is cancelled and replaced by a script that hides the .ad-footer element.
 */
package com.bradavia.bbl.mvp.home.page

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.common.Logger
import app.net.SupplierUrls
import app.session.AppState
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import kotlinx.android.synthetic.main.act_home_page.*

class IntegralExchangeAct : BaseActivity() {

    // Empty until initData builds it; the refresh listener and the bridge's refresh reload
    // whatever it holds at that time.
    var url="" //地址
    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text="积分兑换"
        url=SupplierUrls.instance.getBaseUrl()+"supplyapp/b2bGetGift/index.html?platform=1&branchNo=" + AppState.instance.admin.branchNo + "&token=" + AppState.instance.admin.token + "&dbranchNo=" + AppState.instance.admin.dbBranchNo+ "&requestImgUrl=" + AppState.instance.commonSetting.picUrl+ "&username=" + AppState.instance.admin.username
        // Masks the token before logging: [^&]* stops at the next ampersand, so
        // "token=abc&username=u" is logged as "token=***&username=u".
        Logger.info("积分兑换地址 = ${url.replace(Regex("token=[^&]*"), "token=***")}")
        bindListeners()

        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Registered before loadUrl so the first page load already sees the bridge under the name
        // jsObj.
        webView.addJavascriptInterface(IntegralExchangeJsBridge(), "jsObj")
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0))
        setWebClient()
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        webView.loadUrl(url)
    }

    /**监听事件*/
    fun bindListeners() {
        iv_back.setOnClickListener {
            finish()
        }
        // The spinner is ended at once, not when loading finishes, and back history is cleared
        // before reloading.
        refreshLayout.setOnRefreshListener { refreshlayout ->
            refreshlayout.finishRefresh()
            webView.clearHistory()
            webView.loadUrl(url)
        }
    }

    fun setWebClient() {
        webView.setWebViewClient(IntegralExchangeWebClient())
    }


    inner class IntegralExchangeJsBridge {
        @JavascriptInterface
        fun dismiss() {
            bHideLoading()
        }
        /**刷新*/
        @JavascriptInterface
        fun refresh() {
            // JavascriptInterface methods run off the main thread, so the WebView calls are posted
            // to it.
            webView.post {
                webView.clearHistory()
                webView.loadUrl(url)
            }
        }
        @JavascriptInterface
        fun show() {
            bShowLoading("请稍后...")
        }
    }

    class IntegralExchangeWebClient : WebViewClient() {
        /**
         * Returning true keeps the WebView from loading the requested address; the page stays put
         * and only has its footer hidden.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            //不跳转，只隐藏页面底部的 .ad-footer
            view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")
            return true
        }
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Logger.info("积分兑换错误码："+errorCode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_home_page
    }

}
