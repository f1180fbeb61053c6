package app.callback

/**
 * Lifecycle listener: onStart, progress updates, then one of finish, error or cancel.
 */
interface Callback {
    fun onStart()
    fun onProgress(num: Int, size: Double, unit: String)
    fun onFinish()
    fun onMessage(msg: String)
    fun onError(msg: String)
    fun onCancel()
}
