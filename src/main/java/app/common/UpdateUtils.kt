package app.common

import android.content.Context
import com.bradavia.bbl.R
import callbacks.d_2
import ig.a_2
import ig.b_2
import j5.g_2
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
        val updateAppBean = a_2()
        updateAppBean!!.v("CUSTOM")
        updateAppBean!!.u(R.layout.layout_updatea_app)
        val itemInfo = b_2()
        itemInfo.r(forceUpdate)
        itemInfo.o(true)
        itemInfo.t(true)
        itemInfo.s(R.mipmap.logo)
        // getExternalFilesDir can return null when external storage is unavailable; an empty path
        // is passed then.
        itemInfo.q(context.getExternalFilesDir("download")?.path?:"")
        itemInfo.p("dgj$versionName")
        val update = UpdateAppUtils.c()
            .a(url)
            .o(versionName)
            .n(upDateMessage)
            .m(itemInfo)
            .k(updateAppBean)
            .j(UpdateCallback())
        update.l() // 更新
    }

    class UpdateCallback : d_2 {
        /**
         * Only errors are handled; start, progress and finish do nothing.
         */
        override fun onStart() { }

        override fun a(progress: Int) {}

        override fun onFinish() { }

        override fun onError(e: Throwable) {
            g_2.d("更新下载失败")
        }
    }
}
