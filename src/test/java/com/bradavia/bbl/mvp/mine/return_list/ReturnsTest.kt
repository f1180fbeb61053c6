/*
 * Builds after-sales returns of normal-temperature goods from Mine, once by picking goods and once
 * by picking lines of a received order. newReturn sets clientNo to 2 in SharedPrefs before login.
 * It then opens the returns list and answers its type popup, and each test goes on from the screen
 * that popup opens. Both tests check the refusal toasts for missing goods, quantity or return
 * type, and fill a memo in the popup that submit raises. Each then reads the sheet the server
 * stored, where the new return makes two.
 */
package com.bradavia.bbl.mvp.mine.return_list

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.common.SharedPrefs
import app.start.AppDriver
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.mine.drsheet_detail.DrSheetDetailAct
import com.bradavia.bbl.mvp.mine.return_add.ReturnAddAct
import com.bradavia.bbl.mvp.mine.return_by_sheet.ReturnBySheetAct
import com.bradavia.bbl.mvp.mine.return_can_list.ReturnCanListAct
import com.bradavia.bbl.mvp.mine.return_search.ReturnSearchAct
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanKitActivity
import com.huawei.hms.ml.scan.HmsScan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Returns (the builds whose Mine offers after-sales returns): goods of received orders go back for a reason. */
@RunWith(RobolectricTestRunner::class)
class ReturnsTest {
    private val app = AppDriver()

    @After
    fun stop() = app.server.stop()

    /** Mine -> returns -> a new return of normal-temperature goods, by goods or by order. */
    private fun newReturn(byWhat: Int) {
        // Granted here because the by-goods path opens the scan kit.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Written before loginToMain, so the app starts as the build whose Mine offers returns.
        SharedPrefs.instance.putInt2("clientNo", 2)
        app.loginToMain()
        app.click(R.id.ll_mine)
        app.click(R.id.rl_thd)
        assertTrue(app.follow() is ReturnListAct)
        app.click(R.id.iv_topRight)
        app.clickInPopup(R.id.rb_normal)
        // byWhat is a radio id, rb_byGoods or rb_bySheet, picked after the temperature.
        app.clickInPopup(byWhat)
        app.clickInPopup(R.id.tv_sure)
    }

    @Test
    fun returnGoodsFoundByKeywordForAReason() {
        newReturn(R.id.rb_byGoods)
        // The returns list is kept, to check the new sheet there after submit.
        val list = app.screen
        assertTrue(app.follow() is ReturnAddAct)
        app.click(R.id.tv_submit)
        // Submitting with no goods is refused at once.
        assertEquals("请录入退货商品", app.lastToast())
        app.click(R.id.ll_topRight)
        assertTrue(app.follow() is ReturnSearchAct)
        // Goods are found by a scanned code, or by a keyword.
        app.click(R.id.iv_scan)
        assertTrue(app.follow() is ScanKitActivity)
        (app.screen.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RemoteView)
            .onCameraDecoded(HmsScan("6901234567003", HmsScan.EAN13_SCAN_TYPE))
        // The scanned code goes back to the search page, which lists the goods of that code.
        app.returnToCaller()
        assertTrue(app.waitUntil({ app.texts().contains("纯牛奶 250ml*24") }))
        app.type(R.id.et_search, "矿泉水")
        app.screen.findViewById<EditText>(R.id.et_search)!!.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        app.clickText("矿泉水 550ml")
        app.click(R.id.bt_sure)
        // The chosen goods is confirmed and carried back to the new return.
        app.returnToCaller()
        assertTrue(app.waitUntil({ app.texts().contains("矿泉水 550ml") }))
        // One tap gives the quantity that the stored sheet shows as sheetQty 1.0.
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.iv_plus)!!)
        app.click(R.id.tv_submit)
        // Every line needs a return type before submit.
        assertEquals("还有商品没有录入退货类型， 请全部录入后再提交", app.lastToast())
        app.tap(app.row("矿泉水 550ml").findViewById<View>(R.id.tv_returnType)!!)
        app.clickText("破损")
        app.click(R.id.tv_submit)
        // Only once each line has a type does submit ask for the memo.
        assertTrue(app.waitUntil({ app.dialogTexts().contains("请输入退货备注") }))
        app.typeInPopup(R.id.et_text, "包装破损")
        app.clickInPopup(R.id.tv_sure)
        // After the one of the stand-in's data.
        assertTrue(app.waitUntil({ app.server.returns.size == 2 }))
        val sheet = app.server.returns.last().getAsJsonObject("master")
        // Values are read as strings, so numbers compare in the form "1.0".
        assertEquals(listOf("1.0", "24.0", "包装破损"), listOf("sheetQty", "sheetAmt", "memo").map { sheet.get(it).asString })
        // The box counts against the order it was received on.
        assertEquals("SO202612010001", app.server.returns.last().getAsJsonArray("details").single().asJsonObject.get("voucherNo").asString)

        // The return shows in the list, as handed in.
        app.screen = list
        // The new sheet number shows on the kept list with its submitted status.
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf(sheet.get("sheetNo").asString, "申请提交")) }))
        app.tap(app.row(sheet.get("sheetNo").asString).findViewById<View>(R.id.ll_item)!!)
        assertTrue(app.follow() is DrSheetDetailAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf(sheet.get("sheetNo").asString, "矿泉水 550ml")) }))
    }

    @Test
    fun returnLinesOfAReceivedOrder() {
        newReturn(R.id.rb_bySheet)
        // The popup leads to the list of orders whose goods may be returned.
        assertTrue(app.follow() is ReturnCanListAct)
        assertTrue(app.waitUntil({ app.texts().contains("SO202612010001") }))
        // Only received orders may send goods back.
        assertFalse(app.texts().contains("SO202612150003"))
        app.tap(app.row("SO202612010001").findViewById<View>(R.id.ll_item)!!)
        assertTrue(app.follow() is ReturnBySheetAct)
        assertTrue(app.waitUntil({ app.texts().containsAll(listOf("矿泉水 550ml", "纯牛奶 250ml*24")) }))
        app.click(R.id.tv_submit)
        // Submitting with no quantity is refused.
        assertEquals("请录入退货商品数量", app.lastToast())
        val milk = app.row("纯牛奶 250ml*24")
        app.tap(milk.findViewById<View>(R.id.iv_plus)!!)
        // A second tap would exceed the one box received, so it is refused and the quantity stays
        // 1, as realQty 1.0 below confirms.
        app.tap(milk.findViewById<View>(R.id.iv_plus)!!)
        // One box was received.
        assertEquals("不能超过最大退货数量", app.lastToast())
        app.tap(milk.findViewById<View>(R.id.tv_returnType)!!)
        app.clickText("临期")
        app.click(R.id.tv_submit)
        assertTrue(app.waitUntil({ app.dialogTexts().contains("请输入退货备注") }))
        app.typeInPopup(R.id.et_text, "临期退回")
        app.clickInPopup(R.id.tv_sure)
        assertTrue(app.waitUntil({ app.server.returns.size == 2 }))
        val line = app.server.returns.last().getAsJsonArray("details").single().asJsonObject
        // The reason picked is stored as returnType "1", and the line keeps the order it came
        // from.
        assertEquals(listOf("G003", "SO202612010001", "1.0", "1"), listOf("itemNo", "voucherNo", "realQty", "returnType").map { line.get(it).asString })
    }
}
