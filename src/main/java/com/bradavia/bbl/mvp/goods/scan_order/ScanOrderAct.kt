/*
 * Runs the order-by-scan screen, which reads a barcode from the live camera, from a picked photo
 * or from the scanner helper and turns it into a goods lookup or an activity page. Every source
 * ends in onScanResult, which either opens the activity web page or hands a numeric code to the
 * presenter. The presenter answers through onGroupsLoaded, onScanned, onMessage, onClose and
 * onRefresh. Continuous camera scanning is paused while a lookup runs, and onRefresh resumes it.
 * The camera view and the scanner helper only work because each lifecycle callback is forwarded to
 * them.
 */
package com.bradavia.bbl.mvp.goods.scan_order

import org.greenrobot.eventbus.EventBus
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import app.collections.ListUtils
import app.common.CollectionUtils
import app.common.SharedPrefs
import app.common.StringUtils
import app.net.SupplierUrls
import app.permission.PermissionRequester
import app.session.AppState
import app.session.StatusChecker
import toast.ToastUtil
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.GoodsGroup
import com.bradavia.bbl.bean.ScanGoods
import com.bradavia.bbl.dialog.ScanGoodsPopup
import com.bradavia.bbl.dialog.ScanOrderGroupPoupu
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.goods.scan_goods.ScanGoodsAct
import com.bradavia.bbl.mvp.home.page.ExternalLinkingAct
import com.bradavia.bbl.utils.tools.MyScanner
import kotlinx.android.synthetic.main.act_goods_scan_order.*
import scanorder.ScanListener
import scanorder.ScanOrderAdapter

class ScanOrderAct : BaseMvpActivity<ScanListener, ScanOrderPresenter>(), ScanListener, MyScanner.ScanListener {

    /**
     * Created in initData with this activity as its listener. It listens only between onStart and
     * onStop.
     */
    private var scanner: MyScanner? = null

    /**
     * Stays null until initData builds it, which is why every use goes through a safe call.
     */
    private var remoteView: RemoteView? = null

    override fun initData(savedInstanceState: Bundle?) {
        tv_topTitle.text = "扫码订货"
        iv_topRight.setImageResource(R.mipmap.scan_photo)
        iv_topRight.visibility = View.VISIBLE
        ll_topRight.visibility = View.VISIBLE
        bindClickListeners()

        scanner = MyScanner(this)

        // 识别全部码制
        remoteView = RemoteView.Builder().setContext(this).setFormat(8191).build()
        // The torch button is only shown here, once the view reports that light is available.
        // Nothing in this class hides it again.
        remoteView?.setOnLightVisibleCallback { visible ->
            if (visible) {
                iv_light.visibility = View.VISIBLE
            }
        }

        // Only the first decoded result is used, and null or empty result arrays are ignored.
        remoteView?.setOnResultCallback { result ->
            if (result != null && result.isNotEmpty() && result[0] != null) {
                var text = result[0].originalValue
                onScanResult(text)
            }
        }
        // The view has to receive onCreate with the saved state before it is attached. Later
        // lifecycle events reach it through the overrides below.
        remoteView?.onCreate(savedInstanceState)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        fl_rim.addView(remoteView, params)
    }

    override fun onClose() {
        bHideLoading()
    }

    override fun onMessage(text: String) {
        bShowLoading(text)
    }

    /**
     * Undoes the pause made in onScanResult, so the camera delivers results again.
     */
    override fun onRefresh() {
        remoteView?.resumeContinuouslyScan()
    }

