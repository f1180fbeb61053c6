/*
 * Shows a centered dialog that lists goods which can be exchanged, using ExchangePopupAdapter in a
 * vertical list. showExchangePopup wraps the inner MyCenterPopupView in an XPopup builder that
 * ignores outside taps and the back key, so the confirm button is the only way to close it. The
 * adapter receives both the outer ExchangePopup and the view, which gives it access to the shared
 * isChanged flag. On confirm, that flag decides whether ISelectFinish is notified before the
 * dialog is dismissed.
 */
package com.bradavia.bbl.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ISelectFinish
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.PopupAnimator
import ui.RecyclerLayouts

/**
 * 兑换赠品弹窗
 * 主弹窗: 显示可兑换商品列表
 */
class ExchangePopup(
    val activity: RxAppCompatActivity,
    val iSelectFinish: ISelectFinish,
) {
    /**
     * This flag is read when confirm is tapped. It starts false, so iSelectFinish is called only
     * if something sets it while the dialog is open.
     */
    var isChanged = false

    /**
     * Each call builds and shows a new dialog. exchangeGoodsList is only stored on the view, and
     * the adapter receives exchangeList alone.
     */
    fun showExchangePopup(
        exchangeList: MutableList<Goods>,
        exchangeGoodsList: MutableList<Goods>,
    ): BasePopupView {
        return XPopup.Builder(activity)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .asCustom(MyCenterPopupView(exchangeList, exchangeGoodsList)).show()
    }


    inner class MyCenterPopupView(
        var exchangeList: MutableList<Goods>, // 可兑换商品
        var exchangeGoodsList: MutableList<Goods>,  // 新增的赠品

    ) : CenterPopupView(activity) {

        override fun getImplLayoutId(): Int = R.layout.popup_szbf_gift

        override fun onCreate() {
            // The shared gift layout is reused with a new title, and its explanation text and
            // exchanged-goods strip are hidden.
            findViewById<TextView>(R.id.tv_title).text = "商品兑换"
            findViewById<TextView>(R.id.tv_explain).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_exchangeGoods).visibility = View.GONE

            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                if (isChanged) {
                    // 说明可兑换赠品发生变化
                    iSelectFinish.onSelectFinish()
                }
                dismiss()
            }

            // 初始化可兑换商品
            findViewById<RecyclerView>(R.id.rcv).run {
                RecyclerLayouts.setBaseVertical(activity, this)
                RecyclerLayouts.setItemDecoration(this, 10, 10, 0, 0)
                // The adapter is given the outer object and this view, so each row can reach the
                // shared flag and the dialog.
                adapter = ExchangePopupAdapter(this@ExchangePopup, this@MyCenterPopupView, exchangeList)
            }
        }

        /**
         * The limits are 90% of the app width and 80% of the app height. For a 1080x1920 app area,
         * that is 972 by 1536 pixels.
         */
        override fun getMaxWidth(): Int = (XPopupUtils.getAppWidth(context) * 0.90f).toInt()
        override fun getMaxHeight(): Int = (XPopupUtils.getAppHeight(context) * 0.80f).toInt()
        override fun getPopupWidth(): Int = (XPopupUtils.getAppWidth(context) * 0.90f).toInt()
        override fun getPopupHeight(): Int = (XPopupUtils.getAppHeight(context) * 0.80f).toInt()
        override fun getPopupAnimator(): PopupAnimator? = super.getPopupAnimator()
    }
}
