/*
 * Runs the main screen's background requests, each a POST through ApiClient. All but the cart
 * requests ignore failures. Notices with state "1" are sorted and passed to showNotices. The cart
 * is sent to getShoppingCartInfo either empty or built from the stored UpdataGoods rows, and the
 * reply is imported with GoodsUtil before onGoodsUpdated. Account fields, goods names and scanned
 * goods move to or from LitePal, the version check may open the update dialog, and the popup list
 * opens HomePopup.
 */
package notice

import app.base.BasePresenter
import app.common.DeviceUtils
import app.common.StringUtils
import app.common.UpdateUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.GoodsName
import com.bradavia.bbl.bean.Notice
import com.bradavia.bbl.bean.PopupHome
import com.bradavia.bbl.bean.UpdataGoods
import com.bradavia.bbl.dialog.HomePopup
import com.bradavia.bbl.goods_utils.GoodsUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import org.json.JSONArray
import org.json.JSONObject
import org.litepal.LitePal
import toast.ToastUtil

/**
 * The main screen's start-up work: unread notices (findIndexNotice) and marking them read, the
 * cart held on the server (getShoppingCartInfo, which also takes the local cart changes kept in
 * UpdataGoods), the branch's account, the app version, the goods names for search suggestions
 * (getItemNameAll) and the home popups (getPopup).
 */
class NoticePresenter(var activity: RxAppCompatActivity) : BasePresenter<NoticeView>() {

