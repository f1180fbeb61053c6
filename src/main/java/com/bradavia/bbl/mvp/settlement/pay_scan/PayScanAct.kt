/*
 * Shows the order-success screen with a payment QR image and the actions around it. The image URL
 * is the shared picture base URL joined to the admin's QR path, both read from AppState. It is
 * loaded with no memory or disk cache. initData binds the listeners and then asks the
 * UserInfoScreen presenter to load user info. The call button later reads the presenter's phone
 * field, and the long-press handlers hand the QR area to the presenter to save or copy its URL
 * through a dialog.
 */
package com.bradavia.bbl.mvp.settlement.pay_scan

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import app.common.StringUtils
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.session.AppState
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bradavia.bbl.R
import com.bradavia.bbl.dialog.CallPhonePopup
import com.bradavia.bbl.mvp.basemvp.BaseMvpActivity
import com.bradavia.bbl.mvp.main.MainAct
import kotlinx.android.synthetic.main.act_pay_scan.*
import toast.ToastUtil
import userinfo.UserInfoScreen

class PayScanAct : BaseMvpActivity<Any, UserInfoScreen>() {

    override fun initData(bundle: Bundle?) {
        tv_topTitle.text = "下单成功"
        // Plain concatenation, so the admin path must be relative to picUrl. For example, a base
        // ending in "/" plus "qr/a.png" gives the full image address.
        val url = AppState.commonSetting.picUrl + AppState.admin.smgQrUrl


        // The cache is bypassed in both memory and disk, so every visit fetches the image again.
        // If the load fails, the placeholder image stays.
        Glide.with(activity2).load(url)
            .placeholder(R.mipmap.erro)
            .error(R.mipmap.erro)      //预加载的加载失败图片
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(ivScanQrcode)

        bindListeners()
        // Listeners are bound first. tvCall reads presenter.phone only when tapped, so it uses
        // whatever value this load has stored by then.
        presenter.loadUserInfo()
    }


    override fun createPresenter(): UserInfoScreen {
        return UserInfoScreen(this)
    }


    override fun getLayoutId(): Int {
        return R.layout.act_pay_scan
    }

    fun bindListeners() {
        iv_back.setOnClickListener {
            // Opens MainAct instead of just finishing, so the title-bar back always lands on the
            // main screen.
            openActivity(MainAct::class.java)
        }

        tv_pay.setOnClickListener {
            // If the target package or its launcher activity is missing, startActivity throws, and
            // the catch turns that into an error toast instead of a crash.
            try {
                val intent = Intent()
                val cmp = ComponentName(
                    "com.tencent.mm",
                    "com.tencent.mm.ui.LauncherUI"
                )
                intent.setAction(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_LAUNCHER)
                // The external app's launcher is started in its own task, separate from this
                // activity's stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.setComponent(cmp)
                startActivity(intent)
            } catch (e: Exception) {
                ToastUtil.showError("无法跳转到微信，请检查您是否安装了微信！")
            }
        }


        llScanQrcode.setOnLongClickListener {
            presenter.saveViewSnapshot(llScanQrcode)

            // Returning true consumes the long press, so no click follows it.
            return@setOnLongClickListener true
        }

        tvLong.setOnLongClickListener {
            // The URL is rebuilt at press time, so it reflects the current AppState values.
            val url = AppState.commonSetting.picUrl + AppState.admin.smgQrUrl
            ConfirmDialog(activity2, object : DismissCallback {
                // The position argument is not checked: the URL is copied whenever the dialog
                // calls back.
                override fun onDismiss(position: Int) {
                    //获取剪贴板管理器：
                    val cm = activity2.getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // 创建普通字符型ClipData
                    val mClipData = ClipData.newPlainText("label", url)
                    // 将ClipData内容放到系统剪贴板里。
                    cm.setPrimaryClip(mClipData)

                    ToastUtil.showSuccess("二维码地址已复制")
                }
            }).showDownRightSimple(url, "复制")
            return@setOnLongClickListener true
        }

        tvCall.setOnClickListener {
            // A blank or null phone means the presenter has no salesperson number, so a warning is
            // shown instead of the call popup.
            if (StringUtils.isBlank(presenter.phone))
                ToastUtil.showWarning("未找到业务员信息")
            else
                CallPhonePopup(activity2).callPhone(presenter.phone)
        }
    }

    override fun onBackPressed() {
        // The default back handling finishes this activity, and then MainAct is opened, so system
        // back also ends on the main screen.
        super.onBackPressed()
        openActivity(MainAct::class.java)
    }
}
