/*
 * Plays an add-to-cart animation: a copy of a product image is added to a RelativeLayout, flown
 * along a quadratic curve to a target view while shrinking, then removed. startFly builds the path
 * and a ValueAnimator over its length, updateFlyPosition moves the copy on each frame, and
 * CartFlyListener removes it at the end. All positions are measured relative to the layout.
 */
package app.goods.category

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Path
import android.graphics.PathMeasure
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout

object CartFlyAnimator {
    /**
     * Scratch buffer shared by every frame of every flight; getPosTan fills it and the values are
     * read straight away.
     */
    private val position = FloatArray(2)

    private class CartFlyListener(private val layout: RelativeLayout, private val view: ImageView) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationEnd(animation: Animator) {
            layout.removeView(view)
        }
    }

    // Moves the copy along the path and shrinks it as it nears the target
    private fun updateFlyPosition(mPathMeasure: PathMeasure, copyIv: ImageView, animation: ValueAnimator) {
        val v = animation.animatedValue as Float
        mPathMeasure.getPosTan(v, position, null)
        copyIv.translationX = position[0]
        copyIv.translationY = position[1]
        // Scale falls linearly with distance travelled: with a path length of 400, at v = 100 the
        // copy is drawn at 0.75, and it reaches 0 at the target.
        copyIv.scaleX = 1.0f - v / mPathMeasure.length
        copyIv.scaleY = 1.0f - v / mPathMeasure.length
    }

    fun startFly(activity: Activity, iv: ImageView, rl_layout: RelativeLayout, targetView: View) {

        val copyIv = ImageView(activity)
        copyIv.setImageDrawable(iv.drawable)
        val params = RelativeLayout.LayoutParams(iv.width, iv.height)
        rl_layout.addView(copyIv, params)


        val rootLocation = IntArray(2)
        rl_layout.getLocationInWindow(rootLocation)

        val ivLocation = IntArray(2)
        iv.getLocationInWindow(ivLocation)

        val targetLocation = IntArray(2)
        targetView.getLocationInWindow(targetLocation)


        val startX = (ivLocation[0] - rootLocation[0]).toFloat()
        val startY = (ivLocation[1] - rootLocation[1]).toFloat()
        // The end point is shifted a quarter of the image size right and down, so a copy 80 wide
        // aimed at a target at x = 40 ends at x = 60.
        val endX = (targetLocation[0] - rootLocation[0] + iv.width / 4).toFloat()
        val endY = (targetLocation[1] - rootLocation[1] + iv.height / 4).toFloat()


        val path = Path()
        path.moveTo(startX, startY)
        val controlX = (startX + endX) / 2
        val controlY = startY
        path.quadTo(controlX, controlY, endX, endY)
        val mPathMeasure = PathMeasure(path, false)


        val animator = ValueAnimator.ofFloat(0f, mPathMeasure.length)
        animator.duration = 1000
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener { animation -> updateFlyPosition(mPathMeasure, copyIv, animation) }
        animator.start()
        animator.addListener(CartFlyListener(rl_layout, copyIv))
    }
}
