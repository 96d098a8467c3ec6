/*
 * Finishes the activity when an animation ends, using a fade-out exit transition; result code
 * 10002 is set only when dismissed is true.
 */
package com.cytaren.poly.activity

import android.animation.Animator
import com.ant.droid.polyart3d.R
import com.cytaren.poly.animation.SimpleAnimatorListener

class FinishActivityListener(private val activity: PolyActivity) : SimpleAnimatorListener() {

    override fun onAnimationEnd(animation: Animator) {
        if (activity.dismissed) {
            activity.setResult(10002)
        }
        activity.finish()
        activity.overridePendingTransition(0, R.anim.fade_out)
    }
}
