/*
 * Supplies a fixed set of permission names that callers treat apart from ordinary runtime
 * requests.
 */
package app.special

import android.Manifest

/** Permissions that are not granted through the ordinary runtime request. */
object SpecialPermissions {
    /**
     * A new read-only set on each call, iterated in the order written here.
     */
    @JvmStatic fun allSpecialPermissions(): Set<String> = setOf(
        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        Manifest.permission.SYSTEM_ALERT_WINDOW,
        Manifest.permission.WRITE_SETTINGS,
        Manifest.permission.MANAGE_EXTERNAL_STORAGE,
        Manifest.permission.REQUEST_INSTALL_PACKAGES,
        Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.BODY_SENSORS_BACKGROUND
    )
}
