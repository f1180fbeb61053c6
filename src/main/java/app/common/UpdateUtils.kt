/*
 * Shows the app-update dialog through UpdateAppUtils. showUpdateDialog builds a custom-layout
 * UiConfig and a download UpdateConfig, passes both with the URL, title and message to the
 * builder, then calls update. Only failures reach the user, as a toast.
 */
package app.common

import android.content.Context
import com.bradavia.bbl.R
import listener.UpdateDownloadListener
import model.UiConfig
import model.UpdateConfig
import toast.ToastUtil
import update.UpdateAppUtils

object UpdateUtils {

    /**
     * 显示应用版本更新对话框
     *
     * @param context 上下文信息
     * @param url 应用更新的URL地址
     * @param upDateMessage 对话框显示的更新信息
     * @param forceUpdate 是否强制更新应用
     * @param versionName 应用的新版本名称
     */
    fun showUpdateDialog(context: Context, url: String, upDateMessage: String, forceUpdate: Boolean, versionName: String) {
        val updateAppBean = UiConfig()
        updateAppBean!!.uiType = "CUSTOM"
        updateAppBean!!.customLayoutId = R.layout.layout_updatea_app
        val itemInfo = UpdateConfig()
        itemInfo.force = forceUpdate
        itemInfo.checkWifi = true
        itemInfo.isShowNotification = true
        itemInfo.notifyImgRes = R.mipmap.logo
        // If the app's external download directory is unavailable, the save path is empty.
        itemInfo.apkSavePath = context.getExternalFilesDir("download")?.path?:""
        // The file name is dgj followed by the version name, for example dgj2.1.0.
        itemInfo.apkSaveName = "dgj$versionName"
        val update = UpdateAppUtils.getInstance()
            .apkUrl(url)
            .updateTitle(versionName)
            .updateContent(upDateMessage)
            .updateConfig(itemInfo)
            .uiConfig(updateAppBean)
            .setUpdateDownloadListener(UpdateCallback())
        update.update() // 更新
    }

    /**
     * Start, progress and finish are ignored; only onError acts.
     */
    class UpdateCallback : UpdateDownloadListener {
        override fun onStart() { }

        override fun onDownload(progress: Int) {}

        override fun onFinish() { }

        override fun onError(e: Throwable) {
            ToastUtil.d("更新下载失败")
        }
    }
}
