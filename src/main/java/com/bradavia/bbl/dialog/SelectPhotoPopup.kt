/*
 * Shows a centered chooser with camera, album and cancel entries and passes the path of one picked
 * image to an IPicResult. A camera or album click starts a permission request on activity and then
 * dismisses the popup. Each request shows a reason dialog and a settings dialog through its
 * scopes, and opens MediaPicker once permission is granted. For the album, API 33 (TIRAMISU) and
 * above request READ_MEDIA_IMAGES, and older versions request both external-storage permissions.
 * Every pick handler ignores an empty result and otherwise passes on only the first item's
 * availablePath.
 */
package com.bradavia.bbl.dialog

import android.Manifest
import android.os.Build
import android.view.View
import android.widget.TextView
import app.permission.scope.DeniedScope
import app.permission.scope.RationaleScope
import com.luck.picture.lib.entity.LocalMedia
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.util.XPopupUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.bradavia.bbl.R
import app.common.MediaPicker
import app.permission.PermissionRequester
import toast.ToastUtil
import popup.XPopupHelper

class SelectPhotoPopup(var activity: RxAppCompatActivity) {

    interface IPicResult {
        /**
         * Receives the availablePath of the first LocalMedia in a nonempty pick. It is not called
         * when the pick is empty or permission is refused.
         */
        fun onPicked(bitmapString: String)
    }

    /**
     * Each call builds a new MyCenterPopupView bound to the given IPicResult, so separate shows
     * can report to different receivers. The builder keeps its default dismiss settings.
     */
    fun show(iPicResult: IPicResult) {
        XPopupHelper.Builder(activity)
            .asCustom(MyCenterPopupView(iPicResult))
            .show()
    }

    /**
     * An inner class, so permission requests and MediaPicker both run against the outer activity.
     */
    inner class MyCenterPopupView(var iPicResult: IPicResult) : CenterPopupView(activity) {

        override fun onCreate() {
            val tv_camera = findViewById<TextView>(R.id.tv_camera)
            val tv_album = findViewById<TextView>(R.id.tv_album)
            val tv_cancel = findViewById<TextView>(R.id.tv_cancel)
            tv_camera.setOnClickListener { v: View -> onCameraClick(v) }
            tv_album.setOnClickListener { v: View -> onAlbumClick(v) }
            tv_cancel.setOnClickListener { v: View -> onCancelClick(v) }
        }

        /**
         * The permission request is made through activity, so its rationale, denied and result
         * callbacks do not depend on this view's state after dismiss().
         */
        fun onCameraClick(v: View?) {
            //拍照
            requestCameraPermission()
            dismiss()
        }

        fun onAlbumClick(v: View?) {
            //相册
            requestAlbumPermission()
            // The same order as the camera path: the request is started first, then the popup is
            // dismissed.
            dismiss()
        }

        fun onCancelClick(v: View?) {
            //取消
            dismiss()
        }

        override fun getPopupWidth(): Int {
            // A nonzero popupInfo.maxWidth is used as it is; when it is 0 the width is 60% of
            // XPopupUtils.getAppWidth(context), e.g. 1080 gives 648.
            return if (popupInfo.maxWidth == 0) (XPopupUtils.getAppWidth(context) * 0.6f).toInt() else popupInfo.maxWidth
        }

        override fun getImplLayoutId(): Int {
            return R.layout.popup_select_photo
        }

        //相机权限
        private fun requestCameraPermission() {
            // Only CAMERA is requested. The reason handler, the settings handler and the result
            // handler are all delegated to the private methods below.
            PermissionRequester.init(activity)
                .permissions(Manifest.permission.CAMERA) // 可以设置要申请的其他权限
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList -> showCameraRationale(scope, deniedList) }
                .onForwardToSettings { scope, deniedList -> showCameraDenied(scope, deniedList) }
                .request { granted: Boolean, grantedList, deniedList ->
                    onCameraPermissionResult(granted, grantedList, deniedList)
                }
        }

        private fun showCameraRationale(
            scope: RationaleScope,
            deniedList: List<String>,
        ) {
            // deniedList is passed through unchanged, so the dialog covers exactly the permissions
            // the scope reported.
            scope.showRequestReasonDialog(
                deniedList,
                "示例应用使用拍照时需要获取相机权限",
                "确定",
                "取消"
            )
        }

        private fun showCameraDenied(
            scope: DeniedScope,
            deniedList: List<String>,
        ) {
            scope.showForwardToSettingsDialog(
                deniedList,
                "示例应用使用拍照时需要获取相机权限，请在应用设置中开启相机权限",
                "确定",
                "取消"
            )
        }

