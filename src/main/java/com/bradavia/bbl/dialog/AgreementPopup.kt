/*
 * Shows a centered popup with the text of a user agreement or privacy policy and reports the
 * user's accept or reject choice through IAgreement. When the popup is created it sets the title
 * from agreementType and fetches the agreement text from the server; the text is filled in only
 * when the request succeeds. Back press and outside touches cannot close the popup, so it closes
 * only through the two buttons, and each of them reports a choice before dismissing. View lookups
 * go through a cache kept for each popup instance.
 */
package com.bradavia.bbl.dialog

import android.view.View
import android.widget.TextView
import app.dialog.ConfirmDialog
import app.dialog.DismissCallback
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import toast.ToastUtil
import popup.XPopupHelper
import org.json.JSONObject

class AgreementPopup(val activity: RxAppCompatActivity, val iAgreement: IAgreement) {

    /**
     * 显示协议
     */
    fun showAgreement(agreementType: String) {
        // Both dismiss paths are turned off, so the IAgreement callback is the only way the popup
        // ends.
        XPopupHelper.Builder(activity).dismissOnBackPressed(false).dismissOnTouchOutside(false).asCustom(MyCenterPopupView(agreementType)).show()
    }

    inner class MyCenterPopupView(var agreementType: String) : CenterPopupView(activity) {
        override fun onCreate() {
            // Only "0" selects the first title; any other value, including an unexpected one,
            // selects the second.
            if (agreementType == "0") {
                findViewCached<TextView>(R.id.tv_title).text = "用户协议"
            } else {
                findViewCached<TextView>(R.id.tv_title).text = "隐私政策"
            }

            // The request runs asynchronously, so tv_agreement stays empty until onSucceed sets
            // it, and it stays empty if the request fails.
            loadAgreementContent()

            findViewCached<TextView>(R.id.tv_cancel).setOnClickListener {
                ConfirmDialog(this@AgreementPopup.activity, object : DismissCallback {
                    override fun onDismiss(position: Int) {
                        // Only position 1 counts as agreeing; any other position reports a
                        // refusal. The choice is reported before the popup closes.
                        iAgreement.onAgreementChoice(agreementType, position == 1)
                        dismiss()
                    }
                }).showDownLeftRight("拒绝后将无法使用，是否继续？", "拒绝协议", "同意协议", 1)
            }

            findViewCached<TextView>(R.id.tv_sure).setOnClickListener {
                iAgreement.onAgreementChoice(agreementType, true)
                dismiss()
            }
        }

        /**
         * 加载协议内容
         */
        fun loadAgreementContent() {
            val params = mutableMapOf<String, String>()
            params["agreementType"] = agreementType

            ApiClient.request(
                this@AgreementPopup.activity,
                SupplierUrls.getUserAgreementInfoUrl(),
                params,
                object : ApiObserver() {
                    override fun onFailed(errorCode: Int, errorMeg: String) {
                        ToastUtil.showError(errorMeg)
                    }

                    override fun onBizError(baseBean: BaseBean) {
                        ToastUtil.showInfo(baseBean.msg)
                    }

                    override fun onSucceed(baseBean: BaseBean) {
                        try {
                            // data is serialized back to JSON with gson so that agreementValue can
                            // be read by key; a missing key or data that is not an object throws
                            // here, and the text is left unchanged.
                            val agreementValue = JSONObject(ApiClient.gson.toJson(baseBean.data)).getString("agreementValue")
                            findViewCached<TextView>(R.id.tv_agreement).text = agreementValue
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                })
        }

        override fun getMaxHeight(): Int {
            // Max height and popup height are the same, so the popup stays at 0.7 of
            // XPopupUtils.getAppHeight(context) even when the text is short. For example, 2000 gives 1400.
            return (XPopupUtils.getAppHeight(context) * 0.7f).toInt()
        }

        /**
         * This matches getMaxHeight, so the popup height is fixed rather than sized to its
         * content.
         */
        override fun getPopupHeight(): Int {
            return (XPopupUtils.getAppHeight(context) * 0.7f).toInt()
        }

        /**
         * 最大宽度为屏幕的0.8
         */
        override fun getPopupWidth(): Int {
            // For example, an app width of 1080 gives 864.
            return (XPopupUtils.getAppWidth(context) * 0.8f).toInt()
        }

        override fun getImplLayoutId(): Int =R.layout.popup_agreement

        /**
         * Maps view ids to views that have already been found, so each id is looked up in the
         * hierarchy once.
         */
        private val viewCache = mutableMapOf<Int, View>()

        /**
         * On the first call for an id this searches with findViewById and stores the result; later
         * calls return the stored view.
         */
        fun <T : View> findViewCached(id: Int): T {
            @Suppress("UNCHECKED_CAST")
            return (viewCache[id] ?: findViewById<T>(id)?.also { viewCache[id] = it }) as T
        }
    }

    /**
     * 用户选择协议
     */
    interface IAgreement {
        fun onAgreementChoice(agreementType: String, isAgree: Boolean)
    }
}
