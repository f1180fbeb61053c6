/*
 * Opens two screens directly through app.open with the extras they read, after logging in as the
 * app would, and checks what they send or keep. The courier evaluation is checked on the server's
 * evaluations, and the collect-bills add to cart on AppState's goods of category DC01.
 */
package com.bradavia.bbl.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import androidx.recyclerview.widget.RecyclerView
import app.common.SharedPrefs
import app.session.AppState
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.ui.assess.Act_Assess
import com.bradavia.bbl.ui.collectbills.Act_CollectBills
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The older Java screens, opened as the app opens screens, after login. */
@RunWith(RobolectricTestRunner::class)
class OlderScreensTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun evaluateTheCourierOfAnOrder() {
        app.loginToMain()
        // Points the grade icon host at the test server, so the screen's icon requests go to it.
        SharedPrefs.instance.putString2("gradeIconHost", "http://" + app.server.address())
        val assess = app.open(Act_Assess::class.java, Bundle().apply { putString("sheetNo", "YH001"); putString("routeSendMan", "PS01") })
        assertTrue(app.waitUntil({ app.texts().contains("李师傅") }))
        app.click(R.id.tv_sure)
        // Saving without a rating is refused with a toast; evaluations.single() below proves that
        // nothing was saved by this press.
        assertEquals("请先为配送员评分", app.lastToast())

        // Set on the view directly; the saved score is this rating as the text "4".
        assess.findViewById<RatingBar>(R.id.ratingBar_assess)!!.rating = 4f
        app.clickText("态度好")
        app.type(R.id.edittext_assess, "很好")
        app.click(R.id.tv_sure)
        // The screen finishes once the save is done, so the server checks come after the save.
        assertTrue(app.waitUntil({ assess.isFinishing }))
        val saved = app.server.evaluations.single()
        assertEquals("态度好", saved["evaluationDescribe"])
        assertEquals("4", saved["evaluationScore"])
        assertEquals("YH001", saved["sheetNo"])
    }

    @Test
    fun collectBillsListsThePromotionGoodsAndAddsToCart() {
        app.loginToMain()
        val screen = app.open(Act_CollectBills::class.java, Bundle().apply { putString("curPromotionNo", "BF2026001") })
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "纯牛奶 250ml*24")) }))
        assertTrue(!app.texts().contains("方便面 五连包"))
        val row = screen.findViewById<RecyclerView>(R.id.rcy_collectBills)!!.getChildAt(0)
        app.tap(row.findViewById<View>(R.id.iv_cart)!!)
        // Adding changes no screen text to wait for, so the test waits a fixed 300 ms and ignores
        // the result.
        app.waitUntil(millis = 300)
        // single() throws unless G001 is in that category exactly once; its count is the one piece
        // just added.
        assertEquals(1.0, AppState.goodsByCategory["DC01"]!!.single { it.itemNo == "G001" }.count, 0.0)
    }
}
