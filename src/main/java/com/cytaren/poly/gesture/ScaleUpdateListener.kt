/*
 * On each frame of the spin-in, grows the scale linearly from startScale to 1 and applies the
 * frame's share of spinAngle about the spin axis, saved, so the turns sum to spinAngle. With
 * startScale 0.2, value 0.5 gives scale 0.6.
 */
package com.cytaren.poly.gesture

import android.animation.ValueAnimator
import android.opengl.Matrix
import kotlin.jvm.internal.Ref

internal class ScaleUpdateListener(
    private val helper: GestureRotateHelper,
    private val lastValue: Ref.FloatRef,
    private val startScale: Float,
    private val savedViewMatrix: FloatArray,
    private val spinAngle: Float,
    private val spinX: Ref.FloatRef,
    private val spinY: Ref.FloatRef,
    private val spinZ: Ref.FloatRef
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val value = animation.animatedValue as Float
        val delta = value - lastValue.element
        val scale = startScale + (1 - startScale) * value
        // Scaling from the saved copy rather than the current matrix keeps scales from
        // compounding.
        Matrix.scaleM(helper.viewMatrix, 0, savedViewMatrix, 0, scale, scale, scale)
        helper.applyRotation(delta * spinAngle, spinX.element, spinY.element, spinZ.element, true)
        lastValue.element = value
    }
}
