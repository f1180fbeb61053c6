package app.tablayout

interface TabStateListener {
    /**
     * tab state changed
     * @param fromIndex 原来状态的tab index
     * @param toIndex 目标状态的tab index
     */
    fun onTabChanged(fromIndex: Int, toIndex: Int)

    /**
     * 获取tab数量
     */
    val tabCount: Int
}
