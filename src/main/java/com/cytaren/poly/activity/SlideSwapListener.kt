/*
 * Swaps two poly views with a horizontal slide: the incoming view is shown at the offset when the
 * slide starts, and the outgoing view is hidden and moved back to 0 when it ends.
 */
package com.cytaren.poly.activity

import android.animation.Animator
import android.view.View
import com.cytaren.poly.animation.SimpleAnimatorListener
import com.cytaren.poly.view.PolyView

class SlideSwapListener(
    private val activity: PolyActivity,
    private val hiddenView: PolyView,
    private val shownView: PolyView,
    private val offset: Float
) : SimpleAnimatorListener() {

    override fun onAnimationStart(animation: Animator) {
        shownView.visibility = View.VISIBLE
        shownView.translationX = offset
    }

    override fun onAnimationEnd(animation: Animator) {
        hiddenView.visibility = View.INVISIBLE
        hiddenView.translationX = 0f
        // MSG_POLY_TOP_GONE is delayed by EXCHANGE_ANIMATION_DURATION, and animating is cleared
        // only after the outgoing view is reset.
        activity.handler.sendEmptyMessageDelayed(PolyActivity.MSG_POLY_TOP_GONE, PolyActivity.EXCHANGE_ANIMATION_DURATION)
        activity.animating = false
    }
}
