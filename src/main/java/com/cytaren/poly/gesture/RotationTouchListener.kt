package com.cytaren.poly.gesture

import android.animation.ValueAnimator
import android.opengl.Matrix
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.cytaren.poly.animation.RotationListener
import com.cytaren.poly.animation.ScaleListener
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Turns touch gestures into rotations and applies them to the registered model transforms.
 */
class RotationTouchListener : View.OnTouchListener {

	/**
	 * This class is for holding a single modified matrix which the current listener helps create from a rotation animation
	 */
	class ModelTransform(private val listener: RotationListener) {

		/** The initial model orientation  */
		private val model = FloatArray(16)

		/** Whether the current rotation has been saved into the base matrix  */
		private var committed: Boolean = false

		/** Stores the rotation of the model matrix, save for rotations applied through other means  */
		private val baseMatrix = FloatArray(16)

		/** The perspective projection matrix  */
		private val projection = FloatArray(16)

		/** The rotation of the model matrix  */
		private val currentRotation = FloatArray(16)

		/** The combined matrix of modelView and projection  */
		private val combined = FloatArray(16)

		/** Temporary matrix for applying rotation to the new rotation  */
		private val tempRotation = FloatArray(16)

		/** Temporary matrix for applying temporary rotation to the new model  */
		private val tempMatrix = FloatArray(16)

		/** This is set true when the combined matrix has to be recalculated.  */
		private var dirty = true

		/** Scale listener, never assigned here  */
		private var shape: ScaleListener? = null

		/** Pending angle, cleared on every rotation  */
		private var pendingAngle: Float? = null

		private fun vectorLength(x: Float, y: Float, z: Float): Double {
			return sqrt((x * x + y * y + z * z).toDouble())
		}

		// cos(theta) = (a dot b) / (|a| * |b|)
		private fun angleBetween(m1: Float, m2: Float, m3: Float, n1: Float, n2: Float, n3: Float): Float {
			// Returns degrees, since 57.29578 is 180/π. Perpendicular vectors give acos(0) = π/2,
			// which is 90. A zero-length vector makes the quotient NaN.
			return (acos((m1 * n1 + m2 * n2 + m3 * n3).toDouble() / (vectorLength(m1, m2, m3) * vectorLength(n1, n2, n3))) * 57.29578f.toDouble()).toFloat()
		}

		/**
		 * Slots 0–2 hold the cross product of edges p0→p1 and p0→p2, and slot 3 holds the angle
		 * between those edges in degrees. Example: p0 = origin, p1 = (1,0,0), p2 = (0,1,0) gives
		 * (0, 0, 1, 90).
		 */
		private fun planeNormal(x0: Float, y0: Float, z0: Float, x1: Float, y1: Float, z1: Float, x2: Float, y2: Float, z2: Float): FloatArray {
			val xd0 = x1 - x0
			val yd0 = y1 - y0
			val zd0 = z1 - z0
			val xd1 = x2 - x0
			val yd1 = y2 - y0
			val zd1 = z2 - z0
			val a = yd0 * zd1 - zd0 * yd1
			val b = zd0 * xd1 - xd0 * zd1
			val c = xd0 * yd1 - yd0 * xd1
			val angle = angleBetween(xd0, yd0, zd0, xd1, yd1, zd1)
			return floatArrayOf(a, b, c, angle)
		}

		/**
		 * Rotates the model by the given values
		 */
		fun rotate(deltaAngle: Float, x: Float, y: Float, z: Float, commit: Boolean) {
			// Calculate the new rotation
			Matrix.setRotateM(tempRotation, 0, deltaAngle, x, y, z)
			// Apply base rotation from committed rotations
			Matrix.multiplyMM(currentRotation, 0, tempRotation, 0, baseMatrix, 0)
			// Committing folds this step into baseMatrix so the next delta builds on it. Without a
			// commit, the next call starts again from baseMatrix and replaces this step.
			if (commit) {
				System.arraycopy(currentRotation, 0, baseMatrix, 0, 16)
				committed = true
			} else
				committed = false
			// Apply to projection
			Matrix.multiplyMM(combined, 0, projection, 0, currentRotation, 0)
			// combined was just rebuilt, so getCombined need not recompute it.
			dirty = false
			pendingAngle = null
			listener.onRotate(combined, 0.0)
		}

