package callbacks

/**
 * 进度回调
 */
interface ProgressListener {

    /**
     * 进度更新时的回调
     * @param progress 当前进度
     */
    fun onProgress(progress: Int)

    /**
     * 出现异常的状况回调实现
     * @param error 异常原因
     */
    fun onError(error: Throwable?)

    /**
     * 加载完成时的具体实现
     */
    fun onFinish()

    /**
     * 开始加载的具体实现
     */
    fun onStart()
}
