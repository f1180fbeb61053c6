/*
 * Holds the settings for drawing a badge on a tab: text, colors, stroke, text size, radii,
 * offsets, padding, anchor child and minimum size. Size defaults are scaled by the library's dp
 * and dpi density factors. As a data class, it offers copy() for making variants of one
 * configuration.
 */
package app.tablayout

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import com.angcyo.tablayout.dp
import com.angcyo.tablayout.dpi

data class TabBadgeConfig(
    var badgeText: String? = null,
    var badgeGravity: Int = Gravity.CENTER,
    var badgeSolidColor: Int = Color.RED,
    var badgeStrokeColor: Int = Color.TRANSPARENT,
    var badgeStrokeWidth: Int = 0,
    var badgeTextColor: Int = Color.WHITE,
    var badgeTextSize: Float = 12 * dp,
    var badgeCircleRadius: Int = dpi * 4,
    var badgeRadius: Int = dpi * 10,
    var badgeOffsetX: Int = 0,
    var badgeOffsetY: Int = 0,
    var badgeCircleOffsetX: Int = 0,
    var badgeCircleOffsetY: Int = 0,
    var badgePaddingLeft: Int = dpi * 4,
    var badgePaddingRight: Int = dpi * 4,
    var badgePaddingTop: Int = 0,
    var badgePaddingBottom: Int = 0,
    var badgeAnchorChildIndex: Int = -1,
    var badgeIgnoreChildPadding: Boolean = true,
    var badgeMinHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    var badgeMinWidth: Int = ViewGroup.LayoutParams.MATCH_PARENT,
)
