package receipt

import com.bradavia.bbl.bean.Receipt

/**
 * 发票视图
 */
interface ReceiptView {

    /**开始加载*/
    fun showLoading(result: String?)

    /**显示发票抬头列表*/
    fun onReceiptsLoaded(receipts: MutableList<Receipt>?)

    /**加载结束*/
    fun hideLoading()
}
