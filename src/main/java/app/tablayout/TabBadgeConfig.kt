package app.tablayout

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import com.angcyo.tablayout.h
import com.angcyo.tablayout.i

data class TabBadgeConfig(
    var badgeText: String? = null,
    var badgeGravity: Int = Gravity.CENTER,
    var badgeSolidColor: Int = Color.RED,
    var badgeStrokeColor: Int = Color.TRANSPARENT,
    var badgeStrokeWidth: Int = 0,
    var badgeTextColor: Int = Color.WHITE,
    var badgeTextSize: Float = 12 * h(),
    var badgeCircleRadius: Int = i() * 4,
    var badgeRadius: Int = i() * 10,
    var badgeOffsetX: Int = 0,
    var badgeOffsetY: Int = 0,
    var badgeCircleOffsetX: Int = 0,
    var badgeCircleOffsetY: Int = 0,
    var badgePaddingLeft: Int = i() * 4,
    var badgePaddingRight: Int = i() * 4,
    var badgePaddingTop: Int = 0,
    var badgePaddingBottom: Int = 0,
    var badgeAnchorChildIndex: Int = -1,
    var badgeIgnoreChildPadding: Boolean = true,
    var badgeMinHeight: Int = ViewGroup.LayoutParams.WRAP_CONTENT,
    var badgeMinWidth: Int = ViewGroup.LayoutParams.MATCH_PARENT,
)
