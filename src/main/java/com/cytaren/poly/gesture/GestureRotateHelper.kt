/*
 * Turns one-finger drags, two-finger twists and timed animations into a rotation of a 3D model,
 * and reports each new model matrix, angle and progress to the RotationListener and ScaleListener.
 * Each rotation is built as rotationMatrix = delta × savedMatrix, and modelMatrix = viewMatrix ×
 * rotationMatrix. savedMatrix is the committed base: a saved delta accumulates, while an unsaved
 * one is replaced by the next call. One-finger moves save each small step. Two-finger moves are
 * measured from the gesture start and stay unsaved until saveBaseMatrix commits them. start
 * scatters the model and spins it in, and animateReturn undoes the current rotation.
 */
package com.cytaren.poly.gesture

import android.animation.ValueAnimator
import android.opengl.Matrix
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.cytaren.poly.animation.RotationListener
import com.cytaren.poly.animation.ScaleListener
import com.cytaren.poly.util.Logger
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.sqrt
import kotlin.random.Random

class GestureRotateHelper : View.OnTouchListener {
    /**
     * When set, getAngle returns this instead of reading rotationMatrix. animateRandomSpin sets it
     * and AnimationEndListener clears it, so the reported angle stays fixed during the spin-in.
     */
    private var startAngle: Double? = null
    private var cachedProgress: Float? = null

    /**
     * Random starting orientation built by randomizeRotation; identity after reset.
     */
    private val baseMatrix = FloatArray(16)
    /**
     * Committed rotation that applyRotation multiplies each new delta onto.
     */
    private val savedMatrix = FloatArray(16)
    /**
     * Scale applied before the rotation in modelMatrix; it is internal so ScaleUpdateListener can
     * rewrite it each frame.
     */
    internal val viewMatrix = FloatArray(16)
    private val rotationMatrix = FloatArray(16)
    private val modelMatrix = FloatArray(16)

    private val tempRotation = FloatArray(16)
    /**
     * multiplyMM's output must not overlap its inputs, so products go through tempMatrix and are
     * copied back.
     */
    private val tempMatrix = FloatArray(16)
    /**
     * When true, getModelMatrix recomputes modelMatrix before returning it.
     */
    private var dirty = true

    private var transformView: RotationListener? = null
    private var callback: ScaleListener? = null

    /**
     * Pointer position at the previous one-finger move; drag deltas are measured from it.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * True during a one-finger drag. It is cleared when a second finger appears, so the twist
     * anchor is recorded only once.
     */
    private var tracking = false

    /**
     * Anchor of a two-finger gesture: the first pointer's position and the angle of the line to
     * the second pointer when the twist began.
     */
    private var pinchX = 0f
    private var pinchY = 0f
    private var pinchAngle = 0.0
    /**
     * True when savedMatrix already equals rotationMatrix, so saveBaseMatrix skips the copy.
     */
    private var snapshotSaved = false

    init {
        reset()
    }

    private fun vectorLength(x: Float, y: Float, z: Float): Float =
        sqrt(x * x + y * y + z * z)

    private fun magnitude(x: Float, y: Float, z: Float): Double =
        sqrt((x * x + y * y + z * z).toDouble())

    /**
     * Gets the angle from acos of the dot product over both lengths, and 57.29578 converts radians
     * to degrees; e.g. (1,0,0) and (0,1,0) give 90. A zero-length vector makes the cosine NaN.
     */
    private fun angleBetween(
        v1x: Float, v1y: Float, v1z: Float,
        v2x: Float, v2y: Float, v2z: Float
    ): Float {
        val dot = (v1x * v2x + v1y * v2y + v1z * v2z).toDouble()
        val magProduct = magnitude(v1x, v1y, v1z) * magnitude(v2x, v2y, v2z)
        val cosine = dot / magProduct
        val radians = acos(cosine)
        return (radians * 57.29578f).toFloat()
    }

    /**
     * Angle at vertex o between the rays to a and b.
     */
    private fun angleAt(
        ox: Float, oy: Float, oz: Float,
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float
    ): Float = angleBetween(
        ax - ox, ay - oy, az - oz,
        bx - ox, by - oy, bz - oz
    )

