/*
 * Moves two poly views together on every frame, keeping the second one offset pixels to the side
 * of the first so the gap stays fixed.
 */
package com.cytaren.poly.activity

import android.animation.ValueAnimator
import com.cytaren.poly.view.PolyView

internal class SlideTranslateListener(
    private val firstView: PolyView,
    private val secondView: PolyView,
    private val offset: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val translate = animation.animatedValue as Float
        firstView.translationX = translate
        secondView.translationX = translate + offset
    }
}
