package com.cytaren.poly.activity

import android.animation.ValueAnimator
import android.view.View
import java.util.HashSet

/**
 * Animates fade-out for a collection of views during transition.
 *
 * @param views Views to fade out
 */
internal class FadeOutUpdateListener(
    private val activity: PolyActivity,
    private val views: HashSet<View>
) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Uses the same curve for every view in the set. An empty set changes only the poly view.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        // The views reach alpha 0 at value 0.4. For example, value 0.2 gives alpha 0.5.
        val alpha = if (value < 0.4f) 1.0f - 2.5f * value else 0.0f

        for (view in views) {
            view.alpha = alpha
        }
        activity.polyView.alpha = 1.0f - value
        val scale = 1.0f + 0.2f * value
        activity.polyView.scaleX = scale
        activity.polyView.scaleY = scale
    }
}