		/**
		 * @return the combined ModelView rotation and projection matrix
		 */
		fun getCombined(): FloatArray {
			// Only getProjection and randomize set dirty.
			if (dirty) {
				Matrix.multiplyMM(combined, 0, projection, 0, currentRotation, 0)
				dirty = false
			}
			// This is the internal array, so callers see later rotations through it.
			return combined
		}

		/**
		 * Transforms a single vector point by the given matrix<br></br>
		 * @param src the source vector, 4th position optional
		 * @return an array containing the source coordinates, the transformed points, and the slope of the line between them
		 */
		fun projectVector(src: FloatArray, m: FloatArray): FloatArray? {
			// multiplyMV reads four elements of src, so callers pass w = 1 as the fourth.
			val projected = FloatArray(4)
			Matrix.multiplyMV(projected, 0, m, 0, src, 0)
			// Get the line of vector to determine plane normals
			val slope = FloatArray(3)
			for (i in slope.indices)
				slope[i] = projected[i] - src[i]
			// Check if we have a line instead
			return if (slope[0] != 0.0f || slope[1] != 0.0f || slope[2] != 0.0f)
				floatArrayOf(src[0], src[1], src[2], projected[0], projected[1], projected[2], slope[0], slope[1], slope[2])
			else
			// Return null to signify this.
				null
		}

		/**
		 * Save the currently applied rotation to the base matrix so that it can be rotated by a delta
		 */
		fun commit() {
			// This skips the copy when rotate already committed. Both ACTION_UP and a return to
			// one finger call it.
			if (!committed) {
				System.arraycopy(currentRotation, 0, baseMatrix, 0, 16)
				committed = true
			}
		}

		/**
		 * Animates a rotation of the model towards the plane spanned by its transformed axes
		 */
		fun alignToPlane() {
			// This aliases currentRotation, but the axes are read only once, before the animation
			// changes it.
			val rotation = currentRotation
			// Get our axes
			// We start with X, then try Y if x is unavailable.
			// We finish with Z if both above aren't there
			var axis1 = projectVector(floatArrayOf(1.0f, 0.0f, 0.0f, 1.0f), rotation)
			var axis2 = projectVector(floatArrayOf(0.0f, 1.0f, 0.0f, 1.0f), rotation)
			// A missing axis falls back to Z. If two axes stay in place, no plane can be formed
			// and nothing animates.
			if (axis1 == null) {
				axis1 = projectVector(floatArrayOf(0.0f, 0.0f, 1.0f, 1.0f), rotation) ?: return
				if (axis2 == null) return
			} else if (axis2 == null) {
				axis2 = projectVector(floatArrayOf(0.0f, 0.0f, 1.0f, 1.0f), rotation) ?: return
			}

			// Calculate the normal from the two axis slopes
			val a1 = axis1[7] * axis2[8] - axis1[8] * axis2[7]
			val a2 = axis1[8] * axis2[6] - axis1[6] * axis2[8]
			val a3 = axis1[6] * axis2[7] - axis1[7] * axis2[6]

			// Backup position
			val u = (a1 * axis1[0] + a2 * axis1[1] + a3 * axis1[2]) / (a1 * a1 + a2 * a2 + a3 * a3)
			// The plane passes through (a1,a2,a3)·u, the projected X point and the source X point.
			// p[3] is the angle at the first point, in degrees, and becomes the total sweep.
			var p = planeNormal(a1 * u, a2 * u, a3 * u, axis1[3], axis1[4], axis1[5], axis1[0], axis1[1], axis1[2])
			// Collinear points give a zero cross product, so the slope normal serves as the axis
			// instead. The sweep angle p[3] is kept.
			if (p[0] == 0f && p[1] == 0f && p[2] == 0f) {
				p[0] = a1
				p[1] = a2
				p[2] = a3
			}

			// Move to position
			val lastValue = Ref.FloatRef()
			lastValue.element = 0f
			// Sweeps from 0 to the angle over 400 ms, decelerating with factor 2.
			val animator = ValueAnimator.ofFloat(0f, p[3])
			animator.addUpdateListener(RotationAnimatorListener(this, lastValue, p))
			animator.interpolator = DecelerateInterpolator(2f)
			animator.duration = 400
			animator.start()
		}

