package ui

import android.view.animation.Animation
import android.view.animation.TranslateAnimation

/** Animations for lists that appear. */
object ListAnimations {
    /** Slides in from the left to its place while it becomes visible. */
    @JvmStatic fun moveToRightVisible(): Animation =
        TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f).apply { duration = 300 }
}