    /**
     * Premultiplies the turn of angle degrees about (x, y, z) onto savedMatrix. With save, the
     * result becomes the new base, so the next call adds to it. Without save, the next call
     * replaces it. After that, modelMatrix is rebuilt and both listeners are told.
     */
    internal fun applyRotation(angle: Float, x: Float, y: Float, z: Float, save: Boolean) {
        Matrix.setRotateM(tempRotation, 0, angle, x, y, z)
        Matrix.multiplyMM(rotationMatrix, 0, tempRotation, 0, savedMatrix, 0)
        if (save) {
            System.arraycopy(rotationMatrix, 0, savedMatrix, 0, 16)
            snapshotSaved = true
        } else {
            snapshotSaved = false
        }
        Matrix.multiplyMM(modelMatrix, 0, viewMatrix, 0, rotationMatrix, 0)
        dirty = false
        cachedProgress = null
        val rotationAngle = getAngle()
        transformView?.onRotate(modelMatrix, rotationAngle)
        callback?.onScaleChanged(this, getProgress(rotationAngle))
    }

    /**
     * Recovers the axis and angle of rotationMatrix from how it moves the unit X and Y points.
     * Unit Z stands in for one the rotation leaves unmoved; if two are unmoved, all zeros are
     * returned.
     */
    private fun computeAxis(angleOnly: Boolean): FloatArray {
        var x = transformVector(floatArrayOf(1f, 0f, 0f, 1f), rotationMatrix)
        var y = transformVector(floatArrayOf(0f, 1f, 0f, 1f), rotationMatrix)
        if (x == null) {
            x = transformVector(floatArrayOf(0f, 0f, 1f, 1f), rotationMatrix)
            if (x == null || y == null) return floatArrayOf(0f, 0f, 0f, 0f)
        } else if (y == null) {
            y = transformVector(floatArrayOf(0f, 0f, 1f, 1f), rotationMatrix)
            if (y == null)
                return floatArrayOf(0f, 0f, 0f, 0f)
        }
        // Each displacement is perpendicular to the rotation axis, so their cross product lies
        // along the axis.
        val cx = x[7] * y[8] - x[8] * y[7]
        val cy = x[8] * y[6] - x[6] * y[8]
        val cz = x[6] * y[7] - x[7] * y[6]
        // t scales that cross product to the foot of the perpendicular from the first sample point
        // onto the axis, the centre of the circle the point moves on.
        val t = (x[0] * cx + x[1] * cy + x[2] * cz) / (cx * cx + cy * cy + cz * cz)
        // With angleOnly true, returns only the angle; otherwise returns [axis x, y, z, angle in
        // degrees].
        return if (angleOnly) {
            floatArrayOf(
                angleAt(t * cx, t * cy, t * cz, x[3], x[4], x[5], x[0], x[1], x[2])
            )
        } else {
            val ax = t * cx
            val ay = t * cy
            val az = t * cz
            // Seen from that foot, the normal of the rotated point and the original point runs
            // along the axis, in the direction that turns the rotated point back onto the
            // original. The fourth entry is the angle between them.
            val normal = computeNormal(ax, ay, az, x[3], x[4], x[5], x[0], x[1], x[2])
            // For opposite points, e.g. a 180° turn, the cross product is zero, so the axis
            // direction c is used instead.
            if (normal[0] == 0f && normal[1] == 0f && normal[2] == 0f) {
                normal[0] = cx
                normal[1] = cy
                normal[2] = cz
            }
            normal
        }
    }

    /**
     * Treats (dx, dy, rotZ) as both the axis and the size of a turn: its length over screenWidth
     * is the angle in radians, then converted to degrees. E.g. screenWidth 540 and a 54 px drag
     * give 0.1 rad, about 5.73°. A zero vector has no axis and is skipped.
     */
    private fun rotateByDragVector(screenWidth: Float, dx: Float, dy: Float, rotZ: Float, save: Boolean) {
        if (dx == 0f && dy == 0f && rotZ == 0f) return
        val angle = (vectorLength(dx, dy, rotZ) / screenWidth) * 57.29578f
        applyRotation(angle, dx, dy, rotZ, save)
    }

