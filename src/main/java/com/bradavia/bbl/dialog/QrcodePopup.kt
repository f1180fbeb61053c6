/*
 * Shows a centered dialog with a QR code drawn from a string, the same string as text beneath it,
 * and a close control. showQrcode creates the view, and its onCreate renders the bitmap with the
 * HMS scan kit and wires the close click.
 */
package com.bradavia.bbl.dialog

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import popup.XPopupHelper

class QrcodePopup(val activity : RxAppCompatActivity) {
    /**
     * The one string is both encoded and displayed, so no other input is needed.
     */
    fun showQrcode(qrcode : String) {
        XPopupHelper.Builder(activity)
            .asCustom(MyCenterPopupView(qrcode))
            .show()
    }

    inner class MyCenterPopupView(var qrcode : String) : CenterPopupView(activity){

        override fun getImplLayoutId(): Int {
            return R.layout.popup_qrcode
        }

        override fun getPopupWidth(): Int {
            // The width is 0.8 of XPopupUtils.getAppWidth(context), truncated to an Int.
            return (XPopupUtils.getAppWidth(context) * 0.8f).toInt()
        }

        override fun onCreate() {
            val options = HmsBuildBitmapOption.Creator().setBitmapBackgroundColor(Color.WHITE)
                .setBitmapColor(Color.DKGRAY).setBitmapMargin(3).create()
            // Encodes the string as a QR code into a 400 by 400 bitmap, dark gray on white with a
            // margin of 3, using the options built just above.
            val bitmap = ScanUtil.buildBitmap(qrcode, HmsScanBase.QRCODE_SCAN_TYPE, 400, 400, options)
            findViewById<ImageView>(R.id.ivQrcode).setImageBitmap(bitmap)
            findViewById<TextView>(R.id.tvSheetNo).text = qrcode
            findViewById<TextView>(R.id.tvClose).setOnClickListener {
                dismiss()
            }
        }
    }
}
