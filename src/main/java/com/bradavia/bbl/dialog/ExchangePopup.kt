package com.bradavia.bbl.dialog

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dialog.ISelectFinish
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.e_2
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.Goods
import o9.f_2
import p9.c_2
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
     * Set by the adapter and by the nested exchange popup whenever a count changes. Nothing in
     * these files resets it, so once true it stays true for this instance.
     */
    var isChanged = false

    fun showExchangePopup(
        exchangeList: MutableList<Goods>,
        exchangeGoodsList: MutableList<Goods>,
    ): BasePopupView {
        return f_2.a_2(activity)
            .m(false)
            .l(false)
            .e(MyCenterPopupView(exchangeList, exchangeGoodsList)).J()
    }


    /**
     * The adapter edits the items' exchangeCount in place and appends straight to
     * exchangeGoodsList, so callers holding these lists see the changes.
     */
    inner class MyCenterPopupView(
        var exchangeList: MutableList<Goods>, // 可兑换商品
        var exchangeGoodsList: MutableList<Goods>,  // 新增的赠品

    ) : CenterPopupView(activity) {

        override fun getImplLayoutId(): Int = R.layout.popup_szbf_gift

        override fun D() {
            findViewById<TextView>(R.id.tv_title).text = "商品兑换"
            findViewById<TextView>(R.id.tv_explain).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_exchangeGoods).visibility = View.GONE

            findViewById<TextView>(R.id.tv_sure).setOnClickListener {
                // onSelectFinish fires only after at least one count change; confirming with no
                // edits skips the callback.
                if (isChanged) {
                    // 说明可兑换赠品发生变化
                    iSelectFinish.onSelectFinish()
                }
                q()
            }

            // 初始化可兑换商品
            findViewById<RecyclerView>(R.id.rcv).run {
                RecyclerLayouts.setBaseVertical(activity, this)
                RecyclerLayouts.setItemDecoration(this, 10, 10, 0, 0)
                adapter = ExchangeGoodsAdapter(this@ExchangePopup, this@MyCenterPopupView, exchangeList)
            }
        }

        /**
         * Width factor 0.90, height factor 0.80; an e_2.v result of 1080 gives 972. toInt
         * truncates any fraction.
         */
        override fun getMaxWidth(): Int = (e_2.v(context) * 0.90f).toInt()
        override fun getMaxHeight(): Int = (e_2.u(context) * 0.80f).toInt()
        override fun getPopupWidth(): Int = (e_2.v(context) * 0.90f).toInt()
        override fun getPopupHeight(): Int = (e_2.u(context) * 0.80f).toInt()
        override fun getPopupAnimator(): c_2? = super.getPopupAnimator()
    }
}
