/*
 * Draws a trail that follows a polyline as a progress value changes, plus a glowing marker at the
 * trail's current end. setProgress walks the points up to progress × totalLength and rebuilds path
 * as the covered prefix. It stamps only the newly covered stretch into trailCanvas with
 * drawSegment, stores the new end in position and invalidates. onDraw then builds maskCanvas from
 * a fading gradient, shapeBitmap, the path and the head glow, and copies trailBitmap to the
 * screen. Moving progress backwards clears the trail and replays it from the first point.
 */
package com.cytaren.poly.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View

class DemoViewBackup : View {
    /**
     * Polyline vertices, each read as [x, y]; setProgress does nothing while this is null.
     */
    var points: Array<FloatArray>? = null
    /**
     * Distance that progress 1 maps to; setProgress multiplies it by progress to get the target
     * length along the points.
     */
    var totalLength = 0.0
    var shapeBitmap: Bitmap? = null
    var trailCanvas: Canvas? = null
    var trailBitmap: Bitmap? = null
    var maskCanvas: Canvas? = null
    /**
     * Never reassigned, so it stays 0, a fully transparent colour, at the left end of the mask
     * gradient.
     */
    private var startColor = 0
    var overlayBitmap: Bitmap? = null
    private var progress = 0.0f
    private val strokePaint = Paint()
    private var maskPaint = Paint()
    private val path = Path()
    private val strokeColor = Color.parseColor("#FFFFFFFF")
    private val fillPaint = Paint()
    private val circleRadius: Float
    private val strokeWidth: Float
    private var endColor = Color.BLACK
    private val clipRect = RectF()
    private var lastProgress = 0.0f
    /**
     * Index of the first vertex not yet stamped into the trail, so each call draws only the new
     * part.
     */
    private var segmentIndex = 1
    var position = floatArrayOf(0.0f, 0.0f)
    private val fromColor = Color.parseColor("#3c39ff")
    private val toColor = Color.parseColor("#f92dfb")
    private val fromHsv = FloatArray(3)
    private val toHsv = FloatArray(3)
    private val currentHsv = FloatArray(3)

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    init {
        // Sizes in dp: on a density-2 screen the stamp radius is 20 px and the stroke is 4 px.
        this.circleRadius = 10.0f * resources.displayMetrics.density
        this.strokeWidth = 2.0f * resources.displayMetrics.density
        this.endColor = Color.BLACK
        this.strokePaint.color = strokeColor
        this.strokePaint.style = Paint.Style.STROKE
        this.strokePaint.isAntiAlias = true
        this.strokePaint.strokeCap = Paint.Cap.SQUARE
        this.strokePaint.strokeJoin = Paint.Join.MITER
        this.strokePaint.strokeWidth = this.strokeWidth
        this.fillPaint.style = Paint.Style.FILL
        viewTreeObserver.addOnGlobalLayoutListener(BackupLayoutListener(this))
        this.lastProgress = this.progress
        this.segmentIndex = 1
        this.position = floatArrayOf(0.0f, 0.0f)
        Color.colorToHSV(fromColor, fromHsv)
        Color.colorToHSV(toColor, toHsv)
    }

    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Double {
        val dx = x2 - x1
        val dy = y2 - y1
        return Math.sqrt((dx * dx + dy * dy).toDouble())
    }

    private fun drawSegment(canvas: Canvas, x1: Float, y1: Float, x2: Float, y2: Float) {
        val segmentLength = distance(x1, y1, x2, y2)
        // steps of 4 pixels along the segment
        val steps = (segmentLength / 4.0).toFloat()

        val stepX = (x2 - x1) / steps
        val stepY = (y2 - y1) / steps

        var currentX = x1
        var currentY = y1
        while (currentX < x2) {
            val colors = interpolateColors(currentX / width)

            // Each stamp gets its own gradient centred on it, solid out to 20% of the radius and
            // then fading, so overlapping stamps build a soft line.
            fillPaint.shader = RadialGradient(
                currentX,
                currentY,
                circleRadius,
                intArrayOf(
                    colors[0], // center color
                    colors[0], // center color
                    colors[1], // fully transparent at edge
                ),
                floatArrayOf(0f, 0.2f, 1f),
                Shader.TileMode.CLAMP
            )
            canvas.drawCircle(currentX, currentY, circleRadius, fillPaint)
            currentX += stepX
            currentY += stepY
        }
    }

    /**
     * Blends the HSV of fromColor and toColor by ratio, returning the blend at alpha 0x22 and the
     * same RGB with alpha 0; a ratio outside 0..1 extrapolates past both colours.
     */
    private fun interpolateColors(ratio: Float): IntArray {
        // interpolate HSV
        for (index in 0..2) {
            currentHsv[index] = fromHsv[index] + (toHsv[index] - fromHsv[index]) * ratio
        }

        val color = Color.HSVToColor(0x22, currentHsv)

        return intArrayOf(color, 0x00000000 or (color and 0x00FFFFFF))
    }

