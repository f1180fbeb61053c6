package app.permission.scope

import com.permissionx.guolindev.request.ForwardScope

/** Sends the user to the app's settings after a permanent denial (PermissionX's ForwardScope). */
class DeniedScope(private val scope: ForwardScope) {
    fun showForwardToSettingsDialog(permissions: List<String?>, message: String, positiveText: String, negativeText: String? = null) =
        scope.showForwardToSettingsDialog(permissions.filterNotNull(), message, positiveText, negativeText)
}
