/*
 * Builds a single 300 ms linear alpha animator that fades the view from the constructor's starting
 * alpha, 0 by default, up to fully opaque.
 */
package animation

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.LinearInterpolator

class FadeAnimation(private val alpha: Float = 0f) : AnimatorCreator {
    override fun createAnimators(view: View): Array<Animator> {
        return arrayOf(
            ObjectAnimator.ofFloat(view, "alpha", alpha, 1f)
                .apply {
                    duration = 300
                    interpolator = LinearInterpolator()
                }
        )
    }

    companion object
}