    override fun onDraw(canvas: Canvas?) {
        val bitmap = shapeBitmap ?: return

        maskCanvas?.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        // The gradient ramps between one third and one sixth of the width behind the head: with
        // width 600 and head x 400 it runs from 200 to 300 and stays endColor up to 600.
        val shaderStart = position[0] - (width / 3f)
        val shaderEnd = position[0] - (width / 6f)


        fillPaint.shader = LinearGradient(
            shaderStart, 0f,
            shaderEnd, 0f,
            startColor, endColor,
            Shader.TileMode.CLAMP
        )
        clipRect.set(
            shaderStart, 0f, width.toFloat(), height.toFloat()
        )
        maskCanvas?.drawRect(clipRect, fillPaint)

        maskPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        // SRC_IN keeps shapeBitmap only where the gradient rectangle already left alpha, so the
        // shape fades in behind the head.
        maskCanvas?.drawBitmap(bitmap, 0f, 0f, maskPaint)


        strokePaint.color = strokeColor
        strokePaint.style = Paint.Style.STROKE
        strokePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        maskCanvas?.drawPath(path, strokePaint)

        strokePaint.xfermode = null


        // interpolate HSV
        for (index in 0..2) {
            currentHsv[index] = fromHsv[index] + (toHsv[index] - fromHsv[index]) * progress
        }

        val centerColor = Color.HSVToColor(0xFF, currentHsv)

        fillPaint.shader = RadialGradient(
            position[0],
            position[1],
            circleRadius,
            intArrayOf(
                centerColor,
                centerColor,
                centerColor and 0x00FFFFFF,
            ),
            floatArrayOf(0f, 0.2f, 1f),
            Shader.TileMode.CLAMP
        )
        // The circle is four radii wide, but the gradient reaches transparent at one radius and
        // CLAMP keeps that edge colour, so the glow shows only within circleRadius.
        maskCanvas?.drawCircle(position[0], position[1], circleRadius * 4, fillPaint)
        strokePaint.color = 0xFFFFFFFF.toInt()
        strokePaint.style = Paint.Style.FILL
        maskCanvas?.drawCircle(position[0], position[1], strokeWidth * 1.5f, strokePaint)
        fillPaint.xfermode = null

        // Only trailBitmap reaches the view canvas, and nothing is shown while progress is 0.
        if (progress > 0 && canvas != null) {
            canvas.drawBitmap(trailBitmap, 0f, 0f, null)
        }
    }

    fun setProgress(progress: Float) {
        if (trailCanvas == null || points == null) return
        this.progress = progress

        val points = points!!
        // Going backwards restarts from the first vertex with an empty trail.
        if (lastProgress > progress) {
            segmentIndex = 1
            position = floatArrayOf(points[0][0], points[0][1])
            lastProgress = 0f
            trailCanvas!!.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        }

        // Points (0,0), (30,0), (30,40) with totalLength 70 and progress 0.5 give 35; the first
        // segment adds 30, and the second, 40 long, reaches the target with parameter 5/40, so the
        // head lands at (30,5).
        val targetLen = progress * totalLength

        var accumulated = 0.0
        var point = points[0]
        val pointCount = points.size

        path.reset()
        path.moveTo(point[0], point[1])
        var x = 0f
        var y = 0f
        var index = 1
        while (index < pointCount) {
            val next = points[index]
            val segmentLength = distance(point[0], point[1], next[0], next[1])
            val newAccumulated = accumulated + segmentLength

            // A target that falls exactly on a vertex takes the else branch with parameter 1.
            if (newAccumulated < targetLen) {
                accumulated = newAccumulated
                point = next
                index++
                path.lineTo(next[0], next[1])
            } else {
                var parameter = (targetLen - accumulated) / segmentLength
                x = ((next[0] - point[0]).toDouble() * parameter + point[0]).toFloat()
                y = ((next[1] - point[1]).toDouble() * parameter + point[1]).toFloat()
                path.lineTo(x, y)
                break
            }
        }
        if (index >= pointCount) {
            // target length not reached: fall back to the origin
            index = 0
        }

        // Stamps from the old head through every vertex passed since the last call and then to the
        // new head; in the worked case with segmentIndex 1 and index 2, that is old head to
        // (30,0), then to (30,5).
        var startX = position[0]
        var startY = position[1]
        var endX = 0f
        var endY = 0f
        var segment = segmentIndex
        while (segment < index) {
            endX = points[segment][0]
            endY = points[segment][1]
            drawSegment(trailCanvas!!, startX, startY, endX, endY)
            startX = endX
            startY = endY
            segment++
        }

        drawSegment(trailCanvas!!, startX, startY, x, y)

        // The next call continues from here, so forward progress never restamps earlier stretches.
        segmentIndex = index
        lastProgress = progress
        position[0] = x
        position[1] = y

        invalidate()
    }
}
