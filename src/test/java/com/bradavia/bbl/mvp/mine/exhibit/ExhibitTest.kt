/*
 * Walks the display contracts under Mine. The pending tab shows one contract and the approved tab
 * another, and opening the pending one leads to its update page. There the first photo tile takes
 * a camera picture through DeviceCamera, which the page uploads at once. Submitting then must
 * store the uploaded file's key as the contract's flowPicUrls on the server.
 */
package com.bradavia.bbl.mvp.mine.exhibit

import android.Manifest
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.start.AppDriver
import app.start.DeviceCamera
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.exhibit_update.ExhibitUpdateAct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Mine -> display: the branch's display contracts by approval; a photo taken for one is uploaded and handed in. */
@RunWith(RobolectricTestRunner::class)
class ExhibitTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    @Test
    fun aDisplayPhotoTakenUploadedAndHandedIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Installed before any screen starts, ahead of the takePhoto call below.
        DeviceCamera.install()
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.ll_display)
        assertTrue(app.follow() is ExhibitAct)
        assertTrue(app.waitUntil({ app.texts().contains("饮料端架陈列") }))
        assertFalse(app.texts().contains("冷柜陈列"))
        app.clickText("已审核")
        assertTrue(app.waitUntil({ app.texts().contains("冷柜陈列") && !app.texts().contains("饮料端架陈列") }))
        // Back to pending before clicking the contract, since the approved tab does not list it.
        app.clickText("待审核")
        app.clickText("饮料端架陈列")
        assertTrue(app.follow() is ExhibitUpdateAct)

        // The empty tile takes a photo with the camera; it is uploaded at once.
        app.tap(app.screen.findViewById<RecyclerView>(R.id.rcv_photo)!!.getChildAt(0).findViewById<View>(R.id.fl_item)!!)
        app.clickText("拍照")
        // A pause so the camera screen is up before a photo is handed to it.
        app.waitUntil(millis = 500)
        DeviceCamera.takePhoto(app.screen)
        assertTrue(app.waitUntil({ app.server.uploads.isNotEmpty() }))
        // A pause so the page takes in the upload's answer before submit.
        app.waitUntil(millis = 500)
        app.click(R.id.bt_submit)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("提交成功") }))
        val exhibit = app.server.exhibit("EX01")
        // single() requires exactly one upload, and its key must be the whole stored value.
        assertEquals(app.server.uploads.keys.single(), exhibit.get("flowPicUrls").asString)
    }
}
