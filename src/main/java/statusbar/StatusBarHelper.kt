/*
 * A builder for one activity: darkFont and statusBarColor record the settings, and commit applies
 * them to the window.
 */
package statusbar

import android.app.Activity
import android.view.View
import androidx.core.content.ContextCompat

/** Sets the status bar's colour (a colour resource) and whether its icons are dark, for one activity. */
class StatusBarHelper private constructor(private val activity: Activity) {
    private var darkFont = false
    private var color = 0

    fun darkFont(dark: Boolean) = apply { darkFont = dark }

    fun statusBarColor(color: Int) = apply { this.color = color }

    fun commit() {
        val window = activity.window
        // A colour of 0 means none was set and leaves the bar colour as it is; any other value is
        // read as a resource id.
        if (color != 0) window.statusBarColor = ContextCompat.getColor(activity, color)
        val flags = window.decorView.systemUiVisibility
        // Only the light-status-bar flag is set or cleared; the other flags keep their values.
        window.decorView.systemUiVisibility =
            if (darkFont) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }

    companion object {
        @JvmStatic fun of(activity: Activity) = StatusBarHelper(activity)
    }
}
