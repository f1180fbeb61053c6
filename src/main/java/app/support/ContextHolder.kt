/*
 * Holds one process-wide mutable Context, which stays null until some caller assigns it.
 */
package app.support

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object ContextHolder {
    var context: Context? = null
}
