/*
 * A button that morphs into a spinning ring while a login runs and back into a button afterwards.
 * mBtnAinim disables it, clears the text and narrows the rounded background from full width to a
 * circle of the view's height; when that finishes, startLoading begins an endless arc rotation
 * drawn in onDraw. endAnim stops the spinner, widens the background back to full width and on
 * completion restores the text and re-enables the button. The arc is positioned by arcLeft and
 * arcRight, which only updateExpandBounds sets, so it sits inside the circle only after the expand
 * step has run.
 */
package com.bradavia.bbl.utils.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatButton

import androidx.core.content.ContextCompat

import com.bradavia.bbl.R

open class LoginButton(context: Context, attributeSet: AttributeSet) :
    AppCompatButton(context, attributeSet) {
    private var arcStartAngle = 0f
    private var arcLeft = 0f
    private var arcRight = 0f
    private var loading = false
    private val paint: Paint
    private val background: GradientDrawable
    private var spinAnimator: ValueAnimator? = null
    private fun updateSpinAngle(animation: ValueAnimator) {
        arcStartAngle = animation.animatedValue as Float
        invalidate()
    }

    /**
     * The default text is the label restored when the widening animation ends.
     */
    open fun endAnim(btnText:String = "登  录") {
        val mFinishAnimator = ValueAnimator.ofInt(0, width)
        mFinishAnimator.addUpdateListener { animation: ValueAnimator ->
            updateShrinkBounds(
                animation
            )
        }
        mFinishAnimator.duration = 500
        mFinishAnimator.start()
        mFinishAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                this@LoginButton.setText(btnText)
                this@LoginButton.isEnabled = true
            }
        })
        spinAnimator?.end()
        loading = false
        invalidate()
    }

    private fun updateShrinkBounds(animation: ValueAnimator) {
        val offset = animation.animatedValue as Int
        // Bounds grow symmetrically from the centre: with width 400 an offset of 100 gives left
        // 150 and right 250, and offset 400 restores the full 0 to 400.
        background.setBounds((width - offset) / 2, 0, width - (width - offset) / 2, height)
    }

    private fun updateExpandBounds(animation: ValueAnimator) {
        val offset = animation.animatedValue as Int
        // The offset runs from width down to height, so a 400 by 100 button ends with arcLeft 150
        // and arcRight 250, a 100 px square that the 130 corner radius renders as a circle.
        arcLeft = (width - offset) / 2f
        arcRight = width - (width - offset) / 2f
        background.setBounds(arcLeft.toInt(), 0, arcRight.toInt(), height)
    }


    fun startLoading() {
        loading = true
        // Each call stores a new animator in spinAnimator; endAnim ends whichever one is stored
        // there at that moment.
        spinAnimator = ValueAnimator.ofFloat(0f, 360f)
        spinAnimator?.addUpdateListener { animation: ValueAnimator -> updateSpinAngle(animation) }
        spinAnimator?.interpolator = LinearInterpolator()
        spinAnimator?.repeatCount = ValueAnimator.INFINITE
        spinAnimator?.duration = 500
        spinAnimator?.start()
    }

    open fun mBtnAinim() {
        isEnabled = false
        text = ""
        val mExpandAnimator = ValueAnimator.ofInt(width, height)
        mExpandAnimator.addUpdateListener { animation: ValueAnimator ->
            updateExpandBounds(
                animation
            )
        }
        mExpandAnimator.duration = 400
        mExpandAnimator.start()
        mExpandAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                startLoading()
            }
        })
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (loading) {
            // With a 20 px inset on every side, a 100 px circle gives a 60 by 60 oval, of which
            // 160 degrees is stroked starting at the animated angle.
            val padding = 10 * 2
            val oval = RectF(
                arcLeft + padding, padding.toFloat(), arcRight - padding, (height - padding).toFloat()
            )
            canvas.drawArc(oval, arcStartAngle, 160f, false, paint)
        }
    }

    init {
        paint = Paint()
        paint.setAntiAlias(true)
        paint.setColor(Color.parseColor("#ffffff"))
        paint.setStrokeWidth(7f)
        paint.setStyle(Paint.Style.STROKE)
        background = GradientDrawable()
        val typedValue = TypedValue()
        // The fill color comes from the color resource that the theme's baseTheme attribute points
        // at.
        context.theme.resolveAttribute(R.attr.baseTheme, typedValue, true)
        background.setColor(ContextCompat.getColor(context, typedValue.resourceId))
        background.setCornerRadius(130f)
        setBackground(background)
    }
}
