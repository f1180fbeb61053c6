/*
 * Adds, edits and deletes an invoice head from Mine's invoice page through the popup that save
 * fills in. Each step is checked on screen and in the server's heads for the logged-in phone
 * number.
 */
package com.bradavia.bbl.mvp.mine.receipt

import android.view.View
import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Invoice heads from Mine (the common setting turns invoices on): list, add, edit, delete. */
@RunWith(RobolectricTestRunner::class)
class InvoiceHeadsTest {
    private val app = AppDriver()
    /**
     * A getter, so each use reads the server's current heads; orEmpty turns a missing account into
     * an empty list.
     */
    private val heads get() = app.server.invoiceHeads["13800000001"].orEmpty()

    @After
    fun stop() = app.server.stop()

    /**
     * Fills both popup fields and saves; an empty string leaves a field blank to test the refusal.
     */
    private fun save(taxpayer: String, taxNumber: String) {
        app.typeInPopup(R.id.et_taxpayer, taxpayer)
        app.typeInPopup(R.id.et_taxNumber, taxNumber)
        app.clickInPopup(R.id.tv_save)
    }

    @Test
    fun addEditAndDeleteAHead() {
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.tv_invoice)
        assertTrue(app.follow() is ReceiptAct)
        app.click(R.id.ll_topRight)
        save("示例便利店", "")
        // Checked at once, without waiting.
        assertEquals("单位和税务号不能为空", app.lastToast())
        // The add popup is opened again for the second try.
        app.click(R.id.ll_topRight)
        save("示例便利店", "91110000MA000001")
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("示例便利店", "91110000MA000001")) }))
        // single() also proves the refused try stored nothing.
        assertEquals("示例便利店", heads.single().get("taxpayer").asString)

        app.tap(app.row("示例便利店").findViewById<View>(R.id.iv_edit)!!)
        save("示例便利店有限公司", "91110000MA000001")
        assertTrue(app.waitUntil({ app.texts().contains("示例便利店有限公司") }))
        // Still a single head, so editing replaced the entry rather than adding one.
        assertEquals("示例便利店有限公司", heads.single().get("taxpayer").asString)

        app.tap(app.row("示例便利店有限公司").findViewById<View>(R.id.tv_delete)!!)
        assertTrue(app.waitUntil({ heads.isEmpty() && !app.texts().contains("示例便利店有限公司") }))
    }
}
