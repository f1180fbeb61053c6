/*
 * Receives the recharge package list and a formatted balance string from RechargePresenter.
 */
package app.recharge

import com.bradavia.bbl.bean.Recharge

interface RechargeView {

    fun showRecharges(recharges: MutableList<Recharge>)

    fun showBalance(balance: String)
}
