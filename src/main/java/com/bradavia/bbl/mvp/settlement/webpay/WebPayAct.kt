/*
 * Hosts an online payment page in a WebView. Its parameters come from a Bundle stored under the
 * intent extra "bundle". webPayType decides whether urlText is loaded as a URL (0) or rendered as
 * inline HTML (any other value). payWay sets the title and chooses how navigations are
 * intercepted: 5 sends certain schemes to an external app and closes on the merchant host, and
 * every other value launches "platformapi/startapp" intent URIs. The page can call
 * window.jsObj.toActivity to leave, and the back key asks for confirmation before finishing.
 */
package com.bradavia.bbl.mvp.settlement.webpay

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.common.Logger
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.mvp.main.MainAct
import kotlinx.android.synthetic.main.act_settlement_webpay.*

class WebPayAct : BaseActivity() {

    // 0 means url holds an address to load, and any other value means url holds raw HTML markup.
    var webPayType = 0
    var payWay = 0
    var payAmount = 0.0
    var sheetNo = ""
    var url = ""


    @SuppressLint("SetJavaScriptEnabled")
    public override fun initData(bundle: Bundle?) {
        bindListeners()
        // The caller must supply the "bundle" extra; without it the non-null assertion throws when
        // the activity initializes.
        val b = intent.getBundleExtra("bundle")!!
        webPayType = b.getInt("webPayType")
        payWay = b.getInt("payWay")
        payAmount = b.getDouble("payAmt")
        sheetNo = b.getString("sheetNo", "")
        url = b.getString("urlText", "")

        // Any payWay other than 4 or 5 keeps the layout's default title.
        when (payWay) {
            4 -> {
                tv_topTitle.text = "快捷支付"
            }
            5 -> {
                tv_topTitle.text = "建行支付"
            }
        }

        wv_pay.settings.setDefaultTextEncodingName("utf-8")
        wv_pay.settings.javaScriptEnabled = true
        // File URLs cannot be read, and file-origin pages cannot reach other origins.
        wv_pay.settings.allowFileAccess = false
        wv_pay.settings.allowFileAccessFromFileURLs = false
        wv_pay.settings.allowUniversalAccessFromFileURLs = false
        wv_pay.settings.builtInZoomControls = true
        wv_pay.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        wv_pay.settings.domStorageEnabled = true
        wv_pay.settings.setGeolocationEnabled(true)

        // Alpha 0 makes the WebView transparent, so the layout's background shows through.
        wv_pay.setBackgroundColor(Color.argb(0, 0, 0, 0))
        // Exposes JsBridge to page scripts as the global jsObj; only its @JavascriptInterface
        // methods can be called.
        wv_pay.addJavascriptInterface(JsBridge(), "jsObj")
        wv_pay.webViewClient = PayWebViewClient()
        wv_pay.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY)

        if (webPayType == 0)
            wv_pay.loadUrl(url)
        else
            wv_pay.loadDataWithBaseURL(null, url, "text/html", "utf-8", null)

    }

    fun bindListeners() {
        iv_back.setOnClickListener { onBackPressed() }
    }


    override fun onBackPressed() {
        ConfirmDialog(activity, object : DismissCallback {
            override fun onDismiss(position: Int) {
                // Only position 1 closes the payment page; any other dismissal keeps the user on
                // it.
                if (position == 1)
                    this@WebPayAct.finish()
            }
        }).showDownLeftRight("确定退出支付？", "取消", "确定", 1)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_settlement_webpay
    }

    inner class PayWebViewClient : WebViewClient() {
        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler,
            error: SslError
        ) {
            Logger.info("地址：onReceivedSslError" + error.url)
            // Logs the failing URL and then falls back to the default WebViewClient handling.
            super.onReceivedSslError(view, handler, error)
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

            Logger.info("地址", url)
            // For payWay 5, the two app schemes are handed to the system, the merchant host ends
            // the activity, and everything else stays in the WebView.
            if (5 == payWay) {
                if (url.startsWith("mbspay:") || url.startsWith("weixin:")) {

                    val pm = this@WebPayAct.packageManager
                    // The launch intent only checks that this package is installed; if it is
                    // absent, the scheme URL is silently dropped.
                    val localIntent = pm.getLaunchIntentForPackage("com.chinamworld.main")
                    if (localIntent != null) {
                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(i)
                    }
                } else if (url.contains("pc.merchant.example")) {
                    finish()
                } else
                    view.loadUrl(url)
            } else {
                if (url.contains("platformapi/startapp")) {
                    try {
                        // Parses an intent-scheme URI. A malformed one throws and is only logged,
                        // leaving the page where it is.
                        val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        intent.addCategory(Intent.CATEGORY_BROWSABLE)
                        // Clearing the component and selector makes the system resolve the intent
                        // from its URI data and the BROWSABLE category, not from any class named
                        // inside the URI.
                        intent.component = null
                        intent.selector = null
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else
                    view.loadUrl(url)
            }
            // Always returns true, so the WebView never navigates on its own; each URL not handled
            // above is reloaded through view.loadUrl.
            return true
        }
    }

    inner class JsBridge {
        @JavascriptInterface
        fun toActivity(toMain: Boolean) {
            if (toMain)
                openActivity(MainAct::class.java)
            else
                finish()
        }
    }
}
