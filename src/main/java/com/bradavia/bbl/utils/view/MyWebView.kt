/*
 * A WebView with a thin built-in progress bar, JavaScript on, zoom off and mixed content allowed
 * on API levels above KITKAT. ProgressChromeClient drives the bar from load progress, routes
 * JavaScript alerts to ConfirmDialog and injects a script on each progress update. onScrollChanged
 * keeps the bar pinned to the visible top and forwards scrolls to an optional listener, and onDraw
 * calls an optional PlayFinishListener.
 */
package com.bradavia.bbl.utils.view

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.AbsoluteLayout
import android.widget.ProgressBar

import app.common.AppManager
import app.dialog.ConfirmDialog

import com.bradavia.bbl.R

class MyWebView(context: Context, attrs: AttributeSet) : WebView(context, attrs) {
    private val progressBar: ProgressBar =
        ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)

    init {
        // WebView lays its children out with AbsoluteLayout params; the bar is full width, 3 px
        // tall and starts at 0,0.
        progressBar.layoutParams = AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, 3, 0, 0)
        progressBar.progressDrawable =
            context.resources.getDrawable(R.drawable.webview_progress_bar)
        addView(progressBar)
        this.webChromeClient = ProgressChromeClient()

        // 启用javascript
        settings.javaScriptEnabled = true
        // 使用默认缓存策略
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
    }

    inner class ProgressChromeClient : WebChromeClient() {
        override fun onJsAlert(
            view: WebView,
            url: String,
            message: String,
            result: JsResult
        ): Boolean {
            val activity = AppManager.getInstance().currentActivity
            // The !! throws if AppManager has no current activity. Confirming right away and
            // returning true replaces the WebView's own alert dialog and lets the page script
            // continue without waiting for the user.
            ConfirmDialog(activity!!)
                .showDownRightSimple(message, "确定")
            result.confirm()
            return true
        }

        /**
         * The script that hides .ad-footer is injected on every progress callback, not only at
         * 100, so it runs repeatedly while the page loads.
         */
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            //如果进度="100",隐藏加载进度条
            if (newProgress == 100) {
                progressBar.visibility = View.GONE
            } else {
                //在开始加载时，如果进度条是隐藏的时，显现
                if (progressBar.visibility == View.GONE) {
                    progressBar.visibility = View.VISIBLE
                }
                //更新加载进度
                progressBar.progress = newProgress
            }
            // 去除网页底部广告
            view.loadUrl("javascript:function setTop(){document.querySelector('.ad-footer').style.display=\"none\";}setTop();")
            super.onProgressChanged(view, newProgress)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (playFinishListener != null) {
            // Called on every draw pass, so the listener fires repeatedly rather than once per
            // page.
            playFinishListener?.onPlayFinish()
        }
    }

    override fun onScrollChanged(scrollX: Int, scrollY: Int, oldX: Int, oldY: Int) {
        super.onScrollChanged(scrollX, scrollY, oldX, oldY)
        val lp = progressBar.getLayoutParams() as AbsoluteLayout.LayoutParams
        // Moving the bar to the scroll offset keeps it at the top of the visible area, since
        // children of a WebView scroll with its content.
        lp.x = scrollX
        lp.y = scrollY
        progressBar.setLayoutParams(lp)
        onScrollChangeListener?.onScrollChanged(scrollX,scrollY,oldX,oldY)
    }

    private var onScrollChangeListener:ScrollChangeListener? = null

    fun setOnScrollChangeListener(onScrollChangeListener:ScrollChangeListener){
        this.onScrollChangeListener = onScrollChangeListener
    }
    interface ScrollChangeListener{
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private var playFinishListener: PlayFinishListener? = null
    // 播放完毕监听
    fun setPlayFinish(playFinish: PlayFinishListener) {
        playFinishListener = playFinish
    }

    interface PlayFinishListener {
        fun onPlayFinish()
    }
}