        private fun onCameraPermissionResult(
            granted: Boolean,
            grantedList: List<String>,
            deniedList: List<String>,
        ) {
            // Only granted decides the branch; grantedList and deniedList are not read. On grant,
            // MediaPicker gets false as its second argument, while both album paths pass null.
            if (granted) {
                // 权限申请通过
                MediaPicker.selectImages(activity, false,
                    { result ->
                        onCameraPicked(result)
                    })
            } else {
                // 权限申请失败
                ToastUtil.d("您拒绝了权限")
            }
        }

        private fun onCameraPicked(result: ArrayList<LocalMedia>) {
            // An empty list returns without calling iPicResult. Otherwise only the first item is
            // delivered, so if 3 images come back, 2 are dropped.
            if (result.isEmpty()) return
            iPicResult.onPicked(result[0].availablePath)
        }

        //相册权限
        private fun requestAlbumPermission() {
            // API 33 and above use the media-images permission, and lower versions use the storage
            // pair. Each branch has its own handlers, but they behave the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PermissionRequester.init(activity)
                    .permissions(Manifest.permission.READ_MEDIA_IMAGES) // 可以设置要申请的其他权限
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason { scope, deniedList -> showMediaRationale(scope, deniedList) }
                    .onForwardToSettings { scope, deniedList -> showMediaDenied(scope, deniedList) }
                    .request { granted: Boolean, grantedList, deniedList ->
                        onMediaPermissionResult(granted, grantedList, deniedList)
                    }
            } else {
                // Read and write storage are requested in one request, so one rationale dialog,
                // one settings dialog and one result cover both.
                PermissionRequester.init(activity)
                    .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE) // 可以设置要申请的其他权限
                    .explainReasonBeforeRequest()
                    .onExplainRequestReason { scope, deniedList ->
                        showStorageRationale(scope, deniedList)
                    }
                    .onForwardToSettings { scope, deniedList ->
                        showStorageDenied(scope, deniedList)
                    }
                    .request { granted: Boolean, grantedList, deniedList ->
                        onStoragePermissionResult(granted, grantedList, deniedList)
                    }
            }
        }

        private fun showMediaRationale(
            scope: RationaleScope,
            deniedList: List<String>,
        ) {
            scope.showRequestReasonDialog(
                deniedList,
                "示例应用使用相册时需要获取相册媒体权限",
                "确定",
                "取消"
            )
        }

        private fun showMediaDenied(
            scope: DeniedScope,
            deniedList: List<String>,
        ) {
            scope.showForwardToSettingsDialog(
                deniedList,
                "示例应用使用相册时需要获取相册媒体权限，请在应用设置中开启相册媒体权限",
                "确定",
                "取消"
            )
        }

        private fun onMediaPermissionResult(
            granted: Boolean,
            grantedList: List<String>,
            deniedList: List<String>,
        ) {
            // The same as the camera result, except that MediaPicker receives null as its second
            // argument.
            if (granted) {
                // 权限申请通过
                MediaPicker.selectImages(activity, null,
                    { result ->
                        onMediaPicked(result)
                    })
            } else {
                // 权限申请失败
                ToastUtil.d("您拒绝了权限")
            }
        }

        private fun onMediaPicked(result: ArrayList<LocalMedia>) {
            if (result.isEmpty()) return
            // Same rule as onCameraPicked: an empty pick delivers nothing, and a nonempty one
            // delivers only result[0].
            iPicResult.onPicked(result[0].availablePath)
        }

        private fun showStorageRationale(
            scope: RationaleScope,
            deniedList: List<String>,
        ) {
            scope.showRequestReasonDialog(
                deniedList,
                "查看照片需要存储权限",
                "确定",
                "取消"
            )
        }

        private fun showStorageDenied(
            scope: DeniedScope,
            deniedList: List<String>,
        ) {
            scope.showForwardToSettingsDialog(
                deniedList,
                "使用照片需要存储权限，请在应用设置中开启存储权限",
                "确定",
                "取消"
            )
        }

        private fun onStoragePermissionResult(
            granted: Boolean,
            grantedList: List<String>,
            deniedList: List<String>,
        ) {
            // The same as onMediaPermissionResult; only the pick handler it routes to differs.
            if (granted) {
                // 权限申请通过
                MediaPicker.selectImages(activity, null,
                    { result ->
                        onStoragePicked(result)
                    })
            } else {
                // 权限申请失败
                ToastUtil.d("您拒绝了权限")
            }
        }

        private fun onStoragePicked(result: ArrayList<LocalMedia>) {
            if (result.isEmpty()) return
            // An empty pick delivers nothing, and a nonempty one delivers only the first item's
            // path.
            iPicResult.onPicked(result[0].availablePath)
        }
    }
}
