/*
 * Hosts a web page in a WebView whose address is built from the signed-in session in initData and
 * reloaded on pull-to-refresh. The page reaches native code through the jsObj bridge, which turns
 * cart actions into string events posted on the default EventBus for other screens to handle.
 * Links the page tries to open are cancelled and replaced by a script that hides the .ad-footer
 * element.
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
import org.greenrobot.eventbus.EventBus
import kotlinx.android.synthetic.main.act_home_page.*

//秒杀
class SeckillAct : BaseActivity() {

    // Assigned once in initData and read again by the refresh listener.
    private var url="" //地址
    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text="秒杀"
        url=SupplierUrls.instance.getBaseUrl()+"supplyapp/b2bSeckill/index.html?platform=1&branchNo=" + AppState.instance.admin.branchNo + "&token=" + AppState.instance.admin.token + "&username=" + AppState.instance.admin.username+ "&requestImgUrl=" + AppState.instance.commonSetting.picUrl+"&dbranchNo=" + AppState.instance.admin.dbBranchNo
        Logger.info("秒杀地址 ${url.replace(Regex("token=[^&]*"), "token=***")}")
        bindListeners()
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(SeckillJsBridge(), "jsObj")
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
        // Ends the spinner at once, drops back history and reloads the same address.
        refreshLayout.setOnRefreshListener { refrshlayout ->
            refrshlayout.finishRefresh()
            webView.clearHistory()
            webView.loadUrl(url)
        }
    }


    fun setWebClient() {
        webView.setWebViewClient(SeckillWebClient())
    }


    inner class SeckillJsBridge {
        @JavascriptInterface
        fun addCart() {
            Logger.info("秒杀刷新购物车")
            // Posts from the main thread, since bridge methods run on a WebView background thread;
            // subscribers taking a String receive "refresh_cart".
            runOnUiThread {
                EventBus.getDefault().post("refresh_cart")
            }
        }

        @JavascriptInterface
        fun toCart() {
            // "to_cart" is posted before "refresh_cart", and the activity finishes only after both
            // posts.
            runOnUiThread {
                EventBus.getDefault().post("to_cart")
                EventBus.getDefault().post("refresh_cart")
                finish()
            }
        }
    }

    class SeckillWebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            //不跳转，只隐藏页面底部的 .ad-footer
            view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")
            return true
        }
        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            Logger.info("秒杀错误码："+errorCode)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.act_home_page
    }

}
