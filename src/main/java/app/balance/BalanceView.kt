/*
 * Receives loading state and the bill list from BalancePresenter.
 */
package app.balance

import com.bradavia.bbl.bean.Bill

public interface BalanceView {
    fun showLoading()
    fun hideLoading()
    fun showBills(bills: MutableList<Bill>)
}
