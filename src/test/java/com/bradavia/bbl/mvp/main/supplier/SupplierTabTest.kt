package com.bradavia.bbl.mvp.main.supplier

import app.start.AppDriver
import com.bradavia.bbl.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Suppliers: the Supplier tab lists the suppliers the stand-in holds. */
@RunWith(RobolectricTestRunner::class)
class SupplierTabTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun supplierTabListsTheSuppliers() {
        app.loginToMain()
        app.click(R.id.ll_supplier)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("示例食品供应商", "示例日化供应商")) }))
    }
}
