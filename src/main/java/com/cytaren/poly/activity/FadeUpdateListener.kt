/*
 * On each frame, fades the share widget and top bar out while the poly view fades out and grows.
 */
package com.cytaren.poly.activity

import android.animation.ValueAnimator

/**
 * Fades out the share views and fades/scales the poly view during the animation.
 */
internal class FadeUpdateListener(private val activity: PolyActivity) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        // Example: value 0.2 gives alpha 0.5, and from 0.4 on the alpha is 0; at value 1 polyView
        // has alpha 0 and scale 1.2.
        val alpha = if (value < 0.4f) 1.0f - 2.5f * value else 0.0f

        activity.shareWidget.alpha = alpha
        activity.shareTopBar.alpha = alpha
        activity.polyView.alpha = 1.0f - value
        val scale = 1.0f + 0.2f * value
        activity.polyView.scaleX = scale
        activity.polyView.scaleY = scale
    }
}
