/*
 * Logs load errors with their code and cancels every link navigation, running a script instead
 * that hides the current page's .ad-footer element.
 */
package com.bradavia.bbl.mvp.home.page

import android.webkit.WebView
import android.webkit.WebViewClient
import app.common.Logger

class AdvertWebViewClient : WebViewClient() {

    override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        Logger.info("海报错误码：$errorCode")
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")
        return true
    }
}