    /**
     * Returns the cross product of (a − o) and (b − o), then the angle between them in degrees, as
     * [nx, ny, nz, angle].
     */
    private fun computeNormal(
        ox: Float, oy: Float, oz: Float,
        ax: Float, ay: Float, az: Float,
        bx: Float, by: Float, bz: Float
    ): FloatArray {
        val vec1x = ax - ox
        val vec1y = ay - oy
        val vec1z = az - oz
        val vec2x = bx - ox
        val vec2y = by - oy
        val vec2z = bz - oz
        return floatArrayOf(
            vec1y * vec2z - vec1z * vec2y,
            vec1z * vec2x - vec1x * vec2z,
            vec1x * vec2y - vec1y * vec2x,
            angleBetween(vec1x, vec1y, vec1z, vec2x, vec2y, vec2z)
        )
    }

    /**
     * Measures how far modelMatrix moves the point (0,0,1), as a quarter of the squared distance;
     * progress is 1 minus that. For a pure rotation this is 0 when unmoved and 1 when flipped.
     * E.g. a 90° tilt to (1,0,0) gives a squared distance of 2, so progress is 0.5.
     */
    fun getProgress(angle: Double): Float {
        val vector = floatArrayOf(0f, 0f, 1f, 1f)
        val result = FloatArray(4)
        Matrix.multiplyMV(result, 0, modelMatrix, 0, vector, 0)
        val dx = result[0]
        val dy = result[1]
        val dz = result[2] - 1f
        val dist = (dx * dx + dy * dy + dz * dz).toDouble() / 4.0
        // A NaN distance, from NaN matrix entries, yields progress 1.
        if (dist.isNaN()) return 1f
        val baseProgress = 1f - dist.toFloat()
        // The angle is folded into [0, π). Past π/2, progress drops by up to 40%: at 3π/4 the
        // factor is 1 − 0.25 × 0.4 = 0.9.
        val normalizedAngle = abs(angle) % Math.PI
        if (normalizedAngle < Math.PI / 2.0) return baseProgress
        val factor = 1f - (((normalizedAngle - Math.PI / 2.0) / Math.PI).toFloat() * 0.4f)
        Logger.info("GestureRotateHelperTAG", "getCurProgress", factor)
        return baseProgress * factor
    }

    fun setCallback(callback: ScaleListener?) {
        this.callback = callback
    }

    fun setTransformView(transformView: RotationListener?) {
        this.transformView = transformView
    }

    fun setStartAngle(startAngle: Double?) {
        this.startAngle = startAngle
    }

    /**
     * Returns the shared array itself, so callers see later changes to it.
     */
    fun getModelMatrix(): FloatArray {
        if (dirty) {
            Matrix.multiplyMM(modelMatrix, 0, viewMatrix, 0, rotationMatrix, 0)
            dirty = false
        }
        return modelMatrix
    }

    /**
     * Applies matrix to the point input and returns [original xyz, transformed xyz, displacement
     * xyz]. Returns null when the point does not move, as for a point on the rotation axis.
     */
    fun transformVector(input: FloatArray, matrix: FloatArray): FloatArray? {
        val result = FloatArray(4)
        Matrix.multiplyMV(result, 0, matrix, 0, input, 0)
        val vec = FloatArray(3)
        for (i in 0..2) {
            vec[i] = result[i] - input[i]
        }
        return if (vec[0] == 0f && vec[1] == 0f && vec[2] == 0f) null else floatArrayOf(input[0], input[1], input[2], result[0], result[1], result[2], vec[0], vec[1], vec[2])
    }

    /**
     * Direction in radians, in (−π, π], of the unit X axis after rotationMatrix, projected onto
     * the xy-plane; e.g. a 90° turn about Z gives π/2.
     */
    fun getAngle(): Double {
        if (startAngle != null) {
            return startAngle!!
        }
        val vector = floatArrayOf(1f, 0f, 0f, 1f)
        val result = FloatArray(4)
        Matrix.multiplyMV(result, 0, rotationMatrix, 0, vector, 0)
        return Math.atan2(result[1].toDouble(), result[0].toDouble())
    }

    /**
     * modelMatrix is not touched here; dirty makes getModelMatrix rebuild it on next use.
     */
    fun reset() {
        dirty = true
        Matrix.setIdentityM(baseMatrix, 0)
        Matrix.setIdentityM(viewMatrix, 0)
        Matrix.setIdentityM(savedMatrix, 0)
        Matrix.setIdentityM(rotationMatrix, 0)
    }

