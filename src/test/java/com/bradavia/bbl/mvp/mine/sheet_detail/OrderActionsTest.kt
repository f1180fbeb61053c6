/*
 * Drives the app through Robolectric with an AppDriver whose in-process server holds the orders
 * and accounts, and checks the server's records as well as the screen. JUnit builds a new instance
 * for every test, so each test gets its own driver and server, and stop() shuts that server down
 * afterwards. The cancel and receipt tests reach an order's detail through detail(), which starts
 * from login because it walks Mine, the full list and the row, and then read the order's
 * supplyFlag through status(). The other two stop at a popup: the pickup code's QR image, decoded
 * with ZXing, and the service number's dial intent.
 */
package com.bradavia.bbl.mvp.mine.sheet_detail

import android.Manifest
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.sheet_list.SheetListAct
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Order detail actions: cancel a submitted order (its balance pay comes back), confirm receipt of one in delivery. */
@RunWith(RobolectricTestRunner::class)
class OrderActionsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /** Mine -> all orders -> the order's row -> its detail. */
    private fun detail(sheetNo: String) {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.tv_allSheet)
        assertTrue(app.follow() is SheetListAct)
        assertTrue(app.waitUntil({ app.texts().contains(sheetNo) }))
        app.tap(app.row(sheetNo).findViewById<View>(R.id.ll_item)!!)
        assertTrue(app.follow() is SheetDetailAct)
        // The checks after this expect the loaded detail, so the wait also requires the loading
        // text to be gone, not only the sheet number to show.
        assertTrue(app.waitUntil({ app.texts().contains(sheetNo) && !app.texts().contains("正在加载...") }))
    }

    /**
     * Reads the flag from the server's own copy of the order; first throws NoSuchElementException
     * when no order has the sheet number, which fails the test.
     */
    private fun status(sheetNo: String) = app.server.orders.first { it.get("sheetNo").asString == sheetNo }.get("supplyFlag").asString

    @Test
    fun cancelASubmittedOrder() {
        detail("SO202612170004")
        app.click(R.id.bt_cancelOrder)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("确认取消订单？") }))
        app.clickText("取消订单")
        // The cancel reaches the backend asynchronously, so the server's flag is polled until it
        // reads "4".
        assertTrue(app.waitUntil({ status("SO202612170004") == "4" }))
        // 548 is the 500 the account holds at start (CheckoutTest pays 39.8 of it and leaves
        // 460.2) plus the 48 the cancelled order gives back.
        assertEquals(548.0, app.server.account("13800000001").get("czAmt").asDouble, 0.001)
    }

    @Test
    fun confirmReceiptOfAnOrderInDelivery() {
        detail("SO202612150003")
        app.click(R.id.bt_finish)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("请确认送货数量？") }))
        app.clickText("确认收货")
        assertTrue(app.waitUntil({ status("SO202612150003") == "5" }))
        assertEquals("收货成功", app.lastToast())
    }

    @Test
    fun aSelfPickupOrderShowsItsCode() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.tv_allSheet)
        assertTrue(app.follow() is SheetListAct)
        assertTrue(app.waitUntil({ app.texts().contains("SO202612170004") }))
        // Tapping the sheet number rather than the row body opens the code popup instead of the
        // detail.
        app.tap(app.row("SO202612170004").findViewById<View>(R.id.llSheetNo)!!)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("SO202612170004") }))
        // The code in the popup, read as the store's scanner reads it.
        val bitmap = (app.dialog().findViewById<ImageView>(R.id.ivQrcode)!!.drawable as BitmapDrawable).bitmap
        // getPixels fills the array row by row, one ARGB int per pixel, with the width as stride,
        // which is the layout RGBLuminanceSource reads.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // decode throws NotFoundException when no QR code can be read, so an unreadable image
        // fails the test as well as a wrong text.
        assertEquals("SO202612170004", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text)
    }

    @Test
    fun callTheServiceNumber() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE)
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.ll_service)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("4000000000") }))
        app.clickInPopup(R.id.tv_call)
        assertEquals("tel:4000000000", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}
