/*
 * Opens the points page from Mine, checks the total and each flow's reason and signed amount, then
 * checks that the flows come in a set order on screen.
 */
package com.bradavia.bbl.mvp.mine.integral

import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Mine -> points: the branch's points, the total of its flows, newest flow first. */
@RunWith(RobolectricTestRunner::class)
class PointsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun pointsAndTheirFlows() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.ll_integral)
        assertTrue(app.follow() is IntergralAct)
        // The total 120 matches the three flows listed: 50 − 30 + 100.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("120", "活动赠送", "+50.0", "积分换购", "-30.0", "订单SO202612010001奖励", "+100.0")) }))
        val flows = app.texts()
        // texts() follows screen order, so comparing indexes checks the list's order.
        assertTrue(flows.indexOf("活动赠送") < flows.indexOf("积分换购"))
    }
}
