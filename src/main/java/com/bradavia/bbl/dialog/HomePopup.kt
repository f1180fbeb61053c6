/*
 * Shows a home-screen promotion dialog built from a list of PopupHome entries. A single entry is
 * shown as one image, and several entries are shown as a vertical image list through
 * PopupHomeAdapter. bindPopupClick gives each image its behavior based on popupType. Type "0"
 * requests coupons by batch through submitGiveOut, and HomePopupCallback reports the result as a
 * toast. Type "2" decodes a barcode from the displayed image on long press and opens its text in
 * ExternalLinkingAct. Outside taps and the back key are ignored, so the dialog closes only through
 * the close button or a successful scan.
 */
package com.bradavia.bbl.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.core.graphics.drawable.toBitmap
import androidx.recyclerview.widget.RecyclerView
import app.net.ApiClient
import app.net.SupplierUrls
import com.bumptech.glide.Glide
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import com.huawei.hms.ml.scan.HmsScanBase
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.bean.PopupHome
import com.bradavia.bbl.mvp.home.page.ExternalLinkingAct
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.animator.PopupAnimator
import ui.RecyclerLayouts
import app.common.DeviceUtils
import app.common.Logger

/**
 * popupHomeList must not be empty: onCreate() reads index 0 in both branches.
 */
class HomePopup (
    val activity: RxAppCompatActivity,
    val popupHomeList: MutableList<PopupHome>
){

    fun showHomePopup(): BasePopupView {
        return XPopup.Builder(activity)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .asCustom(MyCenterPopupView()).show()
    }

    inner class MyCenterPopupView : CenterPopupView(activity) {

        override fun getImplLayoutId(): Int = R.layout.popup_home

        override fun onCreate() {
            val iv=findViewById<ImageView>(R.id.iv);
            val tv=findViewById<TextView>(R.id.tv);
            val rcv=findViewById<RecyclerView>(R.id.rcv);
            // Exactly one entry uses the single ImageView, and any other size uses the list. In
            // both cases the caption's visibility follows only the first entry's type.
            if (popupHomeList.size==1){
                // 显示
                tv.visibility = if (popupHomeList[0].popupType=="2") VISIBLE else GONE
                iv.visibility = VISIBLE
                rcv.visibility = GONE

                val picUrl = SupplierUrls.getHomePopupPicUrl() + popupHomeList[0].picUrl
                Logger.info("图片地址",picUrl)
                // into() starts an asynchronous load and returns at once, so the listeners are
                // bound before the image arrives. The long-press handler reads the drawable only
                // at the moment of the press.
                Glide.with(activity)
                    .load(picUrl)
                    .error(R.mipmap.erro)
                    .into(iv)
                    .let { bindPopupClick(popupHomeList[0],iv) }

            }else{
                // 显示
                tv.visibility = if (popupHomeList[0].popupType=="2") VISIBLE else GONE
                iv.visibility = GONE
                rcv.visibility = VISIBLE
                val GliderPopup =PopupHomeAdapter(this@HomePopup,this,popupHomeList);
                RecyclerLayouts.setBaseVertical(context,rcv);
                RecyclerLayouts.setItemDecoration(rcv,5,5,0,0);
                rcv.adapter=GliderPopup;
            }

            findViewById<ImageView>(R.id.iv_close).setOnClickListener {
               dismiss()
            }
        }

        /**
         * Types other than "0" and "2" get no listener, so those images do nothing when touched.
         * The adapter calls this method too, so list rows behave like the single image.
         */
        @SuppressLint("All")
        fun bindPopupClick(item:PopupHome, iv: ImageView) {
            // 请求领取优惠券,仅仅请求领取优惠券
            if(item.popupType=="0"){
                iv.setOnClickListener{
                    submitGiveOut(item.batchNo);
                }
            }
            // 跳转到外链接
            if(item.popupType=="2"){
                iv.setOnLongClickListener{
                    // If the image has no drawable yet, the press is consumed without scanning.
                    val scanBitmap = iv.drawable?.toBitmap() ?: return@setOnLongClickListener true
                    // The scan accepts QR and DataMatrix codes, and photo mode is set because the
                    // source is a still bitmap.
                    val analyzerOptions = HmsScanAnalyzerOptions.Creator().setHmsScanTypes(HmsScanBase.QRCODE_SCAN_TYPE, HmsScanBase.DATAMATRIX_SCAN_TYPE).setPhotoMode(true).create()
                    // 进行图片分析识别，scanBitmap是获取到的待识别图片
                    // 返回值为解析到的结果，可能包含多个条码结果，hmsScans为null则表示未识别到条码。
                    val hmsScans = ScanUtil.decodeWithBitmap(activity, scanBitmap, analyzerOptions)
                    // Only the first decoded result is used. On a null or empty result the dialog
                    // stays open, and the press is still consumed by returning true.
                    if(hmsScans!=null && hmsScans.isNotEmpty()){
                        val bundle = Bundle()
                        bundle.putString("url",hmsScans[0].showResult)
                        bundle.putString("title" ,"首页")
                        DeviceUtils.openActivity(activity, ExternalLinkingAct::class.java,bundle)
                        dismiss()
                    }
                    true
                }
            }
        }

        /**
         * Width is held to 90% of the app width and maximum height to 80% of the app height. The
         * popup height itself is left to the base class.
         */
        override fun getMaxWidth(): Int = (XPopupUtils.getAppWidth(context) * 0.90f).toInt()
        override fun getMaxHeight(): Int = (XPopupUtils.getAppHeight(context) * 0.80f).toInt()
        override fun getPopupWidth(): Int = (XPopupUtils.getAppWidth(context) * 0.90f).toInt()
        override fun getPopupAnimator(): PopupAnimator? = super.getPopupAnimator()
    }

    // 提交领取优惠券申请
    fun submitGiveOut(batchNo:String){
        // The batch number is added under giveOutBatch to the common request parameters before
        // sending, and the response goes to HomePopupCallback.
        val params = SupplierUrls.getCommonParams().let { map -> map["giveOutBatch"] = batchNo; map }
        ApiClient.request(activity, SupplierUrls.getCouponsByBatchNoUrl(), params, HomePopupCallback())
    }

}