		/**
		 * Retrieves a mutable matrix for the model projection<br></br>
		 * Getting this marks the projection dirty, so the combined matrix will be recalculated during retrieval
		 */
		fun getProjection(): FloatArray {
			// The caller may write into the returned array, so dirty makes the next getCombined
			// rebuild combined.
			dirty = true
			return projection
		}

		init {
			// Set all the matrices to identity
			Matrix.setIdentityM(model, 0)
			// projection is only set here; randomize reads it but never resets it.
			Matrix.setIdentityM(projection, 0)
			Matrix.setIdentityM(baseMatrix, 0)
			Matrix.setIdentityM(currentRotation, 0)
			// Apply initial random model position
			randomize()
		}

		/**
		 * Produces a random polyhedron orientation
		 */
		fun randomize() {
			// Set the dirty bit
			dirty = true
			// Reset our matrices
			Matrix.setIdentityM(model, 0)
			Matrix.setIdentityM(currentRotation, 0)
			// Apply Randomizer
			// Seed the random values with the system time
			val seed = System.currentTimeMillis()
			// r1–r3 lie in [0,1). Z turns 90–270°, X 45–135° and Y 45–135°; for example r3 = 0.5
			// gives 180°.
			val r1 = Random(seed / 1).nextFloat()
			val r2 = Random(seed / 2).nextFloat()
			val r3 = Random(seed / 3).nextFloat()

			// Compute a "random" model matrix based on current time
			Matrix.setRotateM(tempRotation, 0, r3 * 180 + 90, 0.0f, 0.0f, 1.0f)
			// multiplyMM output must not overlap its inputs, hence tempMatrix. Each step
			// pre-multiplies, so the Y turn is applied last.
			Matrix.multiplyMM(tempMatrix, 0, tempRotation, 0, model, 0)
			System.arraycopy(tempMatrix, 0, model, 0, 16)

			Matrix.setRotateM(tempRotation, 0, r1 * 90 + 45, 1.0f, 0.0f, 0.0f)
			Matrix.multiplyMM(tempMatrix, 0, tempRotation, 0, model, 0)
			System.arraycopy(tempMatrix, 0, model, 0, 16)

			Matrix.setRotateM(tempRotation, 0, r2 * 90 + 45, 0.0f, 1.0f, 0.0f)
			Matrix.multiplyMM(tempMatrix, 0, tempRotation, 0, model, 0)
			System.arraycopy(tempMatrix, 0, model, 0, 16)

			// Set the model matrix of our model
			System.arraycopy(model, 0, baseMatrix, 0, 16)
			// Set the current rotation too
			System.arraycopy(model, 0, currentRotation, 0, 16)
			// Compute the MVP
			Matrix.multiplyMM(combined, 0, projection, 0, model, 0)
		}
	}

	/** Listener for when the user interacts with the screen  */
	private val listeners = HashSet<ModelTransform>()

	/** Whether the current motion is a press to the screen  */
	private var touching: Boolean = false

	/**
	 * Last finger position for one-finger drags; deltas are taken per move event.
	 */
	private var lastX: Float = 0f
	private var lastY: Float = 0f

	/** The initial position of the first finger for multitouch rotation  */
	private var startX: Float = 0f
	/** The initial position of the first finger for multitouch rotation  */
	private var startY: Float = 0f
	/** The initial angle between the two fingers for multitouch rotation  */
	private var startAngle: Double = 0.0

	private fun vectorLength(x: Float, y: Float, z: Float): Float {
		return sqrt((x * x + y * y + z * z).toDouble()).toFloat()
	}

