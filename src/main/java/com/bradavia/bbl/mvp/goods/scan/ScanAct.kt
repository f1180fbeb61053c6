/*
 * Runs a camera barcode scanner that also accepts a code decoded from a gallery photo or delivered
 * by MyScanner, and hands the first non-blank code back to the caller. initData builds the
 * RemoteView, wires its torch-visibility and result callbacks, and adds it to fl_rim. The
 * lifecycle overrides pass each stage on to the RemoteView and start or stop MyScanner. All three
 * sources end in onScanResult, which returns the text under "scanResult" with result code
 * LONG_DELAY and finishes. The photo path runs through a storage permission request,
 * startActivityForResult and onActivityResult.
 */
package com.bradavia.bbl.mvp.goods.scan

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.common.StringUtils
import app.permission.PermissionRequester
import com.huawei.hms.hmsscankit.OnLightVisibleCallBack
import com.huawei.hms.hmsscankit.OnResultCallback
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.makeramen.roundedimageview.RoundedImageView
import com.bradavia.bbl.R
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.utils.tools.MyScanner
import toast.ToastUtil

class ScanAct : BaseActivity(), MyScanner.ScanListener {
    /**
     * Built in initData; every use goes through ?. so a call made before then does nothing.
     */
    private var remoteView: RemoteView? = null
    /**
     * Created in initData with this activity as its listener, and only listening between onStart
     * and onStop.
     */
    var scanner: MyScanner? = null

    override fun getLayoutId(): Int {
        return R.layout.act_goods_scan
    }

    override fun initData(savedInstanceState: Bundle?) {
        this.findViewById<TextView>(R.id.tv_topTitle).setText("扫码")
        // The top-right icon becomes the gallery entry, and its click is wired on ll_topRight in
        // bindClickListeners.
        this.findViewById<ImageView>(R.id.iv_topRight).setImageResource(R.mipmap.scan_photo)
        this.findViewById<ImageView>(R.id.iv_topRight).setVisibility(View.VISIBLE)
        this.findViewById<LinearLayout>(R.id.ll_topRight).setVisibility(View.VISIBLE)

        // Listeners are bound before remoteView exists; the torch handler only reads remoteView
        // when tapped, by which time it is set.
        bindClickListeners()

        this.scanner = MyScanner(this)

        // The camera view passes 8191, so it accepts every code type.
        this.remoteView = RemoteView.Builder().setContext(this).setFormat(8191).build()
        // The torch button is shown the first time the view reports visible and is not hidden
        // again when it reports false.
        remoteView?.setOnLightVisibleCallback(object : OnLightVisibleCallBack {
            override fun onVisibleChanged(visible: Boolean) {
                if (visible) {
                    this@ScanAct.findViewById<RoundedImageView>(R.id.iv_light).setVisibility(View.VISIBLE)
                }
            }
        })
        remoteView?.setOnResultCallback(object : OnResultCallback {
            override fun onResult(results: Array<HmsScan>?) {
                //check the result
                if (results != null && results.isNotEmpty() && results[0] != null) {
                    // Only the first decoded code is used; a null or empty array is ignored and
                    // the camera keeps scanning.
                    val result = results[0].getOriginalValue()
                    this@ScanAct.onScanResult(result)
                }
            }
        })

        // The same savedInstanceState goes to the RemoteView, so its lifecycle starts together
        // with the activity's.
        remoteView?.onCreate(savedInstanceState)

        // Custom layout parameters
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The camera view fills fl_rim, whose bounds also drive the scan line animation in
        // onWindowFocusChanged.
        this.findViewById<FrameLayout>(R.id.fl_rim).addView(remoteView, params)
    }

