/*
 * Each test starts inside ScanOrderAct, with the barcode and platform storage URLs pointed at
 * AppDriver's server. A barcode is then pushed into the HMS scanner view as a decoded EAN-13. A
 * code from the catalogue opens a popup to order it into the cart state. An unknown code makes the
 * app fall back to the outside services, in a request order the test pins down.
 */
package com.bradavia.bbl.mvp.goods.scan_order

import android.Manifest
import android.view.View
import android.view.ViewGroup
import app.common.SharedPrefs
import app.session.AppState
import app.start.AppDriver
import com.bradavia.bbl.R
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.ml.scan.HmsScan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertFalse

/** Scan to order from the Home tab: the camera (the device) decodes a barcode in ScanOrderAct. */
@RunWith(RobolectricTestRunner::class)
class ScanOrderTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /**
     * This runs before every test. The URLs are stored before login, so the scanner reads them
     * when it opens.
     */
    @Before
    fun openTheScanner() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The two services outside the app answer from the stand-in here.
        SharedPrefs.instance.putString2("barcodeServiceUrl", "http://${app.server.address()}/rest")
        SharedPrefs.instance.putString2("platformStorageUrl", "http://${app.server.address()}/supplierStorage/getPlatformStorageDetailList")
        app.loginToMain()
        app.click(R.id.ll_scanOrder)
        assertTrue(app.follow() is ScanOrderAct)
    }

    /**
     * Replaces the camera: the first child of fl_rim is the RemoteView, and the decoded result
     * goes straight to its callback.
     */
    private fun cameraDecodes(barcode: String) =
        (app.screen.findViewById<ViewGroup>(R.id.fl_rim)!!.getChildAt(0) as RemoteView)
            .onCameraDecoded(HmsScan(barcode, HmsScan.EAN13_SCAN_TYPE))

    @Test
    fun knownBarcodeOrdersItsGoods() {
        cameraDecodes("6901234567001")
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("示例配送中心", "矿泉水 550ml")) }))
        // The scanner stays open under the popup.
        assertFalse(app.screen.isFinishing)
        // The plus button inside the popup's row changes the count, and tv_sure confirms it, after
        // which the cart state holds G001 with a count of 1 under DC01.
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.iv_plus)!!)
        app.clickInPopup(R.id.tv_sure)
        assertTrue(app.waitUntil({ AppState.goodsByCategory["DC01"].orEmpty().any { it.itemNo == "G001" && it.count == 1.0 } }))
    }

    @Test
    fun unknownBarcodeAsksTheBarcodeService() {
        // Price-tag mode (a hidden setting) also lists the platform's order records of the code.
        SharedPrefs.instance.putBoolean2("priceTag", true)
        cameraDecodes("6920000000017")
        assertTrue(app.waitUntil({ app.dialogTexts().containsAll(listOf("山楂片 100g", "3.5", "本地食品批发部")) }))
        // Both catalogue searches are expected to run before the barcode service, with the storage
        // records fetched last. These are the last four requests, because login sends earlier
        // ones.
        assertEquals(listOf("itemSearch.do", "supplierItemSearch.do", "rest", "getPlatformStorageDetailList"),
            app.server.requests.takeLast(4))
    }
}
