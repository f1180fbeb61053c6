/*
 * Fun interface, so a lambda can serve as ConfirmDialog's result-code callback.
 */
package app.dialog

fun interface DismissCallback {
    fun onDismiss(code:Int)
}