    /**
     * Decodes the image picked through ll_topRight. The request code matches the one passed to
     * startActivityForResult there. A null data intent, as when the picker is cancelled, is
     * ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DEFAULT_DELAY) {
            if (data == null) {
                return
            }
            try {
                val bitmap = MediaStore.Images.Media.getBitmap(contentResolver, data.getData())
                // 获取Scan Kit能识别的多种码
                val option = HmsScanAnalyzerOptions.Creator().setPhotoMode(true).create()
                // Photo mode decodes a still bitmap rather than camera frames. Any failure to load
                // or decode shows the same failure toast.
                val result = ScanUtil.decodeWithBitmap(activity2, bitmap, option)
                // 根结果做其他业务处理
                if (result != null && result.isNotEmpty()) {
                    onScanResult(result[0].originalValue)
                } else {
                    ToastUtil.show("识别失败")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                ToastUtil.show("识别失败")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy();
        remoteView?.onDestroy() ;
    }

    override fun onPause() {
        super.onPause();
        remoteView?.onPause() ;
    }

    override fun onResume() {
        super.onResume();
        remoteView?.onResume() ;
    }

    override fun onStart() {
        super.onStart();
        remoteView?.onStart() ;
        // Listening is bound to the visible lifetime, and onStop stops it.
        scanner?.startListening()
    }

    override fun onStop() {
        super.onStop() ;
        remoteView?.onStop() ;
        scanner?.stopListening()
    }

    /**
     * Restarts the scan-line animation on every focus change, using fl_rim's bounds in its parent.
     * For example, with top 100 and bottom 900 the line moves from y 100 to 720 over three seconds
     * and repeats forever.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        val rimPos = IntArray(2)
        fl_rim.getLocationInWindow(rimPos)

        val rectLeft = fl_rim.left
        val rectRight = fl_rim.right
        val rectTop = fl_rim.top
        val rectBottom = fl_rim.bottom

        //执行动画
        val translateAnimation = TranslateAnimation(
            rectLeft.toFloat(), rectLeft.toFloat(),
            rectTop.toFloat(), (rectBottom * 0.8).toFloat()
        )
        translateAnimation.duration = 3000
        translateAnimation.repeatCount = Animation.INFINITE
        iv_scanLine.startAnimation(translateAnimation)
    }

    /**
     * Blank input is dropped. Every other code either leaves this screen for the activity page or
     * is reduced to a digits-only barcode for the presenter.
     */
    override fun onScanResult(barcode: String) {
        var barcode = barcode
        if (StringUtils.isBlank(barcode)) return
        // 活动报名二维码：打开活动页面
        if (barcode.contains("enrollActivity?openType=b2bHuodong") && barcode.contains("id=")) {
            // The sheet number is the text after the last "=", so "...openType=b2bHuodong&id=42"
            // gives "42". The screen then finishes, so no lookup follows.
            val sheetNo = ListUtils.last(barcode.split("="))
            val newUrl = SupplierUrls.getBaseUrl() + ("supplyapp/b2bHuodong/index.html?"
                    + "sheetNo=" + sheetNo
                    + "&branchNo=" + AppState.admin.branchNo
                    + "&apiUrl=" + SupplierUrls.getBaseUrl()
                    + "&mobilePlatform=" + "Android"
                    + "&platform=" + "1"
                    + "&qrcode=" + "true"
                    + "&token=" + SharedPrefs.obtainInstance().getString("token")
                    + "&username=" + SharedPrefs.obtainInstance().getString("username")
                    + "&branchName=" + AppState.admin.name
                    + "&imgUrl=" + AppState.commonSetting.picUrl
                    )
            val bundle = Bundle()
            bundle.putString("url", newUrl)
            bundle.putString("title", "活动")
            openActivity(ExternalLinkingAct::class.java, bundle);
            finish()
            return
        }
        // 价签条码：以 o 分隔，取第三段作为商品条码
        if (SharedPrefs.obtainInstance().getBooleanOr("priceTag", StatusChecker.isEarlyStatus()) && barcode.contains("o")) {
            val array: List<String> = barcode.split("o")
            if (array.size != 4) {
                ToastUtil.show("$barcode 商品条码解析错误，请重新扫码")
                return
            } else {
                barcode = array[2]
            }
        }
        if (StringUtils.isDigits(barcode)) {
            // Pausing keeps the camera from firing the same code again while the search runs.
            // Resumption depends on onRefresh.
            remoteView?.pauseContinuouslyScan()
            presenter.searchItem(barcode)
        } else {
            ToastUtil.show("$barcode 商品条码解析错误，请重新扫码")
        }
    }