    /**
     * Reports the current state to both listeners without changing it.
     */
    fun refresh() {
        val rotationAngle = getAngle()
        transformView?.onRotate(getModelMatrix(), rotationAngle)
        callback?.onScaleChanged(this, getProgress(rotationAngle))
    }

    /**
     * Commits an unsaved rotation, such as a two-finger twist, as the base, so later deltas build
     * on it instead of replacing it.
     */
    fun saveBaseMatrix() {
        if (!snapshotSaved) {
            System.arraycopy(rotationMatrix, 0, savedMatrix, 0, 16)
            snapshotSaved = true
        }
    }

    /**
     * Over 2 s, rotates back by the angle from computeAxis about its normal, one per-frame delta
     * at a time. A pending unsaved twist is saved first, since each delta builds on the saved base.
     */
    fun animateReturn() {
        saveBaseMatrix()
        val axis = computeAxis(false)
        // Shared with the update listener so it can keep the previous animated value between
        // frames.
        val lastValue = Ref.FloatRef()
        lastValue.element = 0f
        val animator = ValueAnimator.ofFloat(0f, axis[3])
        animator.addUpdateListener(RotateUpdateListener(this, lastValue, axis))
        animator.interpolator = DecelerateInterpolator(2f)
        animator.duration = 2000L
        animator.start()
    }

    fun animateRandomSpin() {
        // Freezes the reported angle during the spin; AnimationEndListener clears it.
        startAngle = getAngle()
        val savedViewMatrix = FloatArray(16)
        // Each frame rescales this copy, so scales do not compound and the final scale of 1
        // restores the view matrix.
        System.arraycopy(viewMatrix, 0, savedViewMatrix, 0, 16)
        // Bits 0 to 2 pick the sign of each axis component, and (bits / 8) % 3 picks which
        // component is scaled by a factor in [0.5, 1). E.g. bits 13 gives x = 1, y = −1, z = 1,
        // with y scaled.
        val bits = Random(System.currentTimeMillis()).nextBits(24)
        val rotX = Ref.FloatRef()
        rotX.element = (bits % 2) * 2.0f - 1.0f
        val rotY = Ref.FloatRef()
        rotY.element = (bits / 2 % 2) * 2 - 1.0f
        val rotZ = Ref.FloatRef()
        rotZ.element = (bits / 4 % 2) * 2 - 1.0f
        val axis = bits / 8 % 3
        val scaleFactor = Random(System.currentTimeMillis()).nextFloat() * 0.5f + 0.5f
        when (axis) {
            0 -> rotX.element *= scaleFactor
            1 -> rotY.element *= scaleFactor
            else -> rotZ.element *= scaleFactor
        }
        // Shrinks the model to 0.2 and turns it 270° backwards about the spin axis, saved. The
        // animator then turns it 270° forwards about the same axis while growing it, so it ends at
        // its orientation and scale from before the call.
        Matrix.scaleM(viewMatrix, 0, 0.2f, 0.2f, 0.2f)
        applyRotation(270f, -rotX.element, -rotY.element, -rotZ.element, true)
        val progress = Ref.FloatRef()
        progress.element = 0f
        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.addUpdateListener(ScaleUpdateListener(this, progress, 0.2f, savedViewMatrix, 270f, rotX, rotY, rotZ))
        animator.interpolator = DecelerateInterpolator(4f)
        animator.duration = 4000L
        animator.addListener(AnimationEndListener(this))
        animator.start()
    }

    /**
     * Scatters the picture to a random orientation and spins it in, as a picture is first shown.
     */
    fun start() {
        randomizeRotation()
        animateRandomSpin()
    }