    /** Unread notices of this branch; they pop up when there is any. */
    fun showMessageToast() {
        val params = SupplierUrls.getCommonParams()
        params["sendType"] = "1"
        params["receiveNo"] = AppState.admin.branchNo
        ApiClient.post(activity, SupplierUrls.findIndexNoticeUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, msg: String) {}

            override fun onBizError(response: BaseBean) {}

            override fun onSucceed(response: BaseBean) {
                val notices = ArrayList<Notice>()
                val array = JSONArray(ApiClient.gson.toJson(response.data))
                for (i in 0 until array.length()) {
                    val notice = ApiClient.gson.fromJson(array.getJSONObject(i).toString(), Notice::class.java)
                    // Only notices whose state is "1" are kept; markNoticeRead later sets a
                    // notice's state to "3".
                    if (notice.state == "1") notices.add(notice)
                }
                notices.sortWith(app.notice.NoticeTimeComparator())
                // An empty list shows nothing, so the view is called only when there is something
                // to pop up.
                if (notices.isNotEmpty()) attachedView?.showNotices(notices)
            }
        })
    }

    /** State "3": the notice has been read. */
    fun markNoticeRead(noticeNo: String) {
        val params = SupplierUrls.getCommonParams()
        params["state"] = "3"
        params["noticeNo"] = noticeNo
        // All three outcomes are ignored, so the read mark is sent once and its result is never
        // reported.
        ApiClient.post(activity, SupplierUrls.updateNoticeStateUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, msg: String) {}

            override fun onBizError(response: BaseBean) {}

            override fun onSucceed(response: BaseBean) {}
        })
    }

    /** Loads the cart the server holds into AppState (no changes sent). */
    fun loadGoodsItemNos() = sendCart(JSONArray(), false)

    /** Sends the local cart changes (UpdataGoods rows) and loads the cart back. */
    fun uploadUpdatedGoods(showError: Boolean) {
        // Each stored UpdataGoods row becomes one item with its quantity, price and source fields,
        // stamped with the current branch number. With no rows the array stays empty and the call
        // acts like loadGoodsItemNos.
        val items = JSONArray()
        for (goods in LitePal.findAll(UpdataGoods::class.java)) {
            items.put(JSONObject().apply {
                put("itemNo", goods.itemNo)
                put("realQty", goods.realQty)
                put("sourceNo", goods.sourceNo)
                put("origPrice", goods.origPrice)
                put("validPrice", goods.validPrice)
                put("sourceType", goods.sourceType)
                put("specType", goods.specType)
                put("branchNo", AppState.admin.branchNo)
                put("parentItemNo", goods.parentItemNo)
            })
        }
        sendCart(items, showError)
    }

    private fun sendCart(items: JSONArray, showError: Boolean) {
        val params = SupplierUrls.getCommonParams()
        // The items array travels as one JSON string parameter, "[]" when nothing is sent.
        params["items"] = items.toString()
        ApiClient.post(activity, SupplierUrls.getShoppingCartInfoUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, msg: String) {
                // showError decides whether a failure reaches the user; loadGoodsItemNos always
                // passes false, so its failures stay silent.
                if (showError) ToastUtil.showError(msg)
            }

            override fun onBizError(response: BaseBean) {
                if (showError) ToastUtil.showInfo(response.msg)
            }

            override fun onSucceed(response: BaseBean) {
                // The server's cart is imported before the view is told, so onGoodsUpdated sees
                // the new cart.
                GoodsUtil.importGoods(response.data)
                attachedView?.onGoodsUpdated()
            }
        })
    }

    /** Refreshes the branch's balance figures kept in the account (getAccBranchInfoAmt). */
    fun loadBranchInfo() {
        ApiClient.post(activity, SupplierUrls.getAccBranchInfoAmtUrl(), SupplierUrls.getCommonParams(), object : ApiObserver() {
            override fun onFailed(code: Int, msg: String) {}

            override fun onBizError(response: BaseBean) {}

            override fun onSucceed(response: BaseBean) {
                val admin = AppState.admin
                // Only address and branchName are copied, each only when the reply has that key;
                // the account is saved even when neither key is present.
                val json = JSONObject(ApiClient.gson.toJson(response.data))
                if (json.has("address")) admin.address = json.getString("address")
                if (json.has("branchName")) admin.branchName = json.getString("branchName")
                admin.save()
            }
        })
    }

    /** Offers the update dialog when the server names a version other than this one. */
    fun checkAppVersion() {
        ApiClient.post(activity, SupplierUrls.getVersionUrl(), object : ApiObserver() {
            override fun onFailed(code: Int, msg: String) {}

            override fun onBizError(response: BaseBean) {}

            override fun onSucceed(response: BaseBean) {
                val json = JSONObject(ApiClient.gson.toJson(response.data))
                val version = json.optString("shanghuVersion")
                val download = json.optString("shanghuDownload")
                // The dialog opens only when the version and the download link are both non-blank
                // and the version differs from this app's version name, whether older or newer. An
                // autoUpdate of "1" in the common settings is passed on as the auto-update flag.
                if (!StringUtils.isBlank(version) && !StringUtils.isBlank(download) && DeviceUtils.getVersionName(activity) != version) {
                    UpdateUtils.showUpdateDialog(activity, download, json.optString("shanghuVersionInfo"),
                        "1" == AppState.commonSetting.autoUpdate, version)
                }
            }
        })
    }

    /** Sends the goods scanned on this device that were not sent yet (saveBranchScanCode). */
    fun uploadScanGoods() {
        val scanned = LitePal.where("itemId = ?", "").find(com.bradavia.bbl.bean.ScanGoods::class.java)
        if (scanned.isEmpty()) return
        val data = JSONArray()
        for (goods in scanned) {
            // Price and quantity are sent as strings, and the scan date goes as operDate.
            data.put(JSONObject().apply {
                put("itemName", goods.itemName)
                put("itemSubno", goods.itemSubno)
                put("operDate", goods.date)
                put("salePrice", goods.salePrice.toString())
                put("realQty", goods.realQty.toString())
            })
        }
        val params = SupplierUrls.getCommonParams()
        params["data"] = data.toString()
        ApiClient.post(activity, SupplierUrls.saveBranchScanCodeUrl(), params, object : ApiObserver() {
            override fun onFailed(code: Int, msg: String) {}

            override fun onBizError(response: BaseBean) {}

            override fun onSucceed(response: BaseBean) {}
        })
    }

    /** The names of all goods, kept locally for the search suggestions. */
    fun syncGoodsNames() {
        ApiClient.post(activity, SupplierUrls.getItemNameAllUrl(), SupplierUrls.getCommonParams(), object : ApiObserver() {
            override fun onFailed(code: Int, msg: String) {}

            override fun onBizError(response: BaseBean) {}

            override fun onSucceed(response: BaseBean) {
                val array = JSONArray(ApiClient.gson.toJson(response.data))
                // Old names are deleted only after a successful reply, then each element is saved.
                // An object gives its itemName, empty when the key is missing because of
                // optString; any other element gives its string form.
                LitePal.deleteAll(GoodsName::class.java)
                for (i in 0 until array.length()) {
                    val item = array.get(i)
                    GoodsName().apply {
                        itemName = if (item is JSONObject) item.optString("itemName") else item.toString()
                    }.save()
                }
            }
        })
    }

    /** The popups of the home page, shown once on start. */
    fun loadPopups() {
        ApiClient.post(activity, SupplierUrls.getPopupUrl(), SupplierUrls.getCommonParams(), object : ApiObserver() {
            override fun onFailed(code: Int, msg: String) {}

            override fun onBizError(response: BaseBean) {}

            override fun onSucceed(response: BaseBean) {
                val array = JSONArray(ApiClient.gson.toJson(response.data))
                val popups = ArrayList<PopupHome>()
                for (i in 0 until array.length()) {
                    popups.add(ApiClient.gson.fromJson(array.getJSONObject(i).toString(), PopupHome::class.java))
                }
                // Popups open only when the list is non-empty, and each element must be a JSON
                // object to parse.
                if (popups.isNotEmpty()) HomePopup(activity, popups).showHomePopup()
            }
        })
    }
}
