/*
 * Presenter bound to an activity that fetches a salesman's name and phone into public fields. It
 * also saves a JPEG snapshot of a view into the app's pictures directory and the media gallery.
 * loadUserInfo is asynchronous, so name and phone stay empty until the success callback runs.
 * Failed requests and business errors leave them unchanged.
 */
package userinfo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.api.BaseBean

import app.base.BasePresenter
import app.net.ApiClient
import app.net.ApiObserver
import app.net.SupplierUrls

import toast.ToastUtil

import java.io.File
import java.io.FileOutputStream

import org.json.JSONException
import org.json.JSONObject

class UserInfoScreen(var activity: RxAppCompatActivity):BasePresenter<Any>() {
    var name = ""
    var phone = ""

    fun loadUserInfo() {
        val supplierUrls = SupplierUrls
        val params = supplierUrls.getCommonParams()
        val url = supplierUrls.findSalesManInfoUrl()
        ApiClient.post(activity, url, params, object : ApiObserver() {
            override fun onSucceed(baseBean: BaseBean) {
                try {
                    // The data payload is reserialized with Gson and reparsed as a JSONObject. A
                    // missing key throws JSONException, so if name parses but phone does not, only
                    // name is updated.
                    val jsonObject = JSONObject(ApiClient.gson.toJson(baseBean.data))
                    name = jsonObject.getString("name")
                    phone = jsonObject.getString("phone")
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            override fun onFailed(i: Int, errorMeg: String) {

            }

            override fun onBizError(baseBean: BaseBean) {

            }
        })
    }

    fun saveViewSnapshot(view: View) {
        // 创建一个和View一样大小的Bitmap
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)

        // 将View绘制到Bitmap上
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        // 保存Bitmap到文件系统（例如SD卡）
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // Every call writes the same file name, replacing the previous snapshot.
        val imageFile = File(storageDir, "view_snapshot.jpg")

        try {
            // 保存为JPEG格式
            val fos = FileOutputStream(imageFile)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)
            fos.close()

            // 保存到相册
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), imageFile.getAbsolutePath(), "view_snapshot.jpg", null)
            activity.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imageFile.getAbsolutePath())))
            // 通知用户
            ToastUtil.show("图片已保存到相册")
        } catch (e: Exception) {
            // A failure in writing, gallery insertion or the broadcast ends up here and shows the
            // failure toast instead of the success one.
            e.printStackTrace()
            ToastUtil.show("保存失败")
        }
    }
}
