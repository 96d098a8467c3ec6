/*
 * Base animator listener with empty defaults; the final two-argument start and end callbacks
 * forward to their one-argument versions, so subclasses override only the single-argument methods
 * they need.
 */
package com.cytaren.poly.animation

import android.animation.Animator

open class SimpleAnimatorListener:Animator.AnimatorListener {
    final override fun onAnimationEnd(animation: Animator, isReverse: Boolean) {
        onAnimationEnd(animation)
    }

    override fun onAnimationRepeat(animation: Animator) {}

    final override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
        onAnimationStart(animation)
    }

    override fun onAnimationEnd(animation: Animator) {
        throw NullPointerException()
    }

    override fun onAnimationCancel(animation: Animator) {}

    override fun onAnimationStart(animation: Animator) {}
}