    fun bindClickListeners() {

        // 返回键
        this.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // 闪光灯切换
        this.findViewById<RoundedImageView>(R.id.iv_light).setOnClickListener {
            // lightStatus true means the torch is on, so the switch turns it off. Both branches
            // toggle; only the icon shown afterwards differs.
            if (remoteView != null && remoteView!!.lightStatus) {
                // Light off.
                remoteView?.switchLight()
                this.findViewById<RoundedImageView>(R.id.iv_light)?.setImageResource(R.mipmap.scan_light_off)
            } else {
                // Light on.
                remoteView?.switchLight()
                this.findViewById<RoundedImageView>(R.id.iv_light)?.setImageResource(R.mipmap.scan_light_on)
            }
        }

        // 图片切换
        this.findViewById<LinearLayout>(R.id.ll_topRight).setOnClickListener {
            // Both storage permissions must be granted for allGranted. An explanation dialog comes
            // before the request, a settings dialog appears for denials the user must change in
            // settings, and any denial ends in a toast.
            PermissionRequester.init(this.activity).permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .explainReasonBeforeRequest().onExplainRequestReason { scope, deniedList -> scope.showRequestReasonDialog(deniedList, "使用照片需要存储权限", "确定", "取消") }
                .onForwardToSettings { scope, deniedList -> scope.showForwardToSettingsDialog(deniedList, "请在应用设置中开启存储权限", "确定", "取消") }
                .request { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        // The gallery picks the photo. DEFAULT_DELAY serves as the request code
                        // here, and onActivityResult matches on the same value.
                        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                        startActivityForResult(intent, DEFAULT_DELAY)
                    } else {
                        ToastUtil.show("您拒绝了权限")
                    }
                }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes get only the super handling.
        if (requestCode == DEFAULT_DELAY) {
            // Any failure while loading or decoding the photo is only printed; the screen stays
            // open and no toast appears.
            try {
                // Get the image as a Bitmap.
                val bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), data?.getData())
                // Decode the barcode.
                val options = HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create()
                // Photo mode decodes a still bitmap. As with the camera, only the first result
                // counts, and a null or empty result shows the failure toast.
                val result = ScanUtil.decodeWithBitmap(this.activity, bitmap, options)
                if (result != null && result.size != 0) {
                    val res = result[0].getOriginalValue()
                    onScanResult(res)
                } else {
                    ToastUtil.show("识别失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    override fun onStart() {
        super.onStart()
        // activity 可见时需要调用，以触发所需操作
        remoteView?.onStart()
        // MyScanner listens only between onStart and onStop. Its hits arrive through
        // onScanResult, the same as camera results.
        this.scanner?.startListening()  // 开始
    }


    override fun onStop() {
        super.onStop()
        // activity 停止时需要调用，以触发所需操作
        remoteView?.onStop()
        this.scanner?.stopListening() // 停止
    }

    override fun onDestroy() {
        super.onDestroy()
        // Activity 销毁
        remoteView?.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Pause and resume are forwarded so the camera preview follows the activity's visibility.
        remoteView?.onPause()
    }

    override fun onResume() {
        super.onResume()
        remoteView?.onResume()
    }

    /**
     * Runs on every focus change, once layout has given fl_rim its bounds, and restarts the scan
     * line each time. X stays at fl_rim's left edge while Y moves from its top to 80% of its
     * bottom over 3000 ms, repeating without end (-1). The offsets are relative to iv_scanLine's
     * own position; e.g. top 200 and bottom 1000 slide the line from 200 to 800 px below where it
     * was laid out.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        val lines = IntArray(2)
        this.findViewById<FrameLayout>(R.id.fl_rim).getLocationInWindow(lines)
        val startX = this.findViewById<FrameLayout>(R.id.fl_rim).left
        val endX = this.findViewById<FrameLayout>(R.id.fl_rim).right
        val startY = this.findViewById<FrameLayout>(R.id.fl_rim).top
        val endY = this.findViewById<FrameLayout>(R.id.fl_rim).bottom

        val animation = TranslateAnimation(
            startX.toFloat(), startX.toFloat(), startY.toFloat(), (endY * 0.8).toFloat()
        )

        animation.setDuration(3000)
        animation.repeatCount = -1
        this.findViewById<ImageView>(R.id.iv_scanLine).startAnimation(animation)
    }

    // 扫描条码
    override fun onScanResult(barcode: String) {
        // Blank codes from any source are dropped, so an empty read never closes the screen.
        if (StringUtils.isBlank(barcode)) {
            return
        }
        val intent = Intent()
        val bundle = Bundle()
        bundle.putString("scanResult", barcode)
        intent.putExtras(bundle)
        // The caller must match result code LONG_DELAY and read "scanResult"; finishing here means
        // the first non-blank code from any source wins.
        this.setResult(LONG_DELAY, intent)
        finish()
    }
}
