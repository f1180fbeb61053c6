/*
 * Fetches notices for the admin's branch, keeps those whose state is "1" or "3", sorts them and
 * hands them to the attached view. After a successful load, notices still in state "1" are sent
 * back with state "3"; confirming sends state "2" for every held notice and clears the list on
 * success. All methods share the notices list, and every callback dereferences attachedView with
 * !!, so a view must be attached when responses arrive.
 */
package app.notice

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.Notice

import app.base.BasePresenter
import app.common.StringUtils
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import app.session.AppState

import toast.ToastUtil

import org.json.JSONArray

class NoticePresenter(var activity: RxAppCompatActivity) : BasePresenter<NoticeView>() {

    val notices: MutableList<Notice> = ArrayList()


    fun loadNotices() {
        // Cleared before the request, so the error paths below show an empty list.
        notices.clear()

        //加载公告
        val supplierUrls = SupplierUrls.instance
        val params = supplierUrls.getCommonParams()
        params["sendType"] = "1"
        params["receiveNo"] = AppState.instance.admin.branchNo
        ApiClient.request(
            activity, supplierUrls.findNoticeUrl(), params,
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    try {
                        // The payload is converted back to JSON and read as an array, and then
                        // each element is mapped to Notice on its own.
                        val data = ApiClient.gson.toJson(baseBean.data)

                        val jsonarray = JSONArray(data)
                        for (i in 0..<jsonarray.length()) {
                            val jsonobject = jsonarray.getJSONObject(i)
                            val notice = ApiClient.gson
                                .fromJson(jsonobject.toString(), Notice::class.java)
                            if (notice.state == "1" || notice.state == "3") {
                                notices.add(notice)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (notices.size > 1) notices.sortWith(NoticeTimeComparator())
                    attachedView!!.showNotices(notices)
                    // Runs only after a successful load, so it sees the freshly filtered list.
                    markPendingAsRead()
                }

                override fun onBizError(baseBean: BaseBean) {
                    ToastUtil.show(baseBean.msg)
                    attachedView!!.showNotices(notices)
                }

                override fun onFailed(i: Int, errorMeg: String) {
                    ToastUtil.showError(errorMeg)
                    attachedView!!.showNotices(notices)
                }
            }
        )
    }


    fun markPendingAsRead() {
        val noticeSbuffer = StringBuffer()
        // Example: state-"1" notices A1 and B2 build "A1,B2,", and the trailing comma is cut to
        // give "A1,B2". With none in state "1", no request is sent.
        for (notice in notices) {
            if ("1" == notice.state) noticeSbuffer.append(notice.noticeNo + ",")
        }

        val unReadNoticeNo = noticeSbuffer.toString()
        if (!StringUtils.isBlank(unReadNoticeNo)) {
            val noticeNos = unReadNoticeNo!!.substring(0, noticeSbuffer.toString().length - 1)
            updateNoticeState("3", noticeNos)
        }
    }


    fun confirmAllNotices() {
        attachedView!!.showLoading()
        // Joins every held noticeNo with commas and no trailing comma; three notices give "a,b,c".
        var index = 0
        val noticeSBuffer = StringBuffer()
        for (notice in notices) {
            noticeSBuffer.append(notice.noticeNo)
            if (index < notices.size - 1) {
                noticeSBuffer.append(",")
            }
            index++
        }

        if (!StringUtils.isBlank(noticeSBuffer.toString())) {
            updateNoticeState("2", noticeSBuffer.toString())
        } else {
            // An empty list sends no request, so the loading indicator is just dismissed.
            attachedView!!.hideLoading()
        }
    }

    fun updateNoticeState(state: String, noticeNo: String) {
        val supplierUrls = SupplierUrls.instance
        val params = supplierUrls.getCommonParams() //公用参数
        params["receiveNo"] = AppState.instance.admin.branchNo
        params["state"] = state
        params["noticeNo"] = noticeNo

        ApiClient.request(activity, supplierUrls.updateNoticeStateUrl(), params, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                // Only a confirmation empties the local list; a state "3" update leaves it
                // unchanged.
                if ("2" == state) {
                    notices.clear()
                    attachedView!!.showNotices(notices)
                }
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView!!.hideLoading()
                ToastUtil.show(baseBean.msg)
            }

            override fun onFailed(i: Int, errorMeg: String) {
                attachedView!!.hideLoading()
                ToastUtil.show(errorMeg)
            }
        })
    }
}
