/*
 * Opens the tool screen from Mine through About and encrypts a JSON-like string. It then reads the
 * QR code drawn on the screen with ZXing and decrypts the text back to the input.
 */
package com.bradavia.bbl.mvp.mine.about

import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.TextView
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.qrcode.QRCodeAct
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** About: Mine -> AboutAppAct -> the AES and QR tool (QRCodeAct). */
@RunWith(RobolectricTestRunner::class)
class AboutAppTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /**
     * Reads the current text of a TextView on whichever screen the driver is on.
     */
    private fun text(id: Int) = app.screen.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun encryptToAQrCodeAndDecryptBack() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.tv_about)
        assertTrue(app.follow() is AboutAppAct)
        app.click(R.id.tv_zksr)
        assertTrue(app.follow() is QRCodeAct)
        app.type(R.id.et_content, "{\"barcode\"=\"6952158963204\",\"price\"=1.5}")
        app.click(R.id.bt_jiami)
        val encrypted = text(R.id.tv_jiami)
        // The ciphertext must be non-empty, so the QR check below has something to compare.
        assertNotEquals("", encrypted)
        // The code on the screen, read as a scanner reads it.
        val bitmap = (app.screen.findViewById<ImageView>(R.id.iv_jiami)!!.drawable as BitmapDrawable).bitmap
        // The bitmap's ARGB pixels are copied row by row into an IntArray, the form that
        // RGBLuminanceSource takes.
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        val scanned = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        // The QR code must hold exactly the ciphertext shown, not the plain input.
        assertEquals(encrypted, scanned)
        app.click(R.id.bt_jiemi)
        // Decryption works on the encrypted text and must return the input character for
        // character.
        assertEquals("{\"barcode\"=\"6952158963204\",\"price\"=1.5}", text(R.id.tv_jiemi))
    }
}
