/*
 * Shows either the user agreement or the privacy policy, chosen by the "jumpType" string in the
 * launching intent's "bundle" extra. initData sets the title from that type and passes the same
 * value to loadAgreement, which sends it as "agreementType". On success the response data's
 * "agreementValue" text goes into tv_content, while failures and business errors are only logged
 * and the content view is left as it was.
 */
package com.bradavia.bbl.mvp.about_login.agreement

import android.os.Bundle
import android.view.View
import com.bradavia.bbl.R
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.mvp.basemvp.BaseActivity
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import kotlinx.android.synthetic.main.act_login_agreement.*
import org.json.JSONObject
import app.common.Logger

class AgreementAct : BaseActivity() {
    override fun getLayoutId() = R.layout.act_login_agreement
    override fun initData(bundle: Bundle?) {
        bindBackButton()
        // The "bundle" extra must be present, or the !! throws when the screen opens. A missing
        // "jumpType" becomes "", which falls to the privacy policy title.
        val bundle = intent.getBundleExtra("bundle")!!
        val jumpType = bundle.getString("jumpType", "")
        tv_topTitle.text =
            if(jumpType == "0") "用户协议" else "隐私政策"
        loadAgreement(jumpType)
    }

    private fun bindBackButton() {
        iv_back.setOnClickListener { onBackClick(it) }
    }

    /**
     * @param type 0 用户协议，其他 隐私政策
     * */
    fun loadAgreement(type: String) {
        val params = HashMap<String, String>()
        params["agreementType"] = type
        ApiClient.request(
            this,
            SupplierUrls.getUserAgreementInfoUrl(),
            params,
            object : ApiObserver() {
                override fun onSucceed(bean: BaseBean) {
                    try {
                        // bean.data has no fixed shape here, so a Gson round trip turns it into a
                        // JSONObject. A missing "agreementValue" key throws, and the catch below
                        // swallows it, leaving the text unchanged.
                        val json = ApiClient.gson.toJson(bean.data)
                        val jsonObject = JSONObject(json)
                        tv_content.text = jsonObject.getString("agreementValue")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFailed(errCode: Int, errorMeg: String) {
                    Logger.info(errorMeg)
                }

                override fun onBizError(bean: BaseBean) {
                    Logger.info(bean.msg)
                }

            }
        )
    }

    private fun onBackClick(view: View) {
        finish()
    }

}
