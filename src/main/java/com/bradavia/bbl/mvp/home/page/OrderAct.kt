/*
 * Loads a web page in a WebView after tinting the status bar orange, its address built in initData
 * from the base URL and the session's branch numbers, token and username. The page can close the
 * screen by calling close on the jsObj bridge. Any link the page follows is cancelled and replaced
 * by a script that hides the .ad-footer element, and load errors are only logged with their code.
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
import kotlinx.android.synthetic.main.act_home_order.*

//订货会
class OrderAct : BaseActivity() {

    private var url="" //地址
    override fun initData(savedInstanceState: Bundle?) {
        initStatusBar(false,R.color.orange)
        url=SupplierUrls.instance.getBaseUrl()+"supplyapp/b2bOrderActivity/index.html?platform=1&branchNo=" + AppState.instance.admin.branchNo + "&token=" + AppState.instance.admin.token+ "&username=" + AppState.instance.admin.username+ "&dbranchNo=" + AppState.instance.admin.dbBranchNo
        // Everything after token= up to the next & is logged as ***, so the token itself never
        // reaches the log.
        Logger.info("订货会地址 ${url.replace(Regex("token=[^&]*"), "token=***")}")
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(OrderJsBridge(), "jsObj")
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0))
        setWebClient()
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)
        webView.loadUrl(url)
    }

    fun setWebClient() {
        webView.setWebViewClient(OrderWebClient())
    }


    inner class OrderJsBridge {
        @JavascriptInterface
        fun close() {
            // Lets the page dismiss this screen from script.
            finish()
        }
    }

    class OrderWebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            //不跳转，只隐藏页面底部的 .ad-footer
            view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")
            return true
        }
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Logger.info("订货会错误码："+errorCode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_home_order
    }

}
