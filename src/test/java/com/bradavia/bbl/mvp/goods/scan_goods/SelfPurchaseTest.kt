/*
 * Drives self-purchased goods end to end through AppDriver against its local server. A scanned
 * code is fed straight into the scanner view, the goods the barcode service returns are recorded,
 * and the records are then read back from the server, from the exported spreadsheet and from the
 * share history. A second test relaunches MainAct to check that a record not yet handed in is sent
 * again at each start.
 */
package com.bradavia.bbl.mvp.goods.scan_goods

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import app.common.SharedPrefs
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.goods.share_history.ShareHistoryAct
import com.bradavia.bbl.mvp.goods.share_history.ShareHistoryDetailAct
import com.bradavia.bbl.mvp.goods.scan_order.ScanOrderAct
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.ml.scan.HmsScan
import jxl.Workbook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import com.bradavia.bbl.mvp.main.MainAct

/**
 * Self-purchased goods: a code the catalogue lacks, scanned in ScanOrderAct, is recorded; the day's
 * records are handed in and exported to an Excel list shared with WeChat.
 */
@RunWith(RobolectricTestRunner::class)
class SelfPurchaseTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /** From MainAct: scan-to-order reads a code that the barcode service knows, and its goods are recorded. */
    private fun recordAScannedGoods() {
        // Nothing is read from a camera: the first child of the fl_rim frame is taken as the HMS
        // RemoteView, and a decoded EAN-13 result is passed to it as if the camera had read it.
        app.click(R.id.ll_scanOrder)
        assertTrue(app.follow() is ScanOrderAct)
        (app.screen.findViewById<ViewGroup>(R.id.fl_rim)!!.getChildAt(0) as RemoteView)
            .onCameraDecoded(HmsScan("6920000000017", HmsScan.EAN13_SCAN_TYPE))
        assertTrue(app.waitUntil({ app.dialogTexts().contains("山楂片 100g") }))
        app.clickInPopup(R.id.tv_sure)
    }

    @Test
    fun scannedGoodsRecordedHandedInAndSharedAsAnExcelList() {
        val application = RuntimeEnvironment.getApplication()
        // The scanner needs the camera, and the export writes to shared storage, so all three
        // permissions are granted before any screen opens.
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The device's shared storage, where the list is exported.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The lookup URL is stored before the scan, so a code that is not in the catalogue is
        // answered by the test server's /rest endpoint.
        SharedPrefs.instance.putString2("barcodeServiceUrl", "http://${app.server.address()}/rest")
        app.installWeChat()
        app.loginToMain()
        recordAScannedGoods()

        app.click(R.id.tv_detail)
        // The goods screen is kept so the test can return to it after the history screens.
        val scanGoods = app.follow()
        assertTrue(scanGoods is ScanGoodsAct)
        assertTrue(app.waitUntil({ app.texts().contains("山楂片 100g") }))
        app.click(R.id.tv_exportShare)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("商品已导出，是否分享到微信？") }))
        // By the time the export dialog shows, the server holds exactly one record, with the
        // scanned code as its itemSubno.
        assertEquals(listOf("山楂片 100g" to "6920000000017"),
            app.server.scanRecords.map { it.get("itemName").asString to it.get("itemSubno").asString })
        app.clickText("立即分享")

        // The started intent is the chooser, and the actual share is inside it. The suppressions
        // are needed because the String-only getParcelableExtra is deprecated on newer APIs.
        val chooser = shadowOf(application).nextStartedActivity
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("com.tencent.mm", share.`package`)
        @Suppress("DEPRECATION")
        val list = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The shared URI is opened through the content resolver and read with jxl, so the test
        // checks the file that was actually shared. Any cell of the first sheet may hold the name.
        val sheet = application.contentResolver.openInputStream(list)!!.use { Workbook.getWorkbook(it).getSheet(0) }
        assertTrue((0 until sheet.rows).any { row -> sheet.getRow(row).any { it.contents == "山楂片 100g" } })

        // The share is kept: its history lists it, with its goods.
        app.click(R.id.tv_shareHistory)
        assertTrue(app.follow() is ShareHistoryAct)
        assertTrue(app.waitUntil({ app.texts().contains("详情") }))
        app.clickText("详情")
        assertTrue(app.follow() is ShareHistoryDetailAct)
        assertTrue(app.waitUntil({ app.texts().contains("山楂片 100g") }))

        // The floating scan button opens the scanner again.
        app.screen = scanGoods
        app.touch(R.id.ibtn_scan)
        assertTrue(app.follow() is ScanOrderAct)
    }

    @Test
    fun recordsNotHandedInAreSentAtEachStartAndKeptOnce() {
        // Only the camera is needed here, because nothing is exported.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        SharedPrefs.instance.putString2("barcodeServiceUrl", "http://${app.server.address()}/rest")
        var main = app.loginToMain()
        recordAScannedGoods()
        // Two later starts of the app send the record twice; the backend keeps it once.
        for (start in 1..2) {
            // The old MainAct is finished first, so launch starts a new one and its start-up runs
            // again.
            main.finish()
            main = app.launch()
            assertTrue(main is MainAct)
            assertTrue(app.waitUntil({ app.server.requests.count { it == "saveBranchScanCode.do" } == start }))
        }
        // Both sends carried the same record, so a single stored record shows the server kept it
        // once.
        assertEquals(listOf("山楂片 100g"), app.server.scanRecords.map { it.get("itemName").asString })
    }
}
