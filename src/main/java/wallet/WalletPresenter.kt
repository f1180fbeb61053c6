/*
 * Fetches the account balance into the balance field and submits requests to the order-pay URL.
 * loadBalance only updates balance and never calls the view, so callers must read balance
 * themselves once it completes. submitApply reports each outcome through
 * WalletView.onSubmitResult. It passes one of the three RESULT_ codes and returns the requested
 * amount unchanged.
 */
package wallet

import app.base.BasePresenter
import app.common.NumberFormatter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import app.session.StatusChecker
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import org.json.JSONException
import org.json.JSONObject

class WalletPresenter(private val activity: RxAppCompatActivity) : BasePresenter<WalletView>() {

    var balance = 0.0

    fun loadBalance() {
        val map =SupplierUrls.getCommonParams()
        ApiClient.request(activity, SupplierUrls.getAccBranchInfoAmtUrl(), map, object : ApiObserver() {
            override fun onSucceed(e: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(e.data))
                    // Example: erpVersion parsed as 5 against a site factor of 3 selects
                    // availableAccAmt.
                    val version = NumberFormatter.parseIntSafe(AppState.commonSetting.erpVersion)
                    // A missing key counts as 0.0, so a newer ERP response without availableAccAmt
                    // yields a balance of 0.0.
                    val available = if (json.has("availableAccAmt")) json.getDouble("availableAccAmt") else 0.0
                    val czAmt = if (json.has("czAmt")) json.getDouble("czAmt") else 0.0
                    // ERP versions at or above the threshold use availableAccAmt, older ones czAmt
                    balance = if (version >= StatusChecker.getSiteFactorValue()) available else czAmt
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }
            }

            // Business and network errors leave balance at its previous value, which is 0.0 before
            // any success.
            override fun onBizError(e: BaseBean) {}
            override fun onFailed(i: Int, errMsg: String) {}
        })
    }

    fun submitApply(params: HashMap<String, String?>, money: Double) {
        ApiClient.request(activity, SupplierUrls.orderpayUrl(), params, object : ApiObserver() {
            override fun onSucceed(e: BaseBean) {
                try {
                    val json = JSONObject(ApiClient.gson.toJson(e.data))
                    // A response without sheetNo throws here and is reported as a business error
                    // carrying the response message.
                    val sheetNo = json.getString("sheetNo")
                    view!!.onSubmitResult(RESULT_SUBMIT_OK, money, sheetNo)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    view!!.onSubmitResult(RESULT_SUBMIT_BIZ_ERROR, money, e.msg)
                }
            }

            override fun onBizError(e: BaseBean) {
                view!!.onSubmitResult(RESULT_SUBMIT_BIZ_ERROR, money, e.msg)
            }

            override fun onFailed(i: Int, errMsg: String) {
                view!!.onSubmitResult(RESULT_SUBMIT_NETWORK_ERROR, money, errMsg)
            }
        })
    }

    companion object {
        /**
         * These codes are passed as resultCode to onSubmitResult; data holds sheetNo for OK,
         * otherwise an error message.
         */
        const val RESULT_SUBMIT_OK = 1
        const val RESULT_SUBMIT_BIZ_ERROR = 2
        const val RESULT_SUBMIT_NETWORK_ERROR = 3
    }
}
