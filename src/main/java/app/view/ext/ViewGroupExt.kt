package app.view.ext

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * filename: ViewGroupExt
 *
 * description：ViewGroup 视图扩展函数
 *
 */

/**
 * 将布局资源 inflate 为条目 View，以当前 ViewGroup 为父布局但不挂载
 */
fun ViewGroup.getItemView(layoutResId: Int): View {
    // Passing the parent with attachToRoot false applies the parent's layout params to the root
    // view without adding it, so the caller must add the view itself.
    return LayoutInflater.from(context).inflate(layoutResId, this, false)
}
