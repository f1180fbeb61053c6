package callbacks

/**
 * 就绪状态校验
 */
interface BooleanCallback {

    /**
     * 是否已就绪
     */
    fun isReady(): Boolean
}
