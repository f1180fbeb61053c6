package app.dialog

/**
 * Receives the result code of the ConfirmDialog button that was tapped.
 */
interface DismissCallback {
    fun onDismiss(code:Int)
}
