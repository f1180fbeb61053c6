package com.bradavia.bbl.mvp.mine.setting

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.home2.MineFragment
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.about_login.welcome.WelcomeAct
import com.bradavia.bbl.mvp.main.MainAct
import com.bradavia.bbl.mvp.mine.sheet_list.SheetListAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import com.bradavia.bbl.mvp.mine.balance.BalanceAct

/**
 * Hidden settings: four taps on Mine's title and the admin password open SettingAct; its choices
 * hold after the restart it asks for, such as this month's sheets on Mine with their date range.
 */
@RunWith(RobolectricTestRunner::class)
class HiddenSettingsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    private fun mine(): View {
        app.click(R.id.ll_mine)
        return (app.screen as AppCompatActivity).supportFragmentManager.fragments.first { it is MineFragment }.requireView()
    }

    private fun enterPassword(mine: View, password: String) {
        repeat(4) { app.tap(mine.findViewById<View>(R.id.tv_topTitle)!!) }
        assertTrue(app.dialogTexts().contains("请输入管理员密码"))
        app.typeInPopup(R.id.et_text, password)
        app.clickInPopup(R.id.tv_sure)
    }

    @Test
    fun adminPasswordOpensSettingsWhoseChoicesHoldAfterTheRestart() {
        app.loginToMain()
        val before = mine()
        assertEquals(View.GONE, before.findViewById<View>(R.id.ll_thisMonthSheet)!!.visibility)
        enterPassword(before, "admin")
        assertEquals("密码错误", app.lastToast())
        enterPassword(before, "ADMIN_PASSWORD")
        assertTrue(app.follow() is SettingAct)
        app.click(R.id.st_thisMonthSheet)
        app.click(R.id.st_recharge)
        app.click(R.id.rb_new)
        app.tap(app.row("亮蓝"))
        app.clickText("立即重启")
        assertTrue(app.follow() is WelcomeAct)
        val main = app.follow()
        assertTrue(main is MainAct)

        // The cart tab of the chosen variant, and this month's sheets on Mine.
        app.click(R.id.rl_cart)
        assertTrue((app.screen as AppCompatActivity).supportFragmentManager.fragments.any { it is cart.CartFragment })
        val after = mine()
        assertEquals(View.VISIBLE, after.findViewById<View>(R.id.ll_thisMonthSheet)!!.visibility)
        app.tap(after.findViewById<View>(R.id.tv_startDate)!!)
        app.pickDate(2026, 12, 1)
        // From 2026-12-01: the order in delivery (56), the one received (104) and the return (24).
        assertTrue(app.waitUntil({ after.findViewById<TextView>(R.id.tv_ztAmt)!!.text == "56" }))
        assertEquals(listOf("104", "24", "2026-12-01"), listOf(R.id.tv_dhAmt, R.id.tv_thAmt, R.id.tv_startDate).map { after.findViewById<TextView>(it)!!.text.toString() })
        // The returns of the range.
        app.tap(after.findViewById<View>(R.id.ll_thSheet)!!)
        assertTrue(app.follow() is SheetListAct)
        assertTrue(app.waitUntil({ app.texts().contains("TH202612050001") }))
        // The delivery sheets: the order on its way among them.
        app.screen = main
        app.tap(after.findViewById<View>(R.id.ll_ztSheet)!!)
        assertTrue(app.follow() is SheetListAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("在途单", "SO202612150003")) }))
        // Recharge is on, scan-pay stays off.
        app.screen = main
        assertEquals(View.GONE, after.findViewById<View>(R.id.ll_scanPay)!!.visibility)
        app.tap(after.findViewById<View>(R.id.ll_balance)!!)
        assertTrue(app.follow() is BalanceAct)
        assertTrue(app.screen.findViewById<View>(R.id.tv_recharge)!!.isShown)
    }
}
