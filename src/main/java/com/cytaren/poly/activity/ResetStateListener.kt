/*
 * When an animation ends, hides the lock widget and back view and returns alpha and scale to 1,
 * then swaps views and resets the helper.
 */
package com.cytaren.poly.activity

import android.animation.Animator
import android.view.View
import com.cytaren.poly.animation.SimpleAnimatorListener

class ResetStateListener(private val activity: PolyActivity) : SimpleAnimatorListener() {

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
        // Unlike ShowStateListener, this does not start the helper or post MSG_LOAD_END; it only
        // switches to Completed and relays out.
        activity.mode = PolyActivity.Mode.Completed
        activity.updateLayout()
    }
}
