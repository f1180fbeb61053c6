/*
 * Encrypts the text typed into the input field with AesCipher, shows the ciphertext, and draws
 * that ciphertext as a QR code with HMS ScanUtil. Both actions run in click handlers wired by
 * setListeners, which initData calls. The decrypt button reads the ciphertext label rather than
 * the input, so pressing encrypt first gives a round trip back to the original text.
 */
package com.bradavia.bbl.mvp.mine.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView


import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.basemvp.BaseActivity

import app.common.AesCipher

class QRCodeAct :BaseActivity(){
    override fun getLayoutId(): Int {
        return R.layout.act_mine_qrcode
    }

    override fun initData(bundle: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle).text="加解密"
        setListeners()
        // Prefilled sample text, so the encrypt button has input to work on as soon as the screen
        // opens.
        findViewById<EditText>(R.id.et_content).setText("{\"goodsName\"=\"商品名称随便写几个字，不能超过20个字符\",\"barcode\"=\"6952158963204\", \"unit\"=\"箱\",\"salePrice\"=2.5,\"price\"=1.5}")
    }

    fun setListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<Button>(R.id.bt_jiami).setOnClickListener {
            findViewById<TextView>(R.id.tv_jiami).setText(AesCipher.encrypt(findViewById<EditText>(R.id.et_content).text.toString()))
            // 生成Bitmap时可以使用HmsBuildBitmapOption对象设置一些参数，例如格式转换、颜色、尺寸等。
            val options =
                HmsBuildBitmapOption.Creator().setBitmapBackgroundColor(Color.WHITE).setBitmapColor(
                    Color.DKGRAY
                ).setBitmapMargin(3).create()
            // The QR code encodes the ciphertext just written to tv_jiami, not the raw input, and
            // is rendered at 400 by 400 pixels with the options above.
            val bitmap: Bitmap =
                ScanUtil.buildBitmap(
                    findViewById<TextView>(R.id.tv_jiami).text.toString(),
                    HmsScanBase.QRCODE_SCAN_TYPE,
                    400,
                    400,
                    options
                )
            findViewById<ImageView>(R.id.iv_jiami).setImageBitmap(bitmap)
        }
        findViewById<Button>(R.id.bt_jiemi).setOnClickListener {
            // Decrypts whatever tv_jiami currently shows, so before encrypt is pressed it works on
            // the layout's initial text for that label.
            findViewById<TextView>(R.id.tv_jiemi).setText(AesCipher.decrypt(findViewById<TextView>(R.id.tv_jiami).text.toString()))
        }
    }
}
