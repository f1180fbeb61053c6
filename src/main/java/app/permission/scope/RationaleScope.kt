package app.permission.scope

import com.permissionx.guolindev.request.ExplainScope

/** Explains why permissions are needed before they are asked for (PermissionX's ExplainScope). */
class RationaleScope(private val scope: ExplainScope) {
    fun showRequestReasonDialog(permissions: List<String?>, message: String, positiveText: String, negativeText: String? = null) =
        scope.showRequestReasonDialog(permissions.filterNotNull(), message, positiveText, negativeText)
}
