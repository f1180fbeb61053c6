/*
 * Uploads one exhibit photo at a time and submits the exhibit. uploadPic records the UploadImage's
 * state before and after the upload and stores the returned picture name in netUrl. Every upload
 * outcome calls onUploadFinished, with an empty name on failure. submitExhibit shows a submitting
 * state, posts the salesman, exhibit and picture names, and dismisses the loading state on every
 * outcome.
 */
package mvp

import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import com.bradavia.bbl.api.BaseBean
import com.bradavia.bbl.bean.UploadImage
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import toast.ToastUtil
import java.io.File

/**
 * Uploads the display photos of an exhibit one by one (uploadState 1 uploading, 2 failed,
 * 5 done) and submits the exhibit with the uploaded picture names (submitExhibitFlow).
 */
class ExhibitUpdatePresenter(var activity: RxAppCompatActivity) : BasePresenter<ExhibitUpdateView>() {

    fun uploadPic(item: UploadImage) {
        // State 1 is set before the request so the caller can tell the picture is in flight; 2
        // then marks failure and 5 marks success.
        item.uploadState = 1
        ApiClient.uploadImage(activity, File(item.localUrl), "exhibit", object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                item.uploadState = 2
                ToastUtil.showError(errorMeg)
                attachedView?.onUploadFinished("", true)
            }

            override fun onBizError(baseBean: BaseBean) {
                item.uploadState = 2
                ToastUtil.showInfo(baseBean.msg)
                attachedView?.onUploadFinished("", true)
            }

            override fun onSucceed(baseBean: BaseBean) {
                // The string form of the response data is kept as the picture's name on the
                // server.
                item.netUrl = baseBean.data.toString()
                item.uploadState = 5
                attachedView?.onUploadFinished(item.netUrl, true)
            }
        })
    }

    fun submitExhibit(salesmanNo: String, exhibitNo: String, picUrls: String) {
        attachedView?.showSubmitting()
        val map = SupplierUrls.getCommonParams()
        map["salesmanNo"] = salesmanNo
        map["exhibitNo"] = exhibitNo
        map["picUrls"] = picUrls
        ApiClient.post(activity, SupplierUrls.submitExhibitFlowUrl(), map, object : ApiObserver() {
            override fun onFailed(code: Int, errorMeg: String) {
                attachedView?.dismissLoading()
                ToastUtil.showError(errorMeg)
            }

            override fun onBizError(baseBean: BaseBean) {
                attachedView?.dismissLoading()
                ToastUtil.showInfo(baseBean.msg)
            }

            override fun onSucceed(baseBean: BaseBean) {
                attachedView?.dismissLoading()
                attachedView?.showSubmitSuccess()
            }
        })
    }
}
