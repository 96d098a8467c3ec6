/*
 * Each frame applies only the change since the last animated value, saved, so the steps add up to
 * the final value. E.g. values 0, 10 and 25 apply 10, then 15.
 */
package com.cytaren.poly.gesture

import android.animation.ValueAnimator
import kotlin.jvm.internal.Ref

internal class RotateUpdateListener(
    private val helper: GestureRotateHelper,
    private val lastValue: Ref.FloatRef,
    private val axis: FloatArray
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        val delta = value - lastValue.element
        helper.applyRotation(delta, axis[0], axis[1], axis[2], true)
        lastValue.element = value
    }
}
