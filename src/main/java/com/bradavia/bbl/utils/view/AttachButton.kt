/*
 * A draggable view that follows the finger inside its parent and, after a drag, bounces to the
 * nearer side edge. ACTION_DOWN snapshots the parent's size and window top into fields,
 * ACTION_MOVE moves the view by the finger's raw delta clamped to those bounds, and ACTION_UP
 * animates x to 0 or to the right edge. Whether a gesture counts as a drag decides the return
 * value: drags are consumed, anything else goes to View.onTouchEvent so ordinary clicks still
 * fire.
 */
package com.bradavia.bbl.utils.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.BounceInterpolator
import kotlin.math.sqrt

class AttachButton : View {
    private var lastX = 0f
    private var lastY = 0f
    /**
     * Set on the first move of at least 2 px and kept until the next ACTION_DOWN; it decides both
     * the snap on release and the return value of onTouchEvent.
     */
    private var dragging = false

    // 父布局的宽高，用来判断是否越界。
    private var parentWidth = 0
    private var parentHeight = 0
    private var parentTop = 0

    // 标识是否需要松开手后自动靠边。
    private var snapToEdge = true

    // 标识是否响应触摸事件。
    var touchEnabled = true

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    init {
        // Lets super.onTouchEvent treat a tap that never became a drag as a click.
        isClickable = true
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        super.dispatchTouchEvent(ev)
        // Always reports the event as handled, so this view keeps receiving the rest of a gesture
        // even when the superclass declined it.
        return true
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && touchEnabled) {
            val currentX = event.rawX
            // getRawY 是相对于屏幕的纵坐标。
            val currentY = event.rawY
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // 初始时，手指没有拖动
                    dragging = false
                    lastX = currentX
                    lastY = currentY
                    // 获取父布局的大小
                    val parent = parent
                    if (parent is ViewGroup) {
                        val location = IntArray(2)
                        parent.getLocationInWindow(location)
                        // 父布局的高度并非全屏，所以上边距就非0，这里获取父容器的上边距，是为了在移动子View时，判断子View是否超出父布局的边界。
                        parentTop = location[1]
                        parentHeight = parent.measuredHeight
                        parentWidth = parent.measuredWidth
                    }
                }
                // Moves whose raw point falls outside the parent rectangle are ignored without
                // updating lastX and lastY, so the first move back inside applies the whole
                // distance since the last accepted move.
                MotionEvent.ACTION_MOVE -> {
                    // 左上角为坐标原点。
                    if (0 <= currentX && currentX <= parentWidth && parentTop <= currentY && currentY <= parentHeight + parentTop) {
                        // 计算之前的位置，在加上移动了的距离。
                        var x = currentX - lastX
                        var y = currentY - lastY
                        // 移动的距离大于一定的值，才判定为滑动。
                        if (!dragging) {
                            // A 1 px by 1 px step gives about 1.41 and is not yet a drag; a 2 px
                            // by 0 px step reaches the threshold.
                            val scrollDist = sqrt((x * x + y * y).toDouble())
                            dragging = scrollDist >= 2.0
                        }
                        x += this.x
                        y += this.y
                        // 不超出边界
                        val maxX = parentWidth - this.width.toFloat()
                        val maxY = parentHeight - this.height.toFloat()
                        // With a 1080 px parent and a 100 px wide view maxX is 980, so a computed
                        // x of 1010 becomes 980 and -15 becomes 0.
                        if (x < 0) x = 0f else if (x > maxX) x = maxX
                        if (y < 0) y = 0f else if (y > maxY) y = maxY
                        this.x = x
                        this.y = y
                        lastX = currentX
                        lastY = currentY
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (snapToEdge && dragging) {
                        // 判断是靠左还是靠右进行吸边。
                        val middleX = parentWidth / 2
                        // lastX is a raw screen coordinate compared with half the parent width, so
                        // with a 1080 px parent a release at x 540 or less snaps left.
                        if (lastX <= middleX) {
                            this.animate().setInterpolator(BounceInterpolator()).setDuration(500)
                                .x(0f).start()
                        } else {
                            this.animate().setInterpolator(
                                BounceInterpolator()
                            ).setDuration(500).x(
                                parentWidth - this.width.toFloat()
                            ).start()
                        }
                    }
                }
            }
        }
        // 完成拖动之后，返回true，表示不再接收其他的事件，包括标准的标准的点击事件。
        return if (dragging) {
            dragging
        } else {
            super.onTouchEvent(
                event
            )
        }
    }


}
