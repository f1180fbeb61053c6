/*
 * Fetches branch areas from the server and hands them to a SelectAreaView as a list of nodes.
 * loadAreas shows a loading state and sends a request with platform set to "1". Every outcome
 * hides the loading state and calls showAreas with the shared nodes list. A view must be attached
 * whenever loadAreas runs or a callback arrives, because each access uses a non-null assertion.
 */
package app.areaselect

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.BranchArea
import com.bradavia.bbl.mvp.about_login.select_area.Node
import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import org.json.JSONArray

class AreaPresenter(private val activity: RxAppCompatActivity) : BasePresenter<SelectAreaView>() {

    /**
     * Only onSucceed fills this list, and it is never cleared here, so each successful load
     * appends to what it already holds.
     */
    val nodes = mutableListOf<Node<*>>()

    fun loadAreas(){
        attachedView!!.showLoading("正在查询")
        val s = SupplierUrls
        val map = HashMap<String,String>()
        map["platform"] = "1"
        ApiClient.request(activity,s.searchBranchAreaUrl(),map,object : ApiObserver() {
            override fun onFailed(errorCode: Int, errorMeg: String) {
                attachedView!!.hideLoading()
                attachedView!!.showAreas(nodes)
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                attachedView!!.showAreas(nodes)
                ToastUtil.showMessage(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                // The data is written back to JSON with gson so that each element can be read
                // again as a BranchArea.
                val jsonArray = JSONArray(ApiClient.gson.toJson(baseBean.data))
                //构建Node
                for (i in 0 until jsonArray.length()){
                    val area = ApiClient.gson.fromJson(
                        jsonArray.get(i).toString(),
                        BranchArea::class.java
                    )
                    nodes.add(area)
                }
                attachedView!!.showAreas(nodes)
            }
        })
    }
}
