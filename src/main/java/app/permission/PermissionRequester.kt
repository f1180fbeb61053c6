/*
 * Entry point for permission requests: each companion factory wraps the activity, and
 * permissions(...) hands the names to PermissionRequestBuilder for the request that callers chain
 * callbacks onto.
 */
package app.permission

import androidx.fragment.app.FragmentActivity
import app.request.PermissionRequest

/**
 * Where a permission request starts: PermissionRequester.init(activity).permissions(...) gives a
 * PermissionRequest built by PermissionRequestBuilder, which PermissionX carries out.
 */
class PermissionRequester private constructor(private val activity: FragmentActivity) {

    fun permissions(vararg permissions: String): PermissionRequest =
        PermissionRequestBuilder(activity).buildRequestFromArray(*permissions)

    fun permission(vararg permissions: String): PermissionRequest = permissions(*permissions)

    /**
     * of, with and create all return the same as init: a new requester for the activity on each
     * call.
     */
    companion object {
        @JvmStatic fun init(activity: FragmentActivity) = PermissionRequester(activity)
        @JvmStatic fun of(activity: FragmentActivity) = init(activity)
        @JvmStatic fun with(activity: FragmentActivity) = init(activity)
        @JvmStatic fun create(activity: FragmentActivity) = init(activity)
    }
}
