/*
 * Drives the batch lookup under Mine from start to finish through AppDriver. A keyword submitted
 * with the search key lists the matching goods with their batch numbers and dates, and the keyword
 * is saved as one SearchHistory row. The scan screen is then opened from the same page. Its
 * gallery pick is cancelled without closing the screen, and an EAN-13 code handed to the
 * RemoteView replaces the list with that code's goods. JUnit builds a new instance, and so a new
 * AppDriver, for each test, and stop shuts that driver's server afterwards.
 */
package com.bradavia.bbl.mvp.mine.batch

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.SearchHistory
import com.bradavia.bbl.mvp.goods.scan.ScanAct
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.ml.scan.HmsScan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Mine -> batches: the goods found by a keyword or a scanned code, with their batches; the keyword is kept. */
@RunWith(RobolectricTestRunner::class)
class BatchesTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun batchesOfGoodsFoundByKeywordOrScannedCode() {
        // Granted before login, so the scan screen opened later already holds the camera
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.ll_batch)
        assertTrue(app.follow() is BatchAct)
        app.type(R.id.et_content, "矿泉水")
        // Typing alone does not search, so the search key's editor action is sent by hand.
        app.screen.findViewById<EditText>(R.id.et_content)!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "DI202611010001", "2026-11-01", "DI202612010001")) }))
        // A list compare, so a duplicate or extra history row fails as well as a missing one.
        assertEquals(listOf("矿泉水"), LitePal.findAll(SearchHistory::class.java).map { it.keyword })

        app.click(R.id.iv_scan)
        assertTrue(app.follow() is ScanAct)
        // The photo button picks a picture from the gallery; backing out of it leaves the scan.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        app.click(R.id.ll_topRight)
        // The photo button must start an activity for a result; the shadow records that request
        // instead of opening a gallery.
        val pick = shadowOf(app.screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A cancelled result with null data goes back to the scan screen, which must stay open.
        shadowOf(app.screen).receiveResult(pick.intent, Activity.RESULT_CANCELED, null)
        assertFalse(app.screen.isFinishing)
        (app.screen.findViewById<ViewGroup>(R.id.fl_rim)!!.getChildAt(0) as RemoteView)
            .onCameraDecoded(HmsScan("6901234567003", HmsScan.EAN13_SCAN_TYPE))
        // The decoded code goes back to the batch page, whose list then shows the goods of that
        // code.
        app.returnToCaller()
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("纯牛奶 250ml*24", "DI202612050001", "2026-12-05")) }))
        // The earlier batch must be gone, showing the scan replaced the list rather than adding to
        // it.
        assertFalse(app.texts().contains("DI202611010001"))
    }
}
