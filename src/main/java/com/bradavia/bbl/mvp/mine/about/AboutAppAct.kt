/*
 * Shows the app's about screen with the installed version name and links to the agreements, a QR
 * code screen and an update check. checkUpdate posts to the version URL and, on success, compares
 * the server's version with the installed one to choose between an info dialog and the update
 * dialog. Every callback hides the loading indicator first, so it never stays on screen after a
 * reply.
 */
package com.bradavia.bbl.mvp.mine.about

import android.annotation.SuppressLint
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.common.DeviceUtils
import app.common.StringUtils
import app.common.UpdateUtils
import app.dialog.ConfirmDialog
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import toast.ToastUtil
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.mvp.about_login.agreement.AgreementAct
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import com.bradavia.bbl.mvp.mine.qrcode.QRCodeAct
import org.json.JSONObject

class AboutAppAct: BaseActivity() {
    override fun getLayoutId(): Int{
        return R.layout.act_mine_about
    }

    @SuppressLint("SetTextI18n")
    override fun initData(savedInstanceState: Bundle?) {
        findViewById<TextView>(R.id.tv_topTitle)
            .setText("关于" + getResources().getString(R.string.app_name))

        findViewById<TextView>(R.id.tv_versionsNo).text = "当前版本: " + DeviceUtils.getVersionName(activity)

        bindClickListeners()
    }

    fun bindClickListeners(){
        findViewById<ImageView>(R.id.iv_back).setOnClickListener{
            finish()
        }
        findViewById<LinearLayout>(R.id.ll_userAgreement).setOnClickListener{
            val bundle = Bundle()
            // Both agreement rows open the same screen, which tells them apart by jumpType: "0"
            // here for the user agreement and "1" below for the privacy agreement.
            bundle.putString("jumpType", "0");
            openActivity(AgreementAct::class.java, bundle);
        }
        findViewById<LinearLayout>(R.id.ll_privacyAgreement).setOnClickListener{
            val bundle = Bundle()
            bundle.putString("jumpType", "1");
            openActivity(AgreementAct::class.java, bundle);
        }
        findViewById<LinearLayout>(R.id.ll_updata).setOnClickListener{
            checkUpdate()
        }
        findViewById<TextView>(R.id.tv_zksr).setOnClickListener{
            openActivity(QRCodeAct::class.java);
        }
    }

    fun checkUpdate(){
        bShowLoading("正在查询...");

        ApiClient
            .post(activity, SupplierUrls.instance.getVersionUrl(), object : ApiObserver() {
                override fun onFailed(code: Int, errorMeg: String){
                    bHideLoading();
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    bHideLoading();
                    ToastUtil.showMessage(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    bHideLoading();

                    try {
                        // The data is turned back into JSON text with ApiClient's Gson and read
                        // with JSONObject. getString throws when a key is absent, which lands in
                        // the catch below and shows the version error toast.
                        val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))

                        val version = jsonObject.getString("shanghuVersion")
                        val versionInfo = jsonObject.getString("shanghuVersionInfo")
                        val download = jsonObject.getString("shanghuDownload")

                        // The checks run in order: a blank version, then a blank download address,
                        // then a match with the installed version name each end in a simple
                        // dialog. The update is offered only when all three checks pass.
                        if (StringUtils.isBlank(version)){
                            ConfirmDialog(activity).showDownRightSimple("没有找到新的版本号~~~", "确定");
                        }else if (StringUtils.isBlank(download)){
                            ConfirmDialog(activity).showDownRightSimple("没有找到下载地址~~~", "确定");
                        }else if (DeviceUtils.getVersionName(activity) == version){
                            ConfirmDialog(activity).showDownRightSimple("已经是最新版本啦~~~", "确定");
                        }else{
                            // The update is forced only when the shared common setting autoUpdate
                            // equals "1"; any other value leaves it optional.
                            val forceDown = "1" == AppState.instance.commonSetting.autoUpdate;

                            UpdateUtils.showUpdateDialog(activity, download, versionInfo, forceDown, version);
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()

                        ToastUtil.showError("获取APP版本号出错")
                    }
                }
            })
    }
}