    override fun onGroupsLoaded(barcode: String, goodsGroupList: List<GoodsGroup>) {
        // An empty or missing list counts as not found and resumes scanning right away.
        if (CollectionUtils.isListEmpty(goodsGroupList)) {
            ToastUtil.show("未找到商品")
            onRefresh()
            return
        }
        // The weighable flag comes from GoodsUtil.containsBarcode on the scanned code. The adapter
        // reads the groups held by the presenter, not the list passed in.
        val isWeighAble = GoodsUtil.containsBarcode(barcode)
        val adapter = ScanOrderAdapter(this,presenter.groups , isWeighAble)
        val popup = ScanOrderGroupPoupu(this)
        popup.showPopup(adapter)
    }

    /**
     * Shows the presenter's single scanned item in its own popup.
     */
    override fun onScanned(scanGoods: ScanGoods) {
        val p = ScanGoodsPopup(this);
        p.showPopup(scanGoods);
    }

    private fun bindClickListeners() {
        iv_back.setOnClickListener {
            finish()
        }
        tv_detail.setOnClickListener {
            openActivity(ScanGoodsAct::class.java)
        }
        tv_toCart.setOnClickListener {
            // The screen finishes first, and then the "to_cart" string is posted for EventBus
            // subscribers to react to.
            finish()
            EventBus.getDefault().post("to_cart")
        }
        iv_light.setOnClickListener{
            // When lightStatus is true the torch is on, so it is switched off and the off icon is
            // shown. Otherwise it is switched on.
            if (remoteView?.lightStatus == true) {
                // 关闭灯光
                remoteView?.switchLight();
                iv_light?.setImageResource(R.mipmap.scan_light_off);
            }else{
               remoteView?.switchLight();
               iv_light?.setImageResource(R.mipmap.scan_light_on);
            }
        }
        ll_topRight.setOnClickListener {
            // On API 33 and above only READ_MEDIA_IMAGES is requested. Older versions request the
            // read and write storage permissions. Both branches open the same image picker, and
            // only when every permission is granted.
            if (android.os.Build.VERSION.SDK_INT >= 33) {
                PermissionRequester.with(activity2)
                    .permission("android.permission.READ_MEDIA_IMAGES")
                    .request()
                    .onRationale { scope, deniedList -> scope.showRequestReasonDialog(deniedList, "使用照片需要相册媒体权限", "确定", "取消") }
                    .onDenied { scope, deniedList -> scope.showForwardToSettingsDialog(deniedList, "使用照片需要相册媒体权限，请在应用设置中开启相册媒体权限", "确定", "取消") }
                    .onResult { allGranted, grantedList, deniedList ->
                        if (allGranted) {
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                            startActivityForResult(intent, DEFAULT_DELAY)
                        } else {
                            ToastUtil.show("您拒绝了权限")
                        }
                    }
            } else {
                PermissionRequester.with(activity2)
                    .permission(
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                    .request()
                    .onRationale { scope, deniedList -> scope.showRequestReasonDialog(deniedList, "查看照片需要存储权限", "确定", "取消") }
                    .onDenied { scope, deniedList -> scope.showForwardToSettingsDialog(deniedList, "使用照片需要存储权限，请在应用设置中开启存储权限", "确定", "取消") }
                    .onResult { allGranted, grantedList, deniedList ->
                        if (allGranted) {
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                            startActivityForResult(intent, DEFAULT_DELAY)
                        } else {
                            ToastUtil.show("您拒绝了权限")
                        }
                    }
            }
        }
    }


    /**
     * Gives the presenter this activity as the target for its callbacks.
     */
    override fun createPresenter(): ScanOrderPresenter {
        return ScanOrderPresenter(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.act_goods_scan_order
    }
}
