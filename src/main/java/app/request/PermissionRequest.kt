package app.request

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.permission.scope.DeniedScope
import app.permission.scope.RationaleScope
import com.permissionx.guolindev.request.PermissionBuilder

/**
 * A request for ordinary and special permissions, carried out by PermissionX: the rationale and
 * denied callbacks get the app's scopes, and the result callback starts the request.
 */
class PermissionRequest(
    activity: FragmentActivity?, fragment: Fragment?,
    normalPermissions: MutableSet<String>, specialPermissions: MutableSet<String>
) {
    private val builder = PermissionBuilder(activity, fragment, normalPermissions, specialPermissions)

    fun explainReasonBeforeRequest() = apply { builder.explainReasonBeforeRequest() }

    /** The chain's "request()" and "build()" steps: nothing to add before the callbacks. */
    fun request() = this
    fun build() = this

    fun onExplainRequestReason(callback: (RationaleScope, List<String>) -> Unit) = apply {
        builder.onExplainRequestReason { scope, deniedList -> callback(RationaleScope(scope), deniedList) }
    }

    fun onRationale(callback: (RationaleScope, List<String>) -> Unit) = onExplainRequestReason(callback)

    fun onForwardToSettings(callback: (DeniedScope, List<String>) -> Unit) = apply {
        builder.onForwardToSettings { scope, deniedList -> callback(DeniedScope(scope), deniedList) }
    }

    fun onDenied(callback: (DeniedScope, List<String>) -> Unit) = onForwardToSettings(callback)

    fun request(callback: (Boolean, List<String>, List<String>) -> Unit) {
        builder.request { allGranted, grantedList, deniedList -> callback(allGranted, grantedList, deniedList) }
    }

    fun onResult(callback: (Boolean, List<String>, List<String>) -> Unit) = request(callback)

    fun result(callback: (Boolean, List<String>, List<String>) -> Unit) = request(callback)
}
