package com.cytaren.poly.gesture

import android.animation.ValueAnimator
import kotlin.jvm.internal.Ref

/**
 * Listener to send updates from the animator to the transformation
 */
internal class RotationAnimatorListener(private val target: RotationTouchListener.ModelTransform, private val lastValue: Ref.FloatRef, private val plane: FloatArray) : ValueAnimator.AnimatorUpdateListener {
	/**
	 * animatedValue is cumulative, and each rotate commits onto baseMatrix, so only the difference
	 * since the last frame is applied.
	 */
	override fun onAnimationUpdate(animation: ValueAnimator) {
		val angle = animation.animatedValue as Float
		// Find the difference
		val delta = angle - lastValue.element
		// Rotate by the difference
		target.rotate(delta, plane[0], plane[1], plane[2], true)
		// Store the last value
		lastValue.element = angle
	}
}
