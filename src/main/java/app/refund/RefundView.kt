/*
 * Refund screen callbacks: show loaded goods, clear them after submission.
 */
package app.refund

import app.base.LoadingView
import com.bradavia.bbl.bean.Goods

interface RefundView : LoadingView {
    fun clearGoods()
    fun showGoods(goods: MutableList<Goods>)
}
