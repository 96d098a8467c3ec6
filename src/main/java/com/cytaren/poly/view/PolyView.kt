/*
 * Draws a list of FocusPoly shapes as filled 2D polygons whose positions come from a 3D rotation.
 * onRotate stores the latest matrix and angles and invalidates. onDraw transforms each
 * focusCoordinate into targetCoordinate, sorts the list with ValueComparator and draws each
 * outline around its projected centre. Depending on the companion flags, the polygons are drawn
 * either unrotated or with the canvas turned by a clamped angle. setData and setOffsetY only store
 * values, so their effect appears at the next redraw.
 */
package com.cytaren.poly.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.opengl.Matrix
import android.util.AttributeSet
import android.view.View
import com.cytaren.poly.animation.RotationListener
import com.cytaren.poly.geometry.FocusPoly
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class PolyView : View, RotationListener {

    private var polygons: ArrayList<FocusPoly>? = null
    private var offsetY = 0.0f
    private var angle: Double? = null
    /**
     * Matrix from the last onRotate, multiplied as a 4×4 against each focusCoordinate.
     */
    private var matrix: FloatArray? = null
    private val fillPaint = Paint()
    private var angleDegrees: Float? = null
    private val path = Path()


    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    init {
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true
    }

    override fun onRotate(matrix: FloatArray, radRotation: Double, degRotation: Float) {
        this.matrix = matrix
        angle = radRotation
        angleDegrees = degRotation

        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        
        canvas ?: return
        // Nothing is drawn until onRotate has supplied a matrix and angles and setData has
        // supplied a list.
        val matrix = matrix ?: return
        val radians = angle ?: return
        var angleDegrees = angleDegrees ?: return

        polygons ?: return

        val width = width
        // Layout uses the width for both axes: width 1000 gives side 450 and centre (500, 500 +
        // offsetY), so coordinates in -1..1 land between 50 and 950.
        val side = width.toFloat() / 2.0f * 0.9f
        val offsetX = width.toFloat() / 2.0f
        val offsetY = width.toFloat() / 2.0f + offsetY


        // Writes into each FocusPoly and then sorts the same list in place, so the list passed to
        // setData is reordered.
        polygons!!.forEach { poly ->
            Matrix.multiplyMV(poly.targetCoordinate, 0, matrix, 0, poly.focusCoordinate, 0)
        }

        polygons!!.sortWith(ValueComparator.INSTANCE)

        // The symmetry-0 case is handled here, so the branch below never divides 360 by zero.
        if (flipped && symmetry == 0) {
            polygons!!.forEach { poly ->
                fillPaint.color = poly.color
                path.reset()

                val x = poly.targetCoordinate[0]
                // Model y points up and screen y points down, hence the sign flip.
                val y = -poly.targetCoordinate[1]

                val centerX = x * side + offsetX
                val centerY = y * side + offsetY

                path.moveTo(centerX + poly.verticesX[0], centerY + poly.verticesY[0])
                for (vertexId in 1..<poly.verticesX.size) {
                    path.lineTo(
                        centerX + poly.verticesX[vertexId],
                        centerY + poly.verticesY[vertexId]
                    )
                }
                path.close()

                canvas.drawPath(path, fillPaint)
            }
        } else {
            val angle = if (flipped) {
                // clamp the degree angle by the symmetry threshold
                val threshold = 360f / symmetry
                val secondThreshold = 3 * threshold / 2f

                angleDegrees = if (angleDegrees <= threshold) angleDegrees else if (angleDegrees <= secondThreshold) {
                    threshold - 2 * (angleDegrees - threshold)
                } else 0f

                angleDegrees / 180f * Math.PI
            } else {
                // Radians -2.5 becomes 2.5, which is within ±pi but beyond pi/2, so it is
                // reflected to pi - 2.5 ≈ 0.64 rad, about 36.8°.
                var angle = -radians

                // normalize the radian scale
                if (angle > Math.PI) angle -= 2 * Math.PI
                else if (angle < -Math.PI) angle += 2 * Math.PI

                // reflect angles beyond pi/2 back into [-pi/2, pi/2]
                if (abs(angle) > Math.PI / 2) {
                    angle =
                        if (angle > 0) Math.PI - angle
                        else -Math.PI - angle
                }

                angleDegrees = (angle / Math.PI * 180.0).toFloat()

                angle
            }


            val cosAngle = cos(angle).toFloat()
            val sinAngle = sin(angle).toFloat()

            canvas.save()
            // The centres are rotated in model space and the canvas turns them back. At 90°, model
            // point (1, 0) maps to (0, -1), above the centre, and the clockwise canvas rotation
            // returns it to the right, so only the vertex offsets appear turned.
            canvas.rotate(angleDegrees, offsetX, offsetY)
            polygons!!.forEach { poly ->
                fillPaint.color = poly.color
                path.reset()

                val x = cosAngle * poly.targetCoordinate[0] - sinAngle * poly.targetCoordinate[1]
                val y = -sinAngle * poly.targetCoordinate[0] - cosAngle * poly.targetCoordinate[1]

                val centerX = x * side + offsetX
                val centerY = y * side + offsetY

                path.moveTo(centerX + poly.verticesX[0], centerY + poly.verticesY[0])
                for (vertexId in 1..<poly.verticesX.size) {
                    path.lineTo(
                        centerX + poly.verticesX[vertexId],
                        centerY + poly.verticesY[vertexId]
                    )
                }
                path.close()

                canvas.drawPath(path, fillPaint)
            }
            canvas.restore()
        }
    }

    fun setData(polyData: ArrayList<FocusPoly>) {
        this.polygons = polyData
    }

    fun setOffsetY(deltaY: Float) {
        offsetY = deltaY
    }

    companion object {
        /**
         * Private and never reassigned, so onDraw always takes the unflipped branch.
         */
        private var flipped = false
        private var symmetry = 2
    }
}
