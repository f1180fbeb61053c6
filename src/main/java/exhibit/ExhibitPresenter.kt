/*
 * Loads exhibits in two chained requests to the branch exhibit endpoint: approveFlag "0" fills
 * unapprovedExhibits, then loadApprovedExhibits requests approveFlag "1" into approvedExhibits.
 * loadExhibits hands over to loadApprovedExhibits whatever its own request's outcome, and only
 * that second stage reports to the view or shows a toast. Both lists live on the presenter and are
 * cleared just before their own request.
 */
package exhibit

import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Exhibit
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ExhibitPresenter(var activity: RxAppCompatActivity) :
    BasePresenter<ExhibitView>() {
    /**
     * Filled by loadExhibits and the list handed to showExhibits at the end of the chain.
     */
    val unapprovedExhibits: MutableList<Exhibit?> = ArrayList<Exhibit?>()
    val approvedExhibits: MutableList<Exhibit?> = ArrayList<Exhibit?>()


    fun loadExhibits() {
        val url: String = SupplierUrls.getBranchExhibitUrl()
        val params: MutableMap<String, String?> = SupplierUrls.getCommonParams()
        params.put("approveFlag", "0")
        // Cleared before the request, so a failed first stage leaves this list empty when the view
        // is shown.
        unapprovedExhibits.clear()


        ApiClient.request(
            activity,
            url,
            params,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // data is re-serialised with Gson and parsed as a JSONArray; if it is not
                        // an array, JSONException is caught and the chain continues with whatever
                        // was added.
                        val dataArray: JSONArray =
                            JSONArray(ApiClient.gson.toJson(baseBean.data))

                        val len = dataArray.length()
                        var i = 0
                        while (i < len) {
                            val expandJson: JSONObject = dataArray.getJSONObject(i)


                            val exhibit: Exhibit =
                                ApiClient.gson.fromJson(
                                    expandJson.toString(),
                                    Exhibit::class.java
                                )
                            unapprovedExhibits.add(exhibit)
                            i++
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Called after the try so the second stage runs even if parsing fails.
                    loadApprovedExhibits()
                }

                override fun onFailed(code: Int, errorMeg: String) {
                    // Failure of the first stage is not reported to the user; only the second
                    // stage shows a toast.
                    loadApprovedExhibits()
                }

                override fun onBizError(baseBean: BaseBean) {
                    loadApprovedExhibits()
                }
            })
    }


    fun loadApprovedExhibits() {
        val url: String = SupplierUrls.getBranchExhibitUrl()
        val params: MutableMap<String, String?> = SupplierUrls.getCommonParams()
        params.put("approveFlag", "1")
        approvedExhibits.clear()


        ApiClient.request(
            activity,
            url,
            params,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        val dataArray: JSONArray =
                            JSONArray(ApiClient.gson.toJson(baseBean.data))

                        val len = dataArray.length()
                        var i = 0
                        while (i < len) {
                            val expandJson: JSONObject = dataArray.getJSONObject(i)


                            val exhibit: Exhibit =
                                ApiClient.gson.fromJson(
                                    expandJson.toString(),
                                    Exhibit::class.java
                                )


                            approvedExhibits.add(exhibit)
                            i++
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // The view receives unapprovedExhibits on success, failure and business error
                    // alike.
                    attachedView!!.showExhibits(unapprovedExhibits)
                }

                override fun onFailed(code: Int, errorMeg: String) {
                    // Error text from the second request is toasted, and the view is still given
                    // the list.
                    ToastUtil.showError(errorMeg)
                    attachedView!!.showExhibits(unapprovedExhibits)
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.showMessage(baseBean.msg)
                    attachedView!!.showExhibits(unapprovedExhibits)
                }
            })
    }
}
