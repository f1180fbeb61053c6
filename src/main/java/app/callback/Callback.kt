package app.callback

/**
 * The pay screen as its presenter sees it: hideLoading, progress updates, then one of finish, error or cancel.
 */
interface Callback {
    fun hideLoading()
    fun onProgress(num: Int, size: Double, unit: String)
    fun onFinish()
    fun onMessage(msg: String)
    fun onError(msg: String)
    fun onCancel()
}