	/**
	 * Notifies listeners that the rotation has changed
	 */
	private fun notifyRotation(halfWidth: Float, lastDeltaX: Float, lastDeltaY: Float, deltaAngle: Float, commit: Boolean) {
		// With no movement, rotate would get a zero-length axis.
		if (lastDeltaX == 0.0f && lastDeltaY == 0.0f && deltaAngle == 0.0f)
			return
		// The angle equals the arc length divided by half the width, in radians, then converted to
		// degrees. Example: halfWidth = 540 and a 54 px drag give 0.1 rad, about 5.73°.
		val angle = 57.29578f * (vectorLength(lastDeltaX, lastDeltaY, deltaAngle) / halfWidth)
		for (transform in listeners) {
			transform.rotate(angle, lastDeltaX, lastDeltaY, deltaAngle, commit)
		}
	}

	/**
	 * Adds a listener for rotation
	 */
	fun addListener(instance: ModelTransform) {
		// HashSet: adding the same transform twice has no effect.
		listeners.add(instance)
	}

	/**
	 * Every event on a non-null view is consumed, including a null event.
	 */
	override fun onTouch(v: View?, event: MotionEvent?): Boolean {
		if (v != null) {
			// Calculate the radius in which we have to operate
			val halfWidth = v.width / 2.0f
			if (event == null) return true
			// Handle different actions
			when (event.action) {
				MotionEvent.ACTION_DOWN -> {
					// We're interacting
					touching = true
					// Save the location of the last touch
					lastX = event.x
					lastY = event.y
				}
				MotionEvent.ACTION_UP -> {
					// Commit all the rotation actions.
					for (query in listeners)
						query.commit()
				}
				MotionEvent.ACTION_MOVE -> {
					// This action can be a drag or a manual rotation action
					// First we must get the number of fingers on the screen
					val deltaX: Float
					val deltaY: Float
					val deltaAngle: Float
					var commit = false

					// touching is still true from ACTION_DOWN, so the first two-finger move
					// captures the start point and angle. Setting it false marks the gesture as
					// multitouch.
					if (event.pointerCount > 1) {
						// Disable continuous rotation
						if (touching) {
							touching = false
							// Save the locations of touch at the beginning
							startX = event.getX(0)
							startY = event.getY(0)
							// y is negated because screen y grows downward, making a
							// counterclockwise twist positive.
							startAngle = atan2(-(event.getY(1) - startY).toDouble(), (event.getX(1) - startX).toDouble())
						}
						// Since we have 2 or more fingers on the screen, we can get our x, y, and angle changes
						// We will also use fingers 1 and 2 to calculate rotation if more than two fingers exist
						deltaX = event.getX(0) - startX
						deltaY = event.getY(0) - startY
						// The twist and the deltas are measured from the start, not the last
						// frame. commit stays false, so each frame replaces the previous one from
						// baseMatrix.
						var angle = atan2(-(event.getY(1) - event.getY(0)).toDouble(), (event.getX(1) - event.getX(0)).toDouble()) - startAngle
						if (angle > PI) {
							angle -= 2 * PI
						} else if (angle < -PI) {
							angle += 2 * PI
						}
						// Multiplying by halfWidth cancels notifyRotation's divide. Example: 0.5 rad
						// × 540 = 270, and 270 / 540 = 0.5.
						deltaAngle = angle.toFloat() * halfWidth
					} else {
						// Handle continuous rotation
						if (!touching) {
							touching = true
							// Reset latest locations of touch for rotation dragging
							lastX = event.x
							lastY = event.y
							// Commit all the rotation actions.
							for (query in listeners)
								query.commit()
							return true
						}
						// Since we only have one finger for touch, we will handle it as a rotation
						deltaX = event.x - lastX
						deltaY = event.y - lastY
						// Save coordinates for next frame
						lastX = event.x
						lastY = event.y
						deltaAngle = 0.0f
						commit = true

					}
					// We now have our changes in direction and speed. Notify listeners
					// A vertical drag rotates around the X axis, a horizontal drag around the Y axis
					notifyRotation(halfWidth, deltaY, deltaX, deltaAngle, commit)
				}
			}
			return true
		}
		return false
	}

}
