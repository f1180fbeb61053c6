/*
 * Confirms a phone number in a centered popup and places the call once the CALL_PHONE permission
 * is granted. A blank number is rejected with a warning and no popup opens. The call button starts
 * a permission request through PermissionRequester. The request explains the reason before asking
 * and sends the user to app settings when the permission is still denied. ACTION_CALL is started
 * only if every permission requested is granted; otherwise a toast is shown. The popup closes
 * right after the request starts, without waiting for the result.
 */
package com.bradavia.bbl.dialog

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import popup.XPopupHelper
import app.permission.PermissionRequester
import app.common.StringUtils
import toast.ToastUtil

class CallPhonePopup(val activity: RxAppCompatActivity) {
    fun callPhone(tel: String){
        // This check comes before any popup is built, so the popup never shows an empty number.
        if (StringUtils.isBlank(tel)){
            ToastUtil.showWarning("号码不能为空")
            return
        }
        val builder = XPopupHelper.Builder(activity)
        val customPopup = builder.asCustom(MyCenterPopupView(tel))
        customPopup.show()
    }


    inner class MyCenterPopupView(var tel:String) : CenterPopupView(activity){

        /**
         * The missing-permission lint is suppressed because ACTION_CALL is started only inside the
         * granted branch of the request callback.
         */
        @SuppressLint("MissingPermission")
        override fun onCreate() {
            findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
                dismiss()
            }
            findViewById<TextView>(R.id.tv_tel).text=tel
            findViewById<TextView>(R.id.tv_call).setOnClickListener {
                //申请电话权限
                PermissionRequester.init(this@CallPhonePopup.activity).permissions("android.permission.CALL_PHONE").explainReasonBeforeRequest().onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(deniedList,"帮便利拨打电话需要获取电话权限","确定","取消")
                }.onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(deniedList,"帮便利拨打电话需要获取电话权限，请在应用设置中开启电话权限","确定","取消")
                }.request { allGranted, grantedList, deniedList ->
                    if (allGranted) {
                        //拨打电话的意图,指定数据
                        val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:${tel}"))
                        context.startActivity(intent)
                    } else {
                        ToastUtil.showInfo("您拒绝了拨打电话权限")
                    }
                }
                // This runs as soon as request() returns, so the popup closes while the permission
                // dialogs may still be open; the result callback still runs after that.
                dismiss()
            }

        }

        /**
         * The layout must hold tv_cancel, tv_tel and tv_call, which onCreate looks up directly.
         */
        override fun getImplLayoutId(): Int = R.layout.popup_call_phone

        //最大宽度为屏幕的0.8
        override fun getPopupWidth(): Int {
            // A nonzero popupInfo.maxWidth takes precedence. Otherwise the width is 0.8 of
            // XPopupUtils.getAppWidth(context), for example 1080 gives 864.
            return if (popupInfo.maxWidth != 0)popupInfo.maxWidth else (XPopupUtils.getAppWidth(context) * 0.8f).toInt()
        }

    }
}