    /**
     * Builds a random base from three turns, each premultiplied so it applies after the one
     * before: about Z by [90, 270)°, about X by [45, 135)° and about Y by [45, 135)°. The
     * generators are seeded from the clock divided by 1, 2 and 3. The result becomes base, saved
     * and current rotation, and both listeners are told.
     */
    fun randomizeRotation() {
        dirty = true
        Matrix.setIdentityM(baseMatrix, 0)
        Matrix.setIdentityM(rotationMatrix, 0)
        val duration = System.currentTimeMillis()
        val yaw = Random(duration / 1).nextFloat()
        val roll = Random(duration / 2).nextFloat() * 90.0f + 45.0f
        val pitch = Random(duration / 3).nextFloat() * 180 + 90.0f
        Matrix.setRotateM(tempRotation, 0, pitch, 0.0f, 0.0f, 1.0f)
        Matrix.multiplyMM(tempMatrix, 0, tempRotation, 0, baseMatrix, 0)
        System.arraycopy(tempMatrix, 0, baseMatrix, 0, 16)
        Matrix.setRotateM(tempRotation, 0, 45.0f + yaw * 90.0f, 1.0f, 0.0f, 0.0f)
        Matrix.multiplyMM(tempMatrix, 0, tempRotation, 0, baseMatrix, 0)
        System.arraycopy(tempMatrix, 0, baseMatrix, 0, 16)
        Matrix.setRotateM(tempRotation, 0, roll, 0.0f, 1.0f, 0.0f)
        Matrix.multiplyMM(tempMatrix, 0, tempRotation, 0, baseMatrix, 0)
        System.arraycopy(tempMatrix, 0, baseMatrix, 0, 16)
        System.arraycopy(baseMatrix, 0, savedMatrix, 0, 16)
        System.arraycopy(baseMatrix, 0, rotationMatrix, 0, 16)
        Matrix.multiplyMM(modelMatrix, 0, viewMatrix, 0, baseMatrix, 0)
        val currentAngle = getAngle()
        transformView?.onRotate(modelMatrix, currentAngle)
        callback?.onScaleChanged(this, getProgress(currentAngle))
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        // Returns false only when v is not a View; otherwise every event is consumed.
        if (v !is View) return false
        // Half the view width is the scale that turns pixels into radians in rotateByDragVector.
        val halfWidth = v.width / 2.0f
        if (event == null) return true
        // Pointer down and up carry index bits and fall to else.
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                val dx: Float
                val dy: Float
                val rotZ: Float
                val notUp: Boolean
                if (event.pointerCount > 1) {
                    // On the first two-finger move, the anchor is recorded once, and clearing
                    // tracking makes later moves reuse it.
                    if (tracking) {
                        tracking = false
                        pinchX = event.getX(0)
                        pinchY = event.getY(0)
                        val diffX = event.getX(1) - pinchX
                        val diffY = event.getY(1) - pinchY
                        pinchAngle = Math.atan2(-diffY.toDouble(), diffX.toDouble())
                    }
                    // Translation and twist are totals since the anchor, which is why they are
                    // applied unsaved.
                    dx = event.getX(0) - pinchX
                    dy = event.getY(0) - pinchY
                    val diffX2 = event.getX(1) - event.getX(0)
                    val diffY2 = event.getY(1) - event.getY(0)
                    var angle = Math.atan2(-diffY2.toDouble(), diffX2.toDouble()) - pinchAngle
                    val pi = Math.PI
                    // Wraps the twist into [−π, π] so crossing the atan2 seam does not jump a full
                    // turn; e.g. 3.5 rad becomes about −2.78.
                    if (angle > pi) {
                        angle -= 2 * pi
                    } else if (angle < -pi) {
                        angle += 2 * pi
                    }
                    // Multiplying by halfWidth cancels the division in rotateByDragVector, so a
                    // pure twist of θ rad turns the model by θ about Z.
                    rotZ = angle.toFloat() * halfWidth
                    notUp = false
                } else {
                    // When only one finger remains after a twist, the drag restarts from here and
                    // the twist is committed first; this move itself is not applied.
                    if (!tracking) {
                        tracking = true
                        lastTouchX = event.x
                        lastTouchY = event.y
                        saveBaseMatrix()
                        return true
                    }
                    // One-finger deltas are measured since the previous move and saved, so they
                    // accumulate.
                    dx = event.x - lastTouchX
                    dy = event.y - lastTouchY
                    lastTouchX = event.x
                    lastTouchY = event.y
                    rotZ = 0f
                    notUp = true
                }
                // Passing dy as the x component and dx as the y component makes a vertical drag
                // turn about X and a horizontal drag turn about Y.
                rotateByDragVector(halfWidth, dy, dx, rotZ, notUp)
                return true
            }
            MotionEvent.ACTION_DOWN -> {
                tracking = true
                lastTouchX = event.x
                lastTouchY = event.y
                return true
            }
            MotionEvent.ACTION_UP -> {
                // Commits any unsaved twist when the finger lifts.
                saveBaseMatrix()
                return true
            }
            else -> return true
        }
    }
}
