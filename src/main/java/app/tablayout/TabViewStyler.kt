/*
 * Blends a start and end value by percent and applies the result to a tab view. All methods are
 * open for overriding. applyViewColor goes through setViewColor, which tints the view's drawable.
 */
package app.tablayout

import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.angcyo.tablayout.evaluateColor
import com.angcyo.tablayout.tintDrawableColor

/**
 * 默认的TabView样式处理器
 *
 */
open class TabViewStyler {

    open fun applyTextColor(itemView: View?, startColor: Int, endColor: Int, percent: Float) {
        // Views that are not a TextView are left unchanged.
        val textView = itemView as? TextView
        textView?.setTextColor(evaluateColor(percent, startColor, endColor))
    }

    open fun applyViewColor(itemView: View?, startColor: Int, endColor: Int, percent: Float) {
        setViewColor(itemView, evaluateColor(percent, startColor, endColor))
    }

    open fun applyScale(itemView: View?, startScale: Float, endScale: Float, percent: Float) {
        itemView?.let {
            // The blend is linear and not clamped: start 1.0, end 1.2 and percent 0.5 give 1.1.
            val scale = startScale + (endScale - startScale) * percent
            it.scaleX = scale
            it.scaleY = scale
        }
    }

    open fun applyTextSize(textView: TextView?, startSize: Float, endSize: Float, percent: Float) {
        textView?.let {
            val size = startSize + (endSize - startSize) * percent
            // The size is set in pixels.
            it.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        }
    }

    open fun setViewColor(itemView: View?, color: Int) {
        itemView?.tintDrawableColor(color)
    }

}
