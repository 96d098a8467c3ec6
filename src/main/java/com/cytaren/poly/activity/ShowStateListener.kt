/*
 * When an animation ends, hides the lock widget and back view, returns alpha and scale to 1, swaps
 * views, and restarts the helper in Rotate mode.
 */
package com.cytaren.poly.activity

import android.animation.Animator
import android.view.View
import com.cytaren.poly.animation.SimpleAnimatorListener

class ShowStateListener(private val activity: PolyActivity) : SimpleAnimatorListener() {

    override fun onAnimationEnd(animation: Animator) {
        activity.lockWidget.visibility = View.INVISIBLE
        activity.backView.visibility = View.INVISIBLE
        activity.lockWidget.alpha = 1f
        activity.backView.alpha = 1f
        activity.polyView.alpha = 1f
        activity.polyView.scaleX = 1f
        activity.polyView.scaleY = 1f
        activity.swapViews()
        activity.helper.reset()
        activity.mode = PolyActivity.Mode.Rotate
        activity.helper.start()
        // MSG_LOAD_END is posted 2000 ms later, with the same delay used by
        // ConditionalStateListener and PlayStateListener.
        activity.handler.sendEmptyMessageDelayed(PolyActivity.MSG_LOAD_END, 2000)
    }
}
