/*
 * When an animation ends, clears the helper's start angle so getAngle reads rotationMatrix again.
 */
package com.cytaren.poly.gesture

import android.animation.Animator
import com.cytaren.poly.animation.SimpleAnimatorListener

class AnimationEndListener internal constructor(private val helper: GestureRotateHelper) : SimpleAnimatorListener() {
    override fun onAnimationEnd(animation: Animator) {
        helper.setStartAngle(null)
    }
}
