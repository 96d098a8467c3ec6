/*
 * Shows the poly and share views at the start of an animation and clears the animating flag when
 * it ends.
 */
package com.cytaren.poly.activity

import android.animation.Animator
import android.view.View
import com.cytaren.poly.animation.SimpleAnimatorListener

class ShowViewsListener(private val activity: PolyActivity) : SimpleAnimatorListener() {

    override fun onAnimationStart(animation: Animator) {
        activity.polyView.visibility = View.VISIBLE
        activity.shareWidget.visibility = View.VISIBLE
        activity.shareTopBar.visibility = View.VISIBLE
        // Alpha 0 and scale 1.2 match what FadeUpdateListener sets when its animated value is 1.
        activity.polyView.alpha = 0f
        activity.polyView.scaleX = 1.2f
        activity.polyView.scaleY = 1.2f
        activity.helper.reset()
        activity.helper.refresh()
    }

    override fun onAnimationEnd(animation: Animator) {
        activity.animating = false
    }
}
