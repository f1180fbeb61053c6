package callbacks

import android.view.View
import item.ItemEvent
import item.ItemInfo

/**
 * 条目视图事件回调接口
 */
interface ViewCallback {

    /**
     * 条目视图事件回调入口
     * @param view 当前的View实例
     * @param itemInfo 条目信息
     * @param itemEvent 条目事件
     */
    fun onViewAction(view: View?, itemInfo: ItemInfo?, itemEvent: ItemEvent?)
}
