/*
 * When an animation ends, returns the share views and the poly view to their resting visibility,
 * alpha and scale, swaps views, and restarts the helper in a mode chosen by forceShow or the
 * subscription check.
 */
package com.cytaren.poly.activity

import android.animation.Animator
import android.view.View
import com.cytaren.poly.animation.SimpleAnimatorListener
import com.cytaren.poly.billing.PurchaseManager

class ConditionalStateListener(
    private val activity: PolyActivity,
    private val forceShow: Boolean
) : SimpleAnimatorListener() {

    override fun onAnimationEnd(animation: Animator) {
        activity.shareWidget.visibility = View.INVISIBLE
        activity.shareTopBar.visibility = View.INVISIBLE
        // Alpha and scale go back to 1 because FadeUpdateListener leaves these views faded and the
        // poly view enlarged.
        activity.shareWidget.alpha = 1f
        activity.shareTopBar.alpha = 1f
        activity.polyView.alpha = 1f
        activity.polyView.scaleX = 1f
        activity.polyView.scaleY = 1f
        activity.swapViews()
        activity.polyView.visibility = View.VISIBLE
        activity.helper.reset()
        val newState: Int
        // forceShow or a subscribed user reveals mode3dView and picks Rotate; otherwise mode3dView
        // keeps its current visibility and the mode becomes Free.
        if (forceShow || PurchaseManager.isSubscribeUser()) {
            activity.mode3dView.visibility = View.VISIBLE
            activity.helper.refresh()
            newState = PolyActivity.Mode.Rotate
        } else {
            activity.helper.refresh()
            newState = PolyActivity.Mode.Free
        }
        activity.mode = newState
        activity.helper.start()
        activity.handler.sendEmptyMessageDelayed(PolyActivity.MSG_LOAD_END, 2000)
    }
}
