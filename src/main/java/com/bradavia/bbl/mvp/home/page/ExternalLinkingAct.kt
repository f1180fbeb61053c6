/*
 * Loads a URL taken from the intent bundle into a WebView under the bundle's title.
 * Pull-to-refresh and the page's jsObj.refresh() both clear the history and reload that URL. A
 * long press on the top-right area, made visible here for this, offers to copy the URL to the
 * clipboard.
 */
package com.bradavia.bbl.mvp.home.page

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import app.common.Logger
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import kotlinx.android.synthetic.main.act_home_page.*
import toast.ToastUtil

class ExternalLinkingAct : BaseActivity() {

    override fun getLayoutId(): Int { return R.layout.act_home_page }

    var url = ""
    override fun initData(savedInstanceState: Bundle?) {

        // 获取数据
        val bundle = this.intent.getBundleExtra("bundle")
        // getBundleExtra must return a bundle or !! throws; a missing url becomes an empty string
        // and is loaded as it is.
        url = bundle!!.getString("url","")
        val title = bundle.getString("title","")

        tv_topTitle.text = title
        Logger.info("扩展链接地址 = $url")

        //显示右上角
        ll_topRight.visibility = View.VISIBLE

        initListeners()
        webView.settings.defaultTextEncodingName = "utf-8"

        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.addJavascriptInterface(ExternalLinkingJsInterface(), "jsObj")
        webView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        initWebView();

        // scroll bars overlay the content
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        webView.loadUrl(url)
    }

    //初始化监听器
    fun initListeners() {
        iv_back.setOnClickListener { onBackClick() }
        ll_topRight.setOnLongClickListener { onCopyLongClick() }
        refreshLayout.setOnRefreshListener { onRefresh() }
    }

    //事件监听
    private fun onBackClick() { finish() }
    private fun onCopyLongClick(): Boolean {

        // The dialog shows the URL with a copy button; its callback puts the URL on the clipboard
        // as plain text and confirms with a toast.
        ConfirmDialog(activity, DismissCallback { clipboard ->

            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clipData = ClipData.newPlainText("label", url)

            clipboardManager.setPrimaryClip(clipData)
            ToastUtil.show("地址已复制")

        }).showDownRightSimple(url,"复制")

        // Returning true consumes the long press, so no ordinary click follows.
        return true
    }
    private fun onRefresh() {

        // The spinner stops at once rather than when the page finishes loading.
        refreshLayout.finishRefresh()
        webView.clearHistory()
        webView.loadUrl(url)
    }

    fun initWebView() {
        webView.webViewClient = ExternalLinkingWebViewClient()
    }

    inner class ExternalLinkingJsInterface {

        @JavascriptInterface()
        fun refresh() {
            // Bridge calls arrive off the main thread, so the reload runs through runOnUiThread.
            this@ExternalLinkingAct.runOnUiThread {
                this@ExternalLinkingAct.webView.clearHistory()
                this@ExternalLinkingAct.webView.loadUrl(url)
            }
        }
    }
}
