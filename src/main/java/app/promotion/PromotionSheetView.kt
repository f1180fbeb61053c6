/*
 * Loading-indicator and result callbacks that PromotionSheetPresenter drives.
 */
package app.promotion

import com.bradavia.bbl.bean.Goods

interface PromotionSheetView {
    fun hideLoading()
    fun showLoading()
    fun showGoods(goodsList: List<Goods>)

}
