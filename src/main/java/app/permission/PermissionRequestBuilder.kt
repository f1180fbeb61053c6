/*
 * Splits requested permissions into normal runtime ones and the special ones listed by
 * SpecialPermissions, then wraps both sets in a PermissionRequest with the host activity or
 * fragment. Depending on the device SDK and the app's target SDK, background location and
 * notifications can move from the special set to the normal set. Both groups are sets, so
 * duplicate names in the input collapse to one entry.
 */
package app.permission

import android.Manifest
import android.os.Build
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.request.PermissionRequest
import app.special.SpecialPermissions

class PermissionRequestBuilder(activity: FragmentActivity) {

    private var activity: FragmentActivity? = activity

    private var fragment: Fragment? = null

    fun buildRequest(permissions: List<String>): PermissionRequest {
        val notSpecialPermissions = mutableSetOf<String>()
        val specialPermissions = mutableSetOf<String>()
        val sdkVersion = Build.VERSION.SDK_INT
        // The target SDK comes from the activity's application info. The fragment's context is
        // used only when activity is null.
        val targetVersion =
            activity?.applicationInfo?.targetSdkVersion ?: fragment!!.requireContext().applicationInfo.targetSdkVersion

        permissions.forEach {
            if (SpecialPermissions.allSpecialPermissions().contains(it)) {
                specialPermissions.add(it)
            } else {
                notSpecialPermissions.add(it)
            }
        }

        // 安卓 10，或安卓 11 且 targetSdk 低于 30 时，后台定位权限按普通权限申请
        if (specialPermissions.contains(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // For example, a device on API 30 with targetSdk 29 moves it to the normal set, while
            // API 30 with targetSdk 30 keeps it special.
            if (sdkVersion == Build.VERSION_CODES.Q || (sdkVersion == Build.VERSION_CODES.R && targetVersion < Build.VERSION_CODES.R)) {
                specialPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                notSpecialPermissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }

        // 安卓 13 及以上且 targetSdk 不低于 33 时，通知权限 POST_NOTIFICATIONS 按普通权限申请
        if (specialPermissions.contains(Manifest.permission.POST_NOTIFICATIONS) &&
            sdkVersion >= Build.VERSION_CODES.TIRAMISU && targetVersion >= Build.VERSION_CODES.TIRAMISU
        ) {
            specialPermissions.remove(Manifest.permission.POST_NOTIFICATIONS)
            notSpecialPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }

        return PermissionRequest(activity, fragment, notSpecialPermissions, specialPermissions)
    }


    /**
     * Vararg convenience that gives the same result as buildRequest on the same names in order.
     */
    fun buildRequestFromArray(vararg permissions: String): PermissionRequest {
        return buildRequest(permissions.asList())
    }

}
