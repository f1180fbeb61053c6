package app.sheet2

import com.bradavia.bbl.bean.Sheet

/**
 * 单据列表视图接口
 */
interface SheetListCallback {
    /**
     * 单据数据加载完成
     * @param sheets 筛选后的单据列表
     */
    fun onSheetsLoaded(sheets: List<Sheet>)
}
