/*
 * Tiles the mark text over the whole view, rotated 30 degrees in a faint translucent paint, and
 * redraws whenever the text changes.
 */
package com.bradavia.bbl.utils.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Draws the mark text (the branch number) again and again across the view, slanted and faint,
 * over the screen it lies on.
 */
class WaterMarkView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    /**
     * The JVM setter is renamed so it does not clash with setMarkText, which also accepts null and
     * stores it as empty.
     */
    @set:JvmName("markTextValue")
    var markText: String = ""
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(40, 0, 0, 0)
        textSize = 14 * resources.displayMetrics.scaledDensity
    }

    fun setMarkText(text: String?) {
        markText = text ?: ""
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (markText.isEmpty()) return
        // The spacing is twice the text width plus one pixel. A 50 px mark repeats every 101 px
        // across and every 50.5 px down, and the extra pixel keeps the step above zero.
        val step = paint.measureText(markText) * 2 + 1
        canvas.save()
        canvas.rotate(-30f, width / 2f, height / 2f)
        var y = -height.toFloat()
        while (y < height * 2) {
            var x = -width.toFloat()
            while (x < width * 2) {
                canvas.drawText(markText, x, y, paint)
                x += step
            }
            y += step / 2
        }
        canvas.restore()
    }
}
