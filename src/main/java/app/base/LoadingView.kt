package app.base

/**
 * Implemented by views that can show a message and dismiss a loading dialog.
 */
interface LoadingView {
    /**
     * Show a message.
     * @param message - An string representing a message to be shown.
     */
    fun showMessage(message: String)

    /**
     * Hide a loading Dialog.
     */
    fun hideLoading()
}
