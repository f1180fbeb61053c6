package com.bradavia.bbl.mvp.mine.balance

import androidx.viewpager.widget.ViewPager
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.bill.BillAct
import com.bradavia.bbl.mvp.mine.bill_detail.BillDetailAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.view.View
import android.widget.TextView

/** Mine -> balance: the balance with its flows, and the statements of a date range and pay state. */
@RunWith(RobolectricTestRunner::class)
class BalanceTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Before
    fun openBalance() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.ll_balance)
        assertTrue(app.follow() is BalanceAct)
    }

    @Test
    fun balanceAndItsFlowsByTab() {
        // Stored value, account and credit, each tab with its flows; the branch has no credit.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("500", "储值明细", "账户明细", "授信明细",
            "订单余额支付", "SO202612170004", "-48.0", "余额：548.0", "门店充值", "+652.0")) }))
        app.clickText("授信明细")
        assertEquals(2, app.screen.findViewById<ViewPager>(R.id.vp_detail)!!.currentItem)
        assertTrue(app.waitUntil({ app.server.requests.containsAll(listOf("getCzFlow.do", "getAccountFlow.do", "getAccountFrozenFlow.do")) }))
        // The credit granted to the branch.
        assertTrue(app.texts().toString(), app.waitUntil({ app.texts().contains("授信额度") }))
    }

    /** On BillAct: opens the filter drawer (it slides open as it is drawn) and taps its start date. */
    private fun openTheStartDatePicker() {
        app.click(R.id.ll_topRight)
        assertTrue(app.waitUntil({ app.frame(); app.screen.findViewById<View>(R.id.tv_startDate)!!.isShown }))
        app.click(R.id.tv_startDate)
    }

    @Test
    fun statementsOfADateRangeAndPayStateOpenTheirLines() {
        app.click(R.id.ll_topRight)
        assertTrue(app.follow() is BillAct)
        openTheStartDatePicker()
        app.pickDate(2026, 12, 1)
        app.click(R.id.tv_unPay)
        app.click(R.id.bt_sure)
        // Delivered orders from 2026-12-01 on that are not paid: the one in delivery, not the paid one that is done.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("SO202612150003", "未支付 未收款")) }))
        assertFalse(app.texts().contains("SO202612010001"))
        val bills = app.screen
        app.clickText("SO202612150003")
        assertTrue(app.follow() is BillDetailAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("纯牛奶 250ml*24", "56")) }))

        // A range with no statements leaves none of the last one's rows.
        app.screen = bills
        openTheStartDatePicker()
        app.pickDate(2026, 12, 16)
        app.click(R.id.bt_sure)
        assertTrue(app.waitUntil({ app.screen.findViewById<TextView>(R.id.tv_sheet)!!.text == "0" }))
        assertFalse(app.texts().contains("SO202612150003"))
    }
}
