/*
 * Drives a registration screen: it compresses and uploads photos, fetches two setting values, and
 * posts the final form. uploadImage compresses the image on an IO thread and then, on the main
 * thread, passes either the compressed file or, if compression fails, the original file to
 * uploadFile. Every callback reports to the attached view through !!, so a view must be attached
 * for as long as a request is in flight.
 */
package app.upload

import android.annotation.SuppressLint
import app.base.BasePresenter
import app.dialog.ConfirmDialog
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls
import toast.ToastUtil
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean
import id.zelory.compressor.Compressor
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.HashMap

class UploadPresenter(var activity: RxAppCompatActivity) : BasePresenter<UploadView>() {
    @SuppressLint("CheckResult")
    fun uploadImage(imagePath: String, type: Int) {
        val file = File(imagePath)
        // If compression throws, the error handler uploads the uncompressed file instead, so a
        // compression failure still results in an upload attempt.
        Compressor(activity)
            .compressToFileAsFlowable(file).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ o -> uploadFile(o, imagePath, type) }
            ) { throwable -> uploadFile(file, imagePath, type) }
    }

    /**
     * On success the view receives data's string form; failures and business errors are ignored
     * and leave the view unchanged.
     */
    fun loadRegisterPhoneFlag() {
        ApiClient.get(activity, SupplierUrls.getDcBranchTelUrl(),
            object : ApiObserver() {
                override fun onSucceed(baseBean: BaseBean) {
                    attachedView!!.showRegisterPhone(baseBean.data.toString())
                }

                override fun onFailed(errorCode: Int, errorMeg: String) {
                }

                override fun onBizError(baseBean: BaseBean) {
                }
            })
    }


    /**
     * Falls back to "0" on failure or business error, so the view receives a flag in all three
     * outcomes; on success the flag is data's string form.
     */
    fun loadRegisterPhoneSetting() {
        val map: MutableMap<String, String> = HashMap()
        map["settingKey"] = "supplySetting.isRegisterPhone"
        ApiClient.post(activity, SupplierUrls.getSettingUrl(), map,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView!!.setRegisterPhone("0")
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.setRegisterPhone("0")
                }

                override fun onSucceed(baseBean: BaseBean) {
                    attachedView!!.setRegisterPhone(baseBean.data.toString())
                }

            })
    }

    /**
     * The caller builds the whole map; the loading indicator shown here is hidden in each of the
     * three outcomes.
     */
    fun submitForm(map: Map<String, String>) {
        attachedView!!.showLoading("正在提交...")
        ApiClient.post(activity, SupplierUrls.supplyRegisterUrl(), map,
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView!!.hideLoading()
                    ConfirmDialog(activity).showDownRightSimple(
                        errorMeg,
                        "确定"
                    )
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.hideLoading()
                    ConfirmDialog(activity).showDownRightSimple(
                        baseBean.msg,
                        "确定"
                    )
                    // A business error shows the same message twice, once in the dialog and once
                    // as a toast.
                    ToastUtil.show(baseBean.msg)
                }

                override fun onSucceed(data: BaseBean) {
                    attachedView!!.hideLoading()
                    attachedView!!.onSubmitSuccess()
                }
            })
    }

    /**
     * The server's data is passed to onImageUploaded as the URL together with the original
     * imagePath, not the compressed file's path.
     */
    fun uploadFile(file: File, imagePath: String, type: Int) {
        attachedView!!.showLoading("正在上传...")
        ApiClient.upload(activity, file, type.toString(),
            object : ApiObserver() {
                override fun onFailed(errorCode: Int, errorMeg: String) {
                    attachedView!!.hideLoading()
                    ToastUtil.showError(errorMeg)
                }

                override fun onBizError(baseBean: BaseBean) {
                    attachedView!!.hideLoading()
                    ToastUtil.show(baseBean.msg)
                }

                override fun onSucceed(baseBean: BaseBean) {
                    attachedView!!.hideLoading()
                    attachedView!!.onImageUploaded(baseBean.data.toString(), imagePath)
                }
            })
    }
}
