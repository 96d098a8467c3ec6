package com.cytaren.poly.activity

import android.animation.Animator
import android.view.View
import com.cytaren.poly.animation.SimpleAnimatorListener

/**
 * Resets the share views and shows the poly view together with the 3D mode view.
 */
class PlayStateListener(private val activity: PolyActivity) : SimpleAnimatorListener() {

    /**
     * helperBackup is refreshed first. Unlike ConditionalStateListener, this does not swap views
     * and always shows mode3dView, so mode is always Rotate.
     */
    override fun onAnimationEnd(animation: Animator) {
        activity.helperBackup.refresh()
        activity.shareWidget.visibility = View.INVISIBLE
        activity.shareTopBar.visibility = View.INVISIBLE
        activity.shareWidget.alpha = 1f
        activity.shareTopBar.alpha = 1f
        activity.polyView.alpha = 1f
        activity.polyView.scaleX = 1f
        activity.polyView.scaleY = 1f
        activity.polyView.visibility = View.VISIBLE
        activity.helper.reset()
        activity.mode3dView.visibility = View.VISIBLE
        activity.helper.refresh()
        activity.mode = PolyActivity.Mode.Rotate
        activity.helper.start()
        activity.handler.sendEmptyMessageDelayed(PolyActivity.MSG_LOAD_END, 2000)
    }
}
